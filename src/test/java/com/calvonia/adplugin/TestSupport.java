/*
 * Puts the plug-in and the libraries it drives back to a clean start: singletons and the MoPub
 * personal-info manager are nulled by reflection, and pending purchases, the loaded and showing
 * rewarded-video sets and the subscriptions are emptied. The billing store and remote-config
 * defaults are reset as well. Only then is the log cleared and the activity brought up, so log
 * queries see this run alone. getStatic and setStatic turn any reflection failure into an
 * AssertionError, which fails the test when a field is renamed.
 */
package com.calvonia.adplugin;

import android.os.Looper;
import android.util.Log;

import com.solbevio.happyminers.mergegame.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game's activity as Robolectric's host would, after clearing the plug-in's static
 * state that one test would otherwise leave to the next, and reads what the stand-ins logged.
 */
public class TestSupport {

    public static ActivityController<UnityPlayerActivity> launch() {
        setStatic(AdvertiseManager.class, "instance", null);
        setStatic(IapManager.class, "instance", null);
        // Threads of earlier tests still work on the pending purchases: clear them under their lock.
        Lock storeLock = (Lock) getStatic(IapManager.class, "storeLock");
        storeLock.lock();
        ((Map<?, ?>) getStatic(IapManager.class, "pendingPurchases")).clear();
        storeLock.unlock();
        // Dropping the map removes every method name that earlier tests subscribed.
        AdPlugIn.unitysubscribemap = null;
        setStatic(com.mopub.common.MoPub.class, "personalInfoManager", null);
        ((Set<?>) getStatic(com.mopub.mobileads.MoPubRewardedVideos.class, "loaded")).clear();
        ((Set<?>) getStatic(com.mopub.mobileads.MoPubRewardedVideos.class, "showing")).clear();
        com.utils.IabHelper.resetStore();
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaults(new java.util.HashMap<String, Object>());
        // Cleared before the launch, so start-up messages such as the billing setup are the first
        // entries a test can find.
        ShadowLog.clear();
        ActivityController<UnityPlayerActivity> controller =
                Robolectric.buildActivity(UnityPlayerActivity.class).create().start().resume().visible();
        // Runs the work that start-up posted to the main looper before the test makes its first
        // assertion.
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring is enough here, so "action=ACTION_MULTIPLE" matches inside a longer
            // event description.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static int countLogged(String tag, String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Whole-message match: a message that only contains the text is not counted.
            if (item.msg.equals(text)) {
                count++;
            }
        }
        return count;
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            // Wraps a missing field or refused access so that the calling test fails at once.
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
