// Stand-in for Facebook app events: what it is sent is only logged under the tag "Facebook".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

public class AppEventsLogger {
    private static final String TAG = "Facebook";

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public static void updateUserProperties(Bundle properties, GraphRequest.Callback callback) {
        Log.i(TAG, "updateUserProperties " + properties);
        // Calls back at once with an empty response; the SDK first sends a Graph request.
        callback.onCompleted(new GraphResponse());
    }
}
