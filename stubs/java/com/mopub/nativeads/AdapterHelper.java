// Stand-in for the MoPub ad SDK: builds the view of a native ad.
package com.mopub.nativeads;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {
    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        Log.d("MoPub", "native getAdView");
        // convertView and viewBinder are ignored; the ad's own renderer inflates a new view.
        return nativeAd.createAdView(context, parent);
    }
}
