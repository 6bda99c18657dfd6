/*
 * Checks how AdvertiseManager reports ad events, by counting log lines tagged Tenjin and
 * FirebaseAnalytics after the tests drive banners, interstitials and rewarded videos. Ads are
 * shown through load and show cycles, and clicks are fired straight on the SDK listeners that are
 * pulled out by reflection. The tests cover per-event counts and Firebase user properties. They
 * also cover milestone events that each fire once per day, and the number of days after first
 * launch during which each sink still sends. Launch and teardown helpers come from
 * AdvertiseManagerTest; stop() sets the manager quiet so its loaders stop requesting between
 * tests.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.calvonia.adplugin.AdvertiseManagerTest.get;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AdAnalyticsTest {

    Activity activity;
    AdvertiseManager ads;

    @Before
    public void start() {
        activity = AdvertiseManagerTest.launch();
        ads = AdvertiseManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        AdvertiseManagerTest.quiet(ads);
    }

    /**
     * Event names are passed without their prefix; the Firebase variant below adds "mt", so
     * "_banner_clicked" becomes "mt_banner_clicked".
     */
    static int tenjin(String event) {
        return TestSupport.countLogged("Tenjin", "event " + event);
    }

    static int firebase(String event) {
        return TestSupport.countLogged("FirebaseAnalytics", "logEvent mt" + event);
    }

    /**
     * Each round gives one impression: load, drain the looper so the load result arrives, show
     * with a zero-second interval so no time gate holds it back, and drain again so the show and
     * close callbacks are reported.
     */
    void showInterstitials(int times) {
        for (int i = 0; i < times; i++) {
            ads.loadInterstitials();
            TestSupport.idle();
            ads.showInterstitial(0);
            TestSupport.idle();
        }
    }

    /**
     * Same round as above for rewarded videos, one impression each time.
     */
    void showRewarded(int times) {
        for (int i = 0; i < times; i++) {
            ads.loadRewardedVideos();
            TestSupport.idle();
            ads.showRewardedVideo();
            TestSupport.idle();
        }
    }

    /**
     * Takes the listener of the first entry in the private interstitials list, so tests can fire a
     * click callback directly.
     */
    MoPubInterstitial.InterstitialAdListener interstitialListener() throws Exception {
        return (MoPubInterstitial.InterstitialAdListener) get(((ArrayList<?>) get(ads, "interstitials")).get(0), "listener");
    }

    @Test
    public void shownClickedAndClosedAdsAreCountedAndSent() throws Exception {
        // A banner click is fired through the listener that the manager gave the banner view.
        ads.initBanners(new String[]{"b1"});
        MoPubView banner = ((ArrayList<MoPubView>) get(ads, "banners")).get(0);
        ((MoPubView.BannerAdListener) get(banner, "listener")).onBannerClicked(banner);
        ads.initInterstitials(new String[]{"i1"});
        showInterstitials(2);
        interstitialListener().onInterstitialClicked(null);
        ads.initRewardedVideos(new String[]{"r1"});
        AdvertiseManagerTest.rewardedListener().onRewardedVideoClicked("r1");

        // Every event is counted once per sink, except that the Tenjin rewarded click carries the
        // unit id as ":r1" and the Firebase one does not.
        assertEquals(1, tenjin("_banner_clicked"));
        assertEquals(1, firebase("_banner_clicked"));
        assertEquals(2, tenjin("_inter_impression"));
        assertEquals(2, firebase("_inter_impression"));
        assertEquals(2, tenjin("_inter_closed"));
        assertEquals(2, firebase("_inter_closed"));
        assertEquals(1, tenjin("_inter_clicked"));
        assertEquals(1, firebase("_inter_clicked"));
        assertEquals(1, tenjin("_reward_clicked:r1"));
        assertEquals(1, firebase("_reward_clicked"));
        // Firebase also gets a running total per event as a user property; each final total, such
        // as mt_inter_impression=2 after two impressions, is logged exactly once.
        for (String property : new String[]{"mt_banner_clicked=1", "mt_inter_impression=2", "mt_inter_closed=2",
                "mt_inter_clicked=1", "mt_reward_clicked=1"}) {
            assertEquals(property, 1, TestSupport.countLogged("FirebaseAnalytics", "setUserProperty " + property));
        }
    }

    @Test
    public void interstitialTiersFireOncePerDay() throws Exception {
        ads.initInterstitials(new String[]{"i2"});
        // Four impressions stay below the first milestone, and the fifth fires _inter_impc_5
        // exactly once.
        showInterstitials(4);
        assertEquals(0, tenjin("_inter_impc_5"));
        showInterstitials(1);
        assertEquals(1, tenjin("_inter_impc_5"));
        // Five more impressions reach ten and fire the 10 milestone, while the 5 milestone is not
        // sent again.
        showInterstitials(5);
        assertEquals(1, firebase("_inter_impc_5"));
        assertEquals(1, firebase("_inter_impc_10"));
        // The click events fire as traced here: _inter_imc_101 after ten impressions and one
        // click, _inter_imc_151 once fifteen impressions are reached, and _inter_imc_152 only
        // after two more clicks and a further impression.
        interstitialListener().onInterstitialClicked(null);
        assertEquals(1, tenjin("_inter_imc_101"));
        showInterstitials(5);
        assertEquals(1, tenjin("_inter_impc_10"));
        assertEquals(1, tenjin("_inter_impc_15"));
        assertEquals(1, firebase("_inter_imc_151"));
        assertEquals(0, tenjin("_inter_imc_152"));
        interstitialListener().onInterstitialClicked(null);
        interstitialListener().onInterstitialClicked(null);
        // The 152 event fires now, while every earlier milestone stays at one.
        showInterstitials(1);
        assertEquals(1, tenjin("_inter_imc_101"));
        assertEquals(1, tenjin("_inter_imc_151"));
        assertEquals(1, firebase("_inter_imc_152"));
        assertEquals(1, tenjin("_inter_impc_15"));

        // Writing an older day string into the "Day" key makes the next impression count as a new
        // day. The milestones then start over: five more impressions fire the 5 milestone a second
        // time, and the 10 milestone stays at one.
        activity.getSharedPreferences("AdPlugIn_day", Context.MODE_PRIVATE).edit().putString("Day", "20000101").commit();
        showInterstitials(5);
        assertEquals(2, tenjin("_inter_impc_5"));
        assertEquals(1, tenjin("_inter_impc_10"));
    }

    @Test
    public void rewardedTiersFireOncePerDay() {
        ads.initRewardedVideos(new String[]{"r2"});
        // Rewarded milestones sit at 3 and 6 impressions: five shows fire only _rew_impc_3, and
        // the click at five impressions fires no _rew_imc_61.
        showRewarded(2);
        assertEquals(0, tenjin("_rew_impc_3"));
        showRewarded(3);
        AdvertiseManagerTest.rewardedListener().onRewardedVideoClicked("r2");
        assertEquals(1, tenjin("_rew_impc_3"));
        assertEquals(0, tenjin("_rew_impc_6"));
        assertEquals(0, tenjin("_rew_imc_61"));
        // Two more shows reach seven impressions and fire _rew_impc_6; the next click then sends
        // _rew_imc_61 to both sinks.
        showRewarded(2);
        AdvertiseManagerTest.rewardedListener().onRewardedVideoClicked("r2");
        assertEquals(1, tenjin("_rew_impc_3"));
        assertEquals(1, tenjin("_rew_impc_6"));
        assertEquals(1, tenjin("_rew_imc_61"));
        assertEquals(1, firebase("_rew_imc_61"));
    }

    @Test
    public void eachSinkSendsOnlyWithinItsValidDays() {
        // With remote config on, tenjin_valid_days 2 and firebase_valid_days 5 limit how many days
        // after first_launch_time each sink still sends.
        AdPlugIn.setIsUseFireBaseCfg(true);
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("tenjin_valid_days", 2);
        config.put("firebase_valid_days", 5);
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        // One day is 86,400,000 ms. A first launch three days back is past Tenjin's 2 days but
        // within Firebase's 5, so only Firebase logs the impression.
        long day = 24L * 60 * 60 * 1000;
        activity.getSharedPreferences("AdPlugIn", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - 3 * day).commit();
        ads.initInterstitials(new String[]{"i3"});
        showInterstitials(1);
        assertEquals(0, tenjin("_inter_impression"));
        assertEquals(1, firebase("_inter_impression"));

        // Moving the first launch to one day back puts both sinks within their limits, so both log
        // the next impression.
        activity.getSharedPreferences("AdPlugIn", Context.MODE_PRIVATE).edit()
                .putLong("first_launch_time", System.currentTimeMillis() - day).commit();
        showInterstitials(1);
        assertEquals(1, tenjin("_inter_impression"));
        assertEquals(2, firebase("_inter_impression"));
    }
}
