// Stand-in for Google Play services' advertising id: a device with one id per run and ad tracking
// not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String ID = UUID.randomUUID().toString();

    /**
     * Answers on any thread, while the Play services call throws when made on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Log.d("GoogleMobileAds", "getAdvertisingIdInfo");
        return new Info(ID, false);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
