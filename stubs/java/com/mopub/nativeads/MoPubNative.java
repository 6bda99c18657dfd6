// Stand-in for the MoPub ad SDK: the native ad loader. Every request fills with an ad for the
// first registered renderer.
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

public class MoPubNative {
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private final ArrayList<MoPubAdRenderer> renderers = new ArrayList<>();

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        Log.d("MoPub", "native registerAdRenderer " + renderer.getClass().getSimpleName());
        renderers.add(renderer);
    }

    public void makeRequest(RequestParameters requestParameters) {
        Log.d("MoPub", "native makeRequest " + adUnitId + " " + requestParameters.desiredAssets);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Every request fills, using the first registered renderer, whereas MoPub picks
                // one that supports the ad and can call onNativeFail.
                listener.onNativeLoad(new NativeAd(renderers.get(0)));
            }
        });
    }
}
