// Stand-in for the MoPub ad SDK: SDK start, consent manager and activity lifecycle hooks.
package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.privacy.PersonalInfoManager;

public class MoPub {
    private static PersonalInfoManager personalInfoManager;

    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        Log.d("MoPub", "initializeSdk " + configuration.adUnitId);
        getPersonalInformationManager();
        // Finishing is posted to the main thread at once, with no network start-up behind it,
        // whereas MoPub reports it after its own set-up work.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("MoPub", "initialization finished");
                listener.onInitializationFinished();
            }
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        if (personalInfoManager == null) {
            personalInfoManager = new PersonalInfoManager();
        }
        return personalInfoManager;
    }

    public static void onStart(Activity activity) {
        Log.d("MoPub", "onStart");
    }

    public static void onResume(Activity activity) {
        Log.d("MoPub", "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d("MoPub", "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d("MoPub", "onStop");
    }

    public static void onRestart(Activity activity) {
        Log.d("MoPub", "onRestart");
    }

    public static void onDestroy(Activity activity) {
        Log.d("MoPub", "onDestroy");
    }

    public static void onBackPressed(Activity activity) {
        Log.d("MoPub", "onBackPressed");
    }
}
