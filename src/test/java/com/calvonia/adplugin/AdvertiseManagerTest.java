/*
 * Drives AdvertiseManager end to end under Robolectric. Each test launches the game activity with
 * the ad callbacks subscribed and initialises ads with unit ids. It then idles or advances the
 * main looper so the SDK can start and the loader threads can run, and reads results from log
 * lines tagged MoPub, GoogleMobileAds, AdvertiseClassLog and UnityPlayer. Private fields and
 * methods are reached by reflection to check the retry back-off and the show-interval gates. The
 * static helpers launch, quiet, get and rewardedListener are shared with AdAnalyticsTest, and
 * every test ends by making the singleton quiet.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseManagerTest {

    /**
     * The callbacks subscribed at launch; sent() later matches the messages that the game object G
     * receives for them.
     */
    static final SubscribeType[] EVENTS = {SubscribeType.SUBSCRIBETYPE_onShowAdListener,
            SubscribeType.SUBSCRIBETYPE_onHideAdListener, SubscribeType.SUBSCRIBETYPE_onFetchSuccessAdListener,
            SubscribeType.SUBSCRIBETYPE_onStartAudioListener, SubscribeType.SUBSCRIBETYPE_onFinishAudioListener,
            SubscribeType.SUBSCRIBETYPE_onFinishRewardListener, SubscribeType.SUBSCRIBETYPE_onNotFinishRewardListener};

    Activity activity;
    AdvertiseManager ads;

    @Before
    public void start() {
        activity = launch();
        ads = AdvertiseManager.getInstance();
    }

    @After
    public void stop() throws Exception {
        quiet(ads);
    }

    // Launches the game and subscribes the ad events the game listens to.
    static Activity launch() {
        Activity activity = TestSupport.launch().get();
        for (SubscribeType type : EVENTS) {
            // substring(14) drops the 14-character "SUBSCRIBETYPE_" prefix, so
            // SUBSCRIBETYPE_onShowAdListener subscribes G's method onShowAdListener.
            AdPlugIn.subscribeUnityFunction(type.getValue(), "G", type.name().substring(14));
        }
        return activity;
    }

    // The loader threads outlive their test; with sdkReady off they stop requesting.
    static void quiet(AdvertiseManager manager) throws Exception {
        set(manager, "sdkReady", false);
    }

    /**
     * Moves the main looper's clock on by three seconds and runs the delayed tasks that fall due.
     * Without it, loads that wait for the SDK start never begin, as the first banner checks show.
     */
    static void sdkStart() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * getDeclaredField only finds fields declared on the runtime class itself, not inherited ones,
     * so target must be the class that declares name.
     */
    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Counts captured messages for tag that contain text anywhere, so "banner loadAd" also counts
     * "banner loadAd b1" and "banner loadAd b2".
     */
    static int count(String tag, String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    // Idles the main looper until the loader threads have logged text n times (at most 15 s).
    static void waitFor(String tag, String text, int n) throws InterruptedException {
        // Each round idles first, so results the loader threads post to the main thread are
        // delivered before the count is checked again.
        for (int i = 0; i < 300 && count(tag, text) < n; i++) {
            TestSupport.idle();
            Thread.sleep(50);
        }
        TestSupport.idle();
        // A timeout fails here, with text as the failure message.
        assertTrue(text, count(tag, text) >= n);
    }

    /**
     * Matches the line UnityPlayer logs for each message to object G; an empty message still
     * leaves the trailing space in the pattern.
     */
    static int sent(String method, String message) {
        return TestSupport.countLogged("UnityPlayer", "UnitySendMessage G " + method + " " + message);
    }

    /**
     * Newest child of the activity's content frame, which is where initNativeAds attaches its host
     * view in these tests.
     */
    View lastContent() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The rewarded listener is held in a static field of MoPubRewardedVideos rather than in the
     * manager, so it is read from that class.
     */
    static MoPubRewardedVideoListener rewardedListener() {
        return (MoPubRewardedVideoListener) TestSupport.getStatic(MoPubRewardedVideos.class, "listener");
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void bannersLoadOnceReadyAndShowHideDestroy() throws Exception {
        // With these arguments the banners start hidden and aligned to the top; initBanners in the
        // next test leaves them visible at the bottom.
        ads.initBannerViews(new String[]{"b1", "b2"}, 0, 0);
        MoPubView banner = ((ArrayList<MoPubView>) get(ads, "banners")).get(0);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        // The SDK has not started yet, so idling and waiting 1.2 s leave no banner request.
        TestSupport.idle();
        Thread.sleep(1200);
        assertEquals(0, count("MoPub", "banner loadAd"));
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, loads stay off even after the SDK start, which shows the loaders
        // also wait for connectivity.
        shadowOf(network).setActiveNetworkInfo(null);
        sdkStart();
        Thread.sleep(1200);
        assertEquals(0, count("MoPub", "banner loadAd"));

        // Restoring the network lets both banners load, with b1 requested exactly once.
        shadowOf(network).setActiveNetworkInfo(online);
        waitFor("AdvertiseClassLog", "onBannerLoaded", 2);
        assertEquals(1, count("MoPub", "banner loadAd b1"));
        // On this 720x1280 screen the default height is 90, while the loaded banner reports 50,
        // matching the 320x50 size logged on load; on the default screen both are 50.
        assertEquals(90, ads.getDefaultBannerHeight());
        assertEquals(50, ads.getBannerHeight());
        assertTrue(TestSupport.logged("AdvertiseClassLog", "onBannerLoaded:width:320,height:50"));

        ads.showBanners();
        assertEquals(View.VISIBLE, banner.getVisibility());
        ads.hideBanners();
        assertEquals(View.GONE, banner.getVisibility());
        // destroyBanners removes each view from its parent and destroys every banner, b2 included.
        ads.destroyBanners();
        assertEquals(null, banner.getParent());
        assertEquals(1, count("MoPub", "banner destroy b2"));
    }

    @Test
    public void bannerDefaultsAndEmptyKeys() throws Exception {
        // An empty key list starts no SDK, and both heights stay at 50.
        ads.initBanners(new String[]{});
        assertEquals(0, count("MoPub", "initializeSdk"));
        assertEquals(50, ads.getDefaultBannerHeight());
        assertEquals(50, ads.getBannerHeight());

        // initBanners shows its banners at once and pins them to the bottom.
        ads.initBanners(new String[]{"b3"});
        MoPubView banner = ((ArrayList<MoPubView>) get(ads, "banners")).get(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void interstitialsByList() {
        // No unit is ready until a load runs and the looper drains, after which each of the two
        // units reports a fetch success.
        ads.initInterstitials(new String[]{"i1", "i2"});
        assertFalse(ads.isInterstitialReady());
        ads.loadInterstitials();
        TestSupport.idle();
        assertEquals(2, sent("onFetchSuccessAdListener", ""));
        // A second load does not request i1 again while it is already loaded.
        ads.loadInterstitials();
        TestSupport.idle();
        assertEquals(1, count("MoPub", "interstitial load i1"));
        assertTrue(ads.isInterstitialReady());

        // showDefaultInterstitial takes the first unit, i1, and its show and hide reach the game;
        // showInterstitial(0) then shows i2, after which nothing is ready.
        ads.showDefaultInterstitial();
        TestSupport.idle();
        assertEquals(1, count("MoPub", "interstitial show i1"));
        assertEquals(1, sent("onShowAdListener", ""));
        assertEquals(1, sent("onHideAdListener", ""));
        ads.showInterstitial(0);
        TestSupport.idle();
        assertEquals(1, count("MoPub", "interstitial show i2"));
        assertEquals(2, sent("onHideAdListener", ""));
        assertFalse(ads.isInterstitialReady());
    }

    @Test
    public void showIntervalCountsFromInitAndLastShow() throws Exception {
        ads.initInterstitials(new String[]{"i3"});
        ads.loadInterstitials();
        TestSupport.idle();
        assertTrue(ads.isInterstitialReady());
        // Right after init a 60 s interval is not yet met, so the interval counts from init as
        // well as from the last show, and showInterstitial(60) shows nothing.
        assertFalse(ads.isInterstitialReadyWithin(60));
        ads.showInterstitial(60);
        TestSupport.idle();
        assertEquals(0, count("MoPub", "interstitial show i3"));

        set(ads, "lastInterstitialShowTime", System.currentTimeMillis() - 59000);
        assertFalse(ads.isInterstitialReadyWithin(60));
        set(ads, "lastInterstitialShowTime", System.currentTimeMillis() - 60000);
        assertTrue(ads.isInterstitialReadyWithin(60));
        // showDefaultInterstitial applies the interval set through AdPlugIn, here the same 60 s,
        // which the shifted time now meets.
        AdPlugIn.setShowInterstitialInterval(60);
        ads.showDefaultInterstitial();
        TestSupport.idle();
        assertEquals(1, count("MoPub", "interstitial show i3"));
        ads.loadInterstitials();
        TestSupport.idle();
        assertFalse(ads.isInterstitialReady());
        assertTrue(ads.isInterstitialReadyWithin(0));
    }

    @Test
    public void interstitialsByPlacementWithFallbackAndOverlay() throws Exception {
        // The loading overlay is turned on, and g2 is registered as a second-network interstitial
        // before the placement menu is mapped to unit p1.
        AdPlugIn.setIsUseLoadingView(true);
        ads.setAdmobInterstitialId("g2");
        ads.initInterstitialsWithKeys(new String[]{"menu"}, new String[]{"p1"});
        assertFalse(ads.isPlacementInterstitialReady("menu"));
        sdkStart();
        // Two fetch successes are awaited, one from p1 and one from g2, and each network logs one
        // load.
        waitFor("UnityPlayer", "G onFetchSuccessAdListener", 2);
        assertEquals(1, count("MoPub", "interstitial load p1"));
        assertEquals(1, count("GoogleMobileAds", "interstitial loadAd g2"));
        assertTrue(ads.isPlacementInterstitialReady("menu"));
        assertFalse(ads.isPlacementInterstitialReady("other"));

        // Showing the placement shows p1, tells the game of the hide and logs one Tenjin
        // impression.
        ads.showPlacementInterstitial("menu");
        TestSupport.idle();
        assertEquals(1, count("MoPub", "interstitial show p1"));
        assertEquals(1, sent("onHideAdListener", ""));
        assertEquals(1, TestSupport.countLogged("Tenjin", "event _inter_impression"));
        // The overlay is the parent of the loadingid view. It is visible right after the show and
        // must hide within about 3 s (60 rounds of 50 ms).
        View overlay = (View) activity.findViewById(R.id.loadingid).getParent();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        for (int i = 0; i < 60 && overlay.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        assertEquals(View.GONE, overlay.getVisibility());

        // This time the show goes to g2, and the game's show and hide counts both reach two.
        ads.showPlacementInterstitialWithTimeout("menu", 0);
        TestSupport.idle();
        assertEquals(1, count("GoogleMobileAds", "interstitial show g2"));
        assertEquals(2, sent("onShowAdListener", ""));
        assertEquals(2, sent("onHideAdListener", ""));

        // Re-initialising with two placement keys but only one unit leaves even menu not ready.
        ads.initInterstitialsWithKeys(new String[]{"menu", "shop"}, new String[]{"p1"});
        assertFalse(ads.isPlacementInterstitialReady("menu"));
    }

    @Test
    public void backoffTablesGateReloads() throws Exception {
        ads.initInterstitialsWithKeys(new String[]{"k"}, new String[]{"p2"});
        Object ad = ((Map<?, ?>) get(ads, "interstitialsByPlacement")).get("k");
        Map<Object, Object> fails = (Map<Object, Object>) get(ads, "interstitialFailCounts");
        Map<Object, Object> times = (Map<Object, Object>) get(ads, "interstitialLoadTimes");
        Method should = AdvertiseManager.class.getDeclaredMethod("shouldLoadInterstitial", com.mopub.mobileads.MoPubInterstitial.class);
        should.setAccessible(true);
        // Wait required after the last load for each failure count: none at 0, then 5 s, 15 s and
        // 30 s, and 60 s for four or more failures.
        int[] waits = {0, 5000, 15000, 30000, 60000, 60000, 60000};
        for (int failures = 0; failures < waits.length; failures++) {
            fails.put(ad, failures);
            // Each round first sets the last load 2 s short of the wait and expects a refusal,
            // then sets it exactly at the wait and expects approval. For example, with two
            // failures, 13 s ago is refused and 15 s ago is allowed. At zero failures the first
            // time lies 2 s in the future.
            times.put(ad, System.currentTimeMillis() - waits[failures] + 2000);
            assertEquals(failures + " failures", false, should.invoke(ads, ad));
            times.put(ad, System.currentTimeMillis() - waits[failures]);
            assertEquals(failures + " failures", true, should.invoke(ads, ad));
        }

        // Native requests have a similar gate: with nine failures, a request 58 s ago is refused
        // and one 60 s ago is allowed.
        ads.initNativeAds("n9", 100, 100, 1f);
        Method native_ = AdvertiseManager.class.getDeclaredMethod("shouldRequestNative");
        native_.setAccessible(true);
        set(ads, "nativeFailCount", 9);
        set(ads, "nativeRequestTime", System.currentTimeMillis() - 58000);
        assertFalse((Boolean) native_.invoke(ads));
        set(ads, "nativeRequestTime", System.currentTimeMillis() - 60000);
        assertTrue((Boolean) native_.invoke(ads));
    }

    @Test
    public void rewardedByList() {
        ads.initRewardedVideos(new String[]{"r1"});
        assertFalse(ads.isRewardedReady());
        ads.loadRewardedVideos();
        TestSupport.idle();
        assertTrue(ads.isRewardedReady());
        // One show gives the game, once each, start audio, show, finish reward with the unit id,
        // finish audio and hide, and afterwards the unit is no longer ready.
        ads.showRewardedVideo();
        TestSupport.idle();
        assertEquals(1, count("MoPub", "showRewardedVideo r1"));
        assertEquals(1, sent("onStartAudioListener", ""));
        assertEquals(1, sent("onShowAdListener", ""));
        assertEquals(1, sent("onFinishRewardListener", "r1"));
        assertEquals(1, sent("onFinishAudioListener", ""));
        assertEquals(1, sent("onHideAdListener", ""));
        assertFalse(ads.isRewardedReady());

        // Firing close and playback error directly leaves the game with two not-finished messages
        // for r1 and three hides in total, while the reward stays counted once.
        rewardedListener().onRewardedVideoClosed("r1");
        rewardedListener().onRewardedVideoPlaybackError("r1", MoPubErrorCode.INTERNAL_ERROR);
        assertEquals(2, sent("onNotFinishRewardListener", "r1"));
        assertEquals(1, sent("onFinishRewardListener", "r1"));
        assertEquals(3, sent("onHideAdListener", ""));
    }

    @Test
    public void rewardedByPlacement() throws Exception {
        ads.initRewardedVideosWithKeys(new String[]{"coins"}, new String[]{"rp1"});
        assertFalse(ads.isPlacementRewardedReady("coins"));
        sdkStart();
        waitFor("MoPub", "loadRewardedVideo rp1", 1);
        assertTrue(ads.isPlacementRewardedReady("coins"));

        // An unknown placement only logs "wrong placement" and asks for no show.
        ads.showPlacementRewardedVideo("nope");
        TestSupport.idle();
        assertTrue(TestSupport.logged("AdvertiseClassLog", "wrong placement nope"));
        assertEquals(0, count("MoPub", "showRewardedVideo"));

        ads.showPlacementRewardedVideo("coins");
        TestSupport.idle();
        assertEquals(1, count("MoPub", "showRewardedVideo rp1"));
        assertEquals(1, sent("onStartAudioListener", ""));
        assertEquals(1, sent("onFinishRewardListener", "rp1"));
        assertEquals(1, sent("onHideAdListener", ""));
        // This test never calls setIsUseLoadingView(true), and no loadingid view is added.
        assertEquals(null, activity.findViewById(R.id.loadingid));
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void nativeAdLoadsShowsHidesAndRefreshes() throws Exception {
        // A 1080x600 request on the 720-wide screen becomes a 720x400 box, keeping the 1080:600
        // shape, and is drawn at scale 1.5.
        ads.initNativeAds("n1", 1080, 600, 1f);
        View host = lastContent();
        View box = ((ViewGroup) host).getChildAt(0);
        assertEquals(720, box.getLayoutParams().width);
        assertEquals(400, box.getLayoutParams().height);
        assertEquals(1.5f, box.getScaleX(), 0.001f);
        // A second initNativeAds is refused with a log line and adds no second host.
        ads.initNativeAds("n2", 100, 100, 1f);
        assertTrue(TestSupport.logged("AdvertiseClassLog", "already initNativeAds"));
        assertEquals(host, lastContent());
        assertFalse(ads.isNativeLoaded());

        sdkStart();
        // Once the SDK starts, n1 is requested once and the ad view becomes the box's only child.
        waitFor("AdvertiseClassLog", "onNativeLoad!", 1);
        assertEquals(1, count("MoPub", "native makeRequest n1"));
        assertTrue(ads.isNativeLoaded());
        assertEquals(1, ((ViewGroup) box).getChildCount());
        ads.showNativeAd();
        assertEquals(View.VISIBLE, host.getVisibility());
        ads.hideNativeAd();
        assertEquals(View.GONE, host.getVisibility());
        ads.showNativeAd();
        // refreshNativeAd hides the host but keeps the ad loaded. checkNativeFreshness(0) clears
        // the loaded state, which comes back only with the second onNativeLoad.
        ads.refreshNativeAd();
        assertEquals(View.GONE, host.getVisibility());
        assertTrue(ads.isNativeLoaded());
        ads.checkNativeFreshness(0);
        assertFalse(ads.isNativeLoaded());
        waitFor("AdvertiseClassLog", "onNativeLoad!", 2);
        assertTrue(ads.isNativeLoaded());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    public void nativeBoxFitsTheScreen() {
        // Each row is requested width, requested height, third argument, expected box width and
        // expected box height; scales holds the expected scaleX. On the 720x1280 screen, 300x300
        // fits as it is, 360x1920 is cut by 1.5 to 240x1280, and 1080x600 is cut by 1.5 to
        // 720x400. Each expected scale is the third argument times that factor: 2×1, 1×1.5 and
        // 2×1.5.
        int[][] cases = {{300, 300, 2, 300, 300}, {360, 1920, 1, 240, 1280}, {1080, 600, 2, 720, 400}};
        float[] scales = {2f, 1.5f, 3f};
        for (int i = 0; i < cases.length; i++) {
            // A fresh manager per case, because the singleton refuses a second initNativeAds.
            AdvertiseManager manager = new AdvertiseManager();
            manager.setActivity(activity);
            manager.initNativeAds("box" + i, cases[i][0], cases[i][1], cases[i][2]);
            View box = ((ViewGroup) lastContent()).getChildAt(0);
            assertEquals(cases[i][3], box.getLayoutParams().width);
            assertEquals(cases[i][4], box.getLayoutParams().height);
            assertEquals(scales[i], box.getScaleX(), 0.001f);
        }
    }

    @Test
    public void admobInterstitial() {
        ads.initAdmobInterstitial("app1", "g1");
        // The ready state is 0 right after init and 1 once the looper drains and the fetch success
        // is sent. Showing sets it back to 0, and a second show without a reload shows nothing
        // more.
        assertEquals(0, ads.getMobileAdsReadyState());
        assertTrue(TestSupport.logged("GoogleMobileAds", "initialize app1"));
        TestSupport.idle();
        assertEquals(1, ads.getMobileAdsReadyState());
        assertEquals(1, sent("onFetchSuccessAdListener", ""));
        ads.showMobileAdsInterstitial();
        TestSupport.idle();
        assertEquals(1, sent("onShowAdListener", ""));
        assertEquals(1, sent("onHideAdListener", ""));
        assertEquals(0, ads.getMobileAdsReadyState());
        ads.showMobileAdsInterstitial();
        assertEquals(1, count("GoogleMobileAds", "interstitial show g1"));
    }

    @Test
    public void loadingTextBeforeAndAfterTheOverlay() throws Exception {
        AdPlugIn.setIsUseLoadingView(true);
        // Text set before the overlay exists appears when the overlay is built; a later call
        // updates the overlay's last child, its TextView, in place.
        ads.setLoadingText("Wait");
        ads.initRewardedVideosWithKeys(new String[]{"k"}, new String[]{"lt1"});
        sdkStart();
        waitFor("MoPub", "loadRewardedVideo lt1", 1);
        ads.showPlacementRewardedVideo("k");
        TestSupport.idle();
        ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.loadingid).getParent();
        TextView text = (TextView) overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals("Wait", text.getText().toString());
        ads.setLoadingText("Later");
        assertEquals("Later", text.getText().toString());
    }

    @Test
    public void consentDialogAtSdkStart() throws Exception {
        // The first SDK start loads and shows the consent dialog once, even with two ad types
        // initialised. A second manager starts the SDK again but does not load the dialog again.
        ads.initRewardedVideos(new String[]{"c1"});
        ads.initInterstitials(new String[]{"c2"});
        TestSupport.idle();
        assertEquals(1, count("MoPub", "initializeSdk"));
        assertEquals(1, count("MoPub", "loadConsentDialog"));
        assertEquals(1, count("MoPub", "showConsentDialog"));

        AdvertiseManager other = new AdvertiseManager();
        other.setActivity(activity);
        other.initInterstitials(new String[]{"c3"});
        TestSupport.idle();
        assertEquals(2, count("MoPub", "initializeSdk"));
        assertEquals(1, count("MoPub", "loadConsentDialog"));
    }
}
