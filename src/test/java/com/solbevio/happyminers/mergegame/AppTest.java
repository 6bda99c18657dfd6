package com.solbevio.happyminers.mergegame;

import android.content.Intent;
import android.os.Looper;

import com.calvonia.adplugin.AdPlugIn;
import com.calvonia.adplugin.CallType;
import com.calvonia.adplugin.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void launch() {
        controller = TestSupport.launch();
        activity = controller.get();
    }

    @Test
    public void launchHostsThePlayerAndSetsUpThePlugIn() {
        UnityPlayer player = activity.mUnityPlayer;
        assertSame(player, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(player.isFocused());
        assertEquals(CallType.CALLTYPE_CALLBYUNITY, AdPlugIn.call_type);
        assertTrue(AdPlugIn.callbackinterfaceforunity != null);
        assertEquals(R.drawable.app_icon, AdPlugIn.notifyIcon);
        assertEquals(R.raw.audio_victory, AdPlugIn.notifyAudio);
        assertTrue(TestSupport.logged("Billing", "YOUR_LICENSE_PUBLIC_KEY"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
        assertTrue(TestSupport.logged("Tenjin", "connect YOUR_APP_TOKEN"));
    }
}
