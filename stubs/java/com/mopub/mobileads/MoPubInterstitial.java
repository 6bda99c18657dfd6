// Stand-in for the MoPub ad SDK: an interstitial. Every load fills; a shown ad plays and is
// dismissed.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
    private final String adUnitId;
    private InterstitialAdListener listener;
    private volatile boolean loaded = false;
    private volatile boolean showing = false;

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.d("MoPub", "interstitial load " + adUnitId);
        // Every load succeeds on the next main-loop pass, so onInterstitialFailed is never sent,
        // unlike MoPub, where a request can end without a fill.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return loaded;
    }

    public boolean isCanFetch() {
        return !loaded && !showing;
    }

    public boolean show() {
        Log.d("MoPub", "interstitial show " + adUnitId);
        if (!loaded) {
            return false;
        }
        loaded = false;
        showing = true;
        Handler handler = new Handler(Looper.getMainLooper());
        // Shown and dismissed are posted back to back, so no ad stays on screen between them and
        // no click ever comes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialShown(MoPubInterstitial.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                listener.onInterstitialDismissed(MoPubInterstitial.this);
            }
        });
        return true;
    }

    public void resetPlayStatus() {
        Log.d("MoPub", "interstitial resetPlayStatus " + adUnitId);
        showing = false;
    }
}
