// Stand-in for the MoPub ad SDK: a banner view. Every load fills with a 320 x 50 ad.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    private String adUnitId;
    private BannerAdListener listener;
    private volatile boolean loaded = false;

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);

        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

        void onBannerClicked(MoPubView banner);

        void onBannerExpanded(MoPubView banner);

        void onBannerCollapsed(MoPubView banner);
    }

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.d("MoPub", "banner loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                listener.onBannerLoaded(MoPubView.this);
            }
        });
    }

    public int getAdWidth() {
        // The size is fixed at 320 by 50 once loaded and nothing is drawn in the view, unlike
        // MoPub, which shows the ad creative there.
        return loaded ? 320 : 0;
    }

    public int getAdHeight() {
        return loaded ? 50 : 0;
    }

    public void destroy() {
        Log.d("MoPub", "banner destroy " + adUnitId);
        loaded = false;
    }
}
