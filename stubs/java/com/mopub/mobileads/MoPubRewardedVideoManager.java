// Stand-in for the MoPub ad SDK: the rewarded video manager's fetch gate and play status.
package com.mopub.mobileads;

import android.util.Log;

public class MoPubRewardedVideoManager {
    public static boolean isCanFetch(String adUnitId) {
        return !MoPubRewardedVideos.loaded.contains(adUnitId) && !MoPubRewardedVideos.showing.contains(adUnitId);
    }

    public static void resetPlayStatus() {
        Log.d("MoPub", "rewarded resetPlayStatus");
        MoPubRewardedVideos.showing.clear();
    }
}
