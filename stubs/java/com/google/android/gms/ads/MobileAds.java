// Stand-in for Google Mobile Ads: SDK start.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String appId) {
        Log.d("GoogleMobileAds", "initialize " + appId);
    }
}
