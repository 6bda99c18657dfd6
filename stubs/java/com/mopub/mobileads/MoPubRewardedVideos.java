// Stand-in for the MoPub ad SDK: rewarded videos. Every load fills; a shown video starts,
// completes with a reward and closes.
package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MoPubRewardedVideos {
    static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    static final Set<String> showing = ConcurrentHashMap.newKeySet();
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void loadRewardedVideo(final String adUnitId) {
        Log.d("MoPub", "loadRewardedVideo " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded.add(adUnitId);
                listener.onRewardedVideoLoadSuccess(adUnitId);
            }
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(final String adUnitId) {
        Log.d("MoPub", "showRewardedVideo " + adUnitId);
        // A unit that is not loaded is ignored. Otherwise started, completed with a fixed reward
        // of 1 "reward" and closed are posted in a row, where MoPub first plays the video.
        if (!loaded.remove(adUnitId)) {
            return;
        }
        showing.add(adUnitId);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoStarted(adUnitId);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward(true, "reward", 1));
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                showing.remove(adUnitId);
                listener.onRewardedVideoClosed(adUnitId);
            }
        });
    }
}
