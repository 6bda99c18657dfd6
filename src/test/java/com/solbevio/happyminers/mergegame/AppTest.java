/*
 * Tests the game activity as host of the Unity player and the ad plug-in, each test starting from
 * a fresh TestSupport.launch. Outside calls are seen only through the log: relayed() keeps, in
 * order, the lines written under the UnityPlayer, MoPub and Tenjin tags, and the assertions
 * compare those sequences or search for single messages. subscribe() registers a method of the
 * game object "SDKObject" for one event type. After that, the plug-in's callbacks appear as
 * "UnitySendMessage SDKObject <method> <payload>" lines.
 */
package com.solbevio.happyminers.mergegame;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.calvonia.adplugin.AdPlugIn;
import com.calvonia.adplugin.CallBackInterfaceForUnity;
import com.calvonia.adplugin.CallType;
import com.calvonia.adplugin.IapManager;
import com.calvonia.adplugin.SubscribeType;
import com.calvonia.adplugin.TestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calvonia.adplugin.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private static void subscribe(SubscribeType type, String method) {
        // The event type travels as its numeric value, and the game object is always "SDKObject",
        // which is why every expected line names it.
        AdPlugIn.subscribeUnityFunction(type.getValue(), "SDKObject", method);
    }

    // What the stand-ins of Unity, MoPub and Tenjin were told, in order.
    private static List<String> relayed() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Billing, Facebook, GameAnalytics and other tags are left out, so only these three
            // targets shape the expected sequences.
            if (Arrays.asList("UnityPlayer", "MoPub", "Tenjin").contains(item.tag)) {
                lines.add(item.tag + " " + item.msg);
            }
        }
        return lines;
    }

    @Test
    public void launchHostsThePlayerAndSetsUpThePlugIn() {
        UnityPlayer player = activity.mUnityPlayer;
        // The player must be the content view's first child and must hold focus.
        assertSame(player, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(player.isFocused());
        assertEquals(CallType.CALLTYPE_CALLBYUNITY, AdPlugIn.call_type);
        assertTrue(AdPlugIn.callbackinterfaceforunity != null);
        assertEquals(R.drawable.app_icon, AdPlugIn.notifyIcon);
        assertEquals(R.raw.audio_victory, AdPlugIn.notifyAudio);
        assertTrue(logged("Billing", "startSetup key=YOUR_LICENSE_PUBLIC_KEY"));
        // A receiver for ACTION_CLOSE_SYSTEM_DIALOGS must be registered on the application; the
        // home-key test depends on it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void lifecycleReachesPlayerMoPubAndPlugIn() {
        // Start-up lines are dropped so that the list holds lifecycle calls only.
        ShadowLog.clear();
        controller.pause().stop().restart().resume().pause().stop().destroy();
        // restart() also runs onStart, hence onRestart then onStart with no start call of its own.
        // The order checked: Unity pauses before MoPub, Tenjin connects before Unity resumes, stop
        // reaches MoPub alone, and Unity quits before MoPub's onDestroy.
        assertEquals(Arrays.asList("UnityPlayer pause", "MoPub onPause", "MoPub onStop",
                "MoPub onRestart", "MoPub onStart", "Tenjin connect YOUR_APP_TOKEN", "UnityPlayer resume", "MoPub onResume",
                "UnityPlayer pause", "MoPub onPause", "MoPub onStop", "UnityPlayer quit", "MoPub onDestroy"), relayed());
    }

    @Test
    public void inputFocusConfigurationAndMemoryReachThePlayer() {
        ShadowLog.clear();
        long now = SystemClock.uptimeMillis();
        // Down, up, a character string, a touch and a hover make five events, each reported as
        // handled and each injected into the player once.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor builds an ACTION_MULTIPLE event carrying "ab", which the check below
        // finds by its action name.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(now, "ab", 0, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 5, 5, 0)));
        assertEquals(5, relayed().stream().filter(line -> line.startsWith("UnityPlayer injectEvent")).count());
        assertTrue(logged("UnityPlayer", "action=ACTION_MULTIPLE"));

        activity.onWindowFocusChanged(false);
        // A copy of the current configuration with only the orientation changed.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertTrue(logged("UnityPlayer", "windowFocusChanged false"));
        assertTrue(logged("UnityPlayer", "configurationChanged " + Configuration.ORIENTATION_LANDSCAPE));

        // Neither RUNNING_LOW nor UI_HIDDEN reaches the player's low-memory call.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(logged("UnityPlayer", "lowMemory"));
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onLowMemory();
        // RUNNING_CRITICAL and onLowMemory give one message each, so the count is 2.
        assertEquals(2, TestSupport.countLogged("UnityPlayer", "lowMemory"));
    }

    @Test
    public void homeKeyReachesUnityAndOtherReasonsDoNothing() {
        // A "recentapps" reason and a broadcast with no reason extra must both be ignored.
        Intent recent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps");
        RuntimeEnvironment.getApplication().sendBroadcast(recent);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Broadcasts are delivered on the main looper, so they run only when it is drained here.
        TestSupport.idle();
        assertFalse(logged("UnityPlayer", "UnitySendMessage"));

        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        RuntimeEnvironment.getApplication().sendBroadcast(home);
        TestSupport.idle();
        // Only "homekey" sends HomeCallBack, exactly once, with an empty payload (the trailing
        // space) and without any subscription.
        assertEquals(1, TestSupport.countLogged("UnityPlayer", "UnitySendMessage SDKObject HomeCallBack "));
    }

    @Test
    public void backKeyTellsMoPubThenTheSubscribedMethod() {
        subscribe(SubscribeType.SUBSCRIBETYPE_onBackPressedListener, "OnBack");
        // Cleared after subscribing so that the registration's own log lines stay out of the list.
        ShadowLog.clear();
        activity.onBackPressed();
        // MoPub gets the back press first; the subscribed method follows with an empty payload.
        assertEquals(Arrays.asList("MoPub onBackPressed", "UnityPlayer UnitySendMessage SDKObject OnBack "), relayed());
    }

    @Test
    public void subscribedEventsReachUnityWithTheirPayloads() {
        CallBackInterfaceForUnity plugin = AdPlugIn.callbackinterfaceforunity;
        ShadowLog.clear();
        // Before any registration the price handler returns quietly.
        plugin.onGetProductPriceListener("p1", "USD", "0.99", true);
        assertFalse(logged("UnityPlayer", "UnitySendMessage"));

        // Price, purchase, reward and ad show/hide events are subscribed; the audio event is not.
        subscribe(SubscribeType.SUBSCRIBETYPE_onGetProductPriceListener, "OnPrice");
        subscribe(SubscribeType.SUBSCRIBETYPE_onPurchaseIDListener, "OnPurchase");
        subscribe(SubscribeType.SUBSCRIBETYPE_onFinishRewardListener, "OnReward");
        subscribe(SubscribeType.SUBSCRIBETYPE_onNotFinishRewardListener, "OnNoReward");
        subscribe(SubscribeType.SUBSCRIBETYPE_onShowAdListener, "OnShown");
        subscribe(SubscribeType.SUBSCRIBETYPE_onHideAdListener, "OnHidden");
        // Price payload: id, currency and price joined by ':' with the flag as 1 or 0, so ("p1",
        // "USD", "0.99", true) gives "p1:USD:0.99:1"; failure values pass through unchanged with
        // flag 0.
        plugin.onGetProductPriceListener("p1", "USD", "0.99", true);
        plugin.onGetProductPriceListener("INVALID", "INVALID", "INVALID", false);
        // Purchase payload: six fields joined by ':::::' with both booleans as 1 or 0; the JSON
        // receipt keeps its own colon intact between the separators.
        plugin.onPurchaseIDListener("p1", true, "USD", "{\"a\":1}", "sig", false);
        plugin.onPurchaseIDListener("p2", false, "INVALID", "x", "y", true);
        // Reward events carry the unit id, while show and hide carry an empty payload.
        plugin.onFinishRewardListener("unit-1");
        plugin.onNotFinishRewardListener("unit-2");
        plugin.onShowAdListener();
        plugin.onHideAdListener();
        plugin.onStartAudioListener();
        assertEquals(Arrays.asList(
                "UnityPlayer UnitySendMessage SDKObject OnPrice p1:USD:0.99:1",
                "UnityPlayer UnitySendMessage SDKObject OnPrice INVALID:INVALID:INVALID:0",
                "UnityPlayer UnitySendMessage SDKObject OnPurchase p1:::::1:::::USD:::::{\"a\":1}:::::sig:::::0",
                "UnityPlayer UnitySendMessage SDKObject OnPurchase p2:::::0:::::INVALID:::::x:::::y:::::1",
                "UnityPlayer UnitySendMessage SDKObject OnReward unit-1",
                "UnityPlayer UnitySendMessage SDKObject OnNoReward unit-2",
                "UnityPlayer UnitySendMessage SDKObject OnShown ",
                "UnityPlayer UnitySendMessage SDKObject OnHidden "), relayed());
        // The audio event had no subscription: logged and dropped.
        assertTrue(logged("UnityPlayerNative", "subscribe function index not exist!!"));
    }

    @Test
    public void activityResultsReachTheBillingHelper() {
        subscribe(SubscribeType.SUBSCRIBETYPE_onPurchaseIDListener, "OnPurchase");
        // Starts the billing flow, which opens an activity for result that this test then answers.
        IapManager.getInstance().launchPurchase("p1", 1);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        // A cancelled purchase reaches Unity as a failure: flag 0 and INVALID in the currency,
        // receipt and signature fields.
        assertTrue(logged("UnityPlayer", "UnitySendMessage SDKObject OnPurchase p1:::::0:::::INVALID:::::INVALID:::::INVALID:::::0"));
    }
}
