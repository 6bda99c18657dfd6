// Stand-in for the ThinkingAnalytics (TGA) SDK: what it is sent is only logged under the tag
// "ThinkingAnalytics".
package com.thinking.analyselibrary;

import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalytics";
    private static ThinkingAnalyticsSDK instance;
    /**
     * A fresh random id each process start, whereas the SDK keeps its distinct id across launches.
     */
    private final String distinctId = UUID.randomUUID().toString();

    public static synchronized ThinkingAnalyticsSDK sharedInstance() {
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK();
        }
        return instance;
    }

    public String getDistinctId() {
        return distinctId;
    }

    public void track(String eventName) {
        Log.i(TAG, "track " + eventName);
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public void user_set(JSONObject properties) {
        Log.i(TAG, "user_set " + properties);
    }
}
