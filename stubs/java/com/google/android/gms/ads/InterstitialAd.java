// Stand-in for Google Mobile Ads: an interstitial. Every load fills; a shown ad opens and closes.
// As with the real library, an ad is loaded on the main thread only.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private volatile boolean loaded = false;
    private volatile boolean loading = false;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("loadAd must be called on the main UI thread.");
        }
        Log.d("GoogleMobileAds", "interstitial loadAd " + adUnitId);
        loading = true;
        // Every load fills one main-looper turn later; the real ad can fail and call
        // onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    public void show() {
        Log.d("GoogleMobileAds", "interstitial show " + adUnitId);
        if (!loaded) {
            return;
        }
        loaded = false;
        Handler handler = new Handler(Looper.getMainLooper());
        // Open and close follow at once; the real ad stays up until the user dismisses it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        });
    }
}
