// Stand-in for Firebase Remote Config: no config is fetched, so every key reads 0 unless a value
// was given with setDefaults. Reads are logged under the tag "FirebaseRemoteConfig".
package com.google.firebase.remoteconfig;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> values = new HashMap<String, Object>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        values.clear();
        values.putAll(defaults);
    }

    public synchronized long getLong(String key) {
        Object value = values.get(key);
        // A value that is not a whole number makes Long.parseLong throw NumberFormatException
        // here, unlike Firebase, which falls back to 0.
        long result = value == null ? 0 : Long.parseLong(value.toString());
        Log.i(TAG, "getLong " + key + "=" + result);
        return result;
    }
}
