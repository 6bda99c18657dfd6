/*
 * Loads and shows MoPub banners, interstitials, rewarded videos and one native ad, plus AdMob
 * interstitials, on the Activity given to setActivity. Each init starts the SDK once, using its
 * first ad unit. Polling threads then wait for connectivity and sdkReady before posting loads to
 * the UI thread. Interstitials and rewarded videos each have two APIs: a list API over a queue of
 * loaded ads, and a placement-keyed API with per-unit retry backoff and cached readiness. Ad
 * callbacks update AdPlugIn analytics counters, then notify the engine through helpers chosen by
 * AdPlugIn.call_type. Placement shows raise a timed loading overlay.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideoManager;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.calvonia.adplugincore.AdPlugInCore;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity field must be set through setActivity before any init, load or readiness method
 * runs, because those methods dereference it without a null check. All state lives in instance
 * fields. These fields are read and written from the UI thread, from the AdPlugInCore.handle
 * handler and from the polling threads.
 */
public class AdvertiseManager {

    /**
     * Tag for this class's own Log calls; the notify helpers at the bottom log under their own
     * literal tags instead.
     */
    final String logTag = "AdvertiseClassLog";

    // 广告管理器单例
    private static AdvertiseManager instance = null;

    /**
     * showBanners, hideBanners and destroyBanners check this for null, but the init, load,
     * readiness and loading-overlay methods call into it directly, so setActivity has to run
     * first.
     */
    private Activity activity = null; // 当前Activity引用

    private Boolean adsEnabled = false;

    /**
     * Builds the shared instance on the first call and returns that same object afterwards; since
     * the constructor is public, an object made with new keeps its own separate state and threads.
     */
    public static AdvertiseManager getInstance() {
        if (instance == null) {
            instance = new AdvertiseManager();
        }

        return instance;
    }

    public AdvertiseManager() {
    }

    /**
     * Guards initSdk so that MoPub.initializeSdk and the consent listener setup run once per
     * instance; later inits whose first key differs reuse that first configuration.
     */
    private boolean sdkInitialized = false;
    /**
     * Becomes true onInitDelayMs after MoPub reports that initialization finished, and is never
     * set back to false. The banner, interstitial, rewarded and native threads all wait on it,
     * together with network connectivity, before requesting anything.
     */
    private boolean sdkReady = false;
    /**
     * Uses the given ad unit only as the configuration key for the one-time SDK start. When
     * initialization finishes, it schedules sdkReady. If consent is needed, it loads the consent
     * dialog and shows it once loaded. A consent status listener repeats that check on every
     * change.
     */
    private void initSdk(String adUnitId) {
        if (!sdkInitialized) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
            MoPub.initializeSdk(activity, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    // A Handler built with no arguments posts to the Looper of the thread running
                    // this callback, so the ready flag is set on that same thread 2000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sdkReady = true;
                        }
                    }, onInitDelayMs);

                    // Checked once here at start-up; any later need for the dialog is caught by
                    // the status-change listener registered below.
                    if (consentManager != null && consentManager.shouldShowConsentDialog()) {
                        // Loading is asynchronous, so the dialog is shown only from
                        // onConsentDialogLoaded. A load failure is logged, and nothing retries it
                        // until the consent status changes again.
                        consentManager.loadConsentDialog(new ConsentDialogListener() {

                            @Override
                            public void onConsentDialogLoaded() {
                                if (consentManager != null) {
                                    consentManager.showConsentDialog();
                                }
                            }

                            @Override
                            public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                                Log.e(logTag, "onConsentDialogLoadFailed " + moPubErrorCode.toString());
                            }
                        });
                    }
                }
            });

            // Assigned after initializeSdk returns, while the finish callback above reads this
            // field. The start-up dialog check therefore sees the manager only when that callback
            // runs after this assignment. A null result skips both consent paths.
            consentManager = MoPub.getPersonalInformationManager();
            if (consentManager != null) {
                // Every consent status change, whatever the old and new values, re-asks whether
                // the dialog should be shown and, if so, loads and shows it the same way as at
                // start-up.
                consentManager.subscribeConsentStatusChangeListener(new ConsentStatusChangeListener() {
                    @Override
                    public void onConsentStateChange(@NonNull ConsentStatus oldConsentStatus, @NonNull ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
                        if (consentManager != null && consentManager.shouldShowConsentDialog()) {
                            consentManager.loadConsentDialog(new ConsentDialogListener() {

                                @Override
                                public void onConsentDialogLoaded() {
                                    if (consentManager != null) {
                                        consentManager.showConsentDialog();
                                    }
                                }

                                @Override
                                public void onConsentDialogLoadFailed(@NonNull MoPubErrorCode moPubErrorCode) {
                                    Log.e(logTag, "onConsentDialogLoadFailed " + moPubErrorCode.toString());
                                }
                            });
                        }
                    }
                });
            }

            // Set last, after the listener is subscribed, so a second call skips everything and no
            // duplicate listener is registered.
            sdkInitialized = true;
        }
    }

    /**
     * One MoPubView per key passed to initBannerViews, in key order; each sits in its own
     * full-screen RelativeLayout added to the activity content.
     */
    private ArrayList<MoPubView> banners = null;
    /**
     * Banners that have reported a load at least once, one entry per view. Only initBannerViews
     * empties it, so after the first success hasLoadedBanner stays true and loadBanners stops
     * requesting.
     */
    private ArrayList<MoPubView> loadedBanners = null;
    /**
     * Time in milliseconds of the last loadBanners request. A value of 0 lets the next call
     * request at once, and a banner failure writes 0 back to allow an immediate retry.
     */
    private long lastBannerLoadTime = 0;
    /**
     * Minimum gap between two loadBanners requests when the earlier one has not failed; e.g. a
     * request at 10 000 ms blocks further requests until 70 000 ms.
     */
    final long bannerRefreshMs = 60000; // interval is 60 sec

    /**
     * Stores the minimum gap between interstitial shows in milliseconds; the 1000L literal keeps
     * the product in long. E.g. 45 seconds becomes 45 000 ms, which the default show and readiness
     * methods divide back to 45 seconds.
     */
    public void setInterstitialInterval(long seconds) {
        interstitialIntervalMs = 1000L * seconds;
    }

    /**
     * Stores the freshness window for the native ad in milliseconds; refreshNativeAd divides it
     * back to whole seconds for checkNativeFreshness, e.g. 90 becomes 90 000 then 90.
     */
    public void setNativeRefreshInterval(long seconds) {
        nativeRefreshMs = 1000L * seconds;
    }

    /**
     * Shorthand for initBannerViews with banners aligned to the bottom edge and visible from the
     * start.
     */
    public void initBanners(String[] keyIds) {
        initBannerViews(keyIds, 1, 1);
    }

    // keyIds 广告KEY, bottom 为0时横幅在顶部显示, 否则在底部; visible 为0时横幅初始隐藏
    public void initBannerViews(String[] keyIds, int bottom, int visible) {
        // A repeat call takes earlier banners and their containers off the screen, destroys them
        // and restarts the load timer, and the lists are rebuilt below.
        if (banners != null) {
            for (MoPubView moPubView : banners) {
                // Each banner's parent is the RelativeLayout container made for it below, and that
                // container's parent is the activity content view, so removing the container takes
                // the whole overlay layer away.
                View container = (View) moPubView.getParent();
                ((ViewGroup) container.getParent()).removeView(container);
                moPubView.destroy();
            }
            lastBannerLoadTime = 0;
            loadedBanners.clear();
            banners.clear();
        }

        banners = new ArrayList<>();
        loadedBanners = new ArrayList<>();

        // Only the first key starts the SDK. With an empty array no banner is built, and unless
        // another init has already started the SDK, sdkReady stays false and the load thread below
        // keeps polling.
        if (keyIds.length > 0) {
            initSdk(keyIds[0]);
        }

        // Each key gets a separate container, view and listener, all aligned to the same edge, so
        // several banners occupy the same screen position layered over each other.
        for (String keyId : keyIds) {
            // 1.设置一个容器,用于容纳Banner
            RelativeLayout mRelativeLayout = new RelativeLayout(activity.getApplicationContext());
            // The container fills the content area so that the banner's parent-alignment rules
            // place it against the real top or bottom edge of the screen.
            RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // 2.创建一个BannerView
            MoPubView moPubView = new MoPubView(activity);
            // 3.定义Banner的宽高
            RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Any nonzero bottom value selects bottom alignment; e.g. 0 pins the banner to the
            // top, while 1 or -1 pins it to the bottom.
            if (bottom == 0) {
                bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            } else {
                bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // 4.将Banner添加至容器中
            mRelativeLayout.addView(moPubView, bannerParams);
            // 5.将容器添加至Activity中。
            activity.addContentView(mRelativeLayout, mLayoutParams);
            // addContentView has layered the container over the existing content; bringToFront
            // raises the banner within its own container.
            moPubView.bringToFront();

            moPubView.setFocusable(true);
            moPubView.setClickable(true);
            // Any nonzero visible value shows the banner at once; with 0 it stays GONE, taking no
            // layout space, until showBanners runs.
            if (visible == 0) {
                moPubView.setVisibility(View.GONE);
            } else {
                moPubView.setVisibility(View.VISIBLE);
            }

            // Only the ad unit is set here; nothing is requested until loadBanners calls loadAd.
            moPubView.setAdUnitId(keyId);

            banners.add(moPubView);

            // Each banner gets its own listener instance, but all of them write to the shared
            // loadedBanners list and lastBannerLoadTime.
            moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    Log.d(logTag, "onBannerLoaded:width:" + banner.getAdWidth() + ",height:" + banner.getAdHeight());

                    // Skips adding a view already in the list, so later loads of the same banner
                    // do not grow it; the list keeps one entry per loaded banner.
                    boolean has = false;
                    for (MoPubView one : loadedBanners) {
                        if (one == banner || one.getAdUnitId() == banner.getAdUnitId()) {
                            has = true;
                            break;
                        }
                    }
                    if (!has) {
                        loadedBanners.add(banner);
                    }
                }

                @Override
                public void onBannerFailed(MoPubView banner, MoPubErrorCode moPubErrorCode) {
                    Log.e(logTag, "load banner failed:" + moPubErrorCode);
                    // Writing 0 lets the next loadBanners call request again straight away instead
                    // of waiting out bannerRefreshMs.
                    lastBannerLoadTime = 0;
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Log.d(logTag, "onBannerClicked");

                    // Each analytics sink is gated by its own enable flag and its own valid-day
                    // check, so any mix of them may fire for one click.
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_banner_clicked");
                    }
                    // The running click count is incremented whether or not any sink is enabled,
                    // and the new value is what each sink receives as a user property.
                    int count = AdPlugIn.addBannerClickCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_banner_clicked");
                        AdPlugIn.firebaseSetUserProperty("mt_banner_clicked", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_banner_clicked", "");
                        // TGA user properties are passed as a JSON string; e.g. a count of 3 gives
                        // {"tga_banner_clicked":3}. A JSONException is only printed, and the event
                        // already sent stays sent.
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_banner_clicked", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        // A new logger is made from the activity for each event; the same count is
                        // then pushed as a user property whose completion result is ignored.
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_banner_clicked");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_banner_clicked", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    // Expansion and collapse are only logged; they change neither load state nor
                    // the engine.
                    Log.d(logTag, "onBannerExpanded");
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                    Log.d(logTag, "onBannerCollapsed");
                }
            });
        }

        // timer to request banner
        final Thread bannerThread = new Thread() {
            // Started once per initBannerViews call; it reads the current fields through
            // loadBanners rather than holding the lists that existed when it was created.
            public void run() {
                super.run();

                // This polls once a second until the network is up and sdkReady is set, then calls
                // loadBanners once on the UI thread and exits. An interrupt only restarts the wait.
                // Later banner loads need explicit loadBanners calls.
                while (true) {
                    try {
                        // An isNetworkConnected result of 0 counts as offline; both conditions are
                        // rechecked every second.
                        while (AdPlugIn.isNetworkConnected() == 0 || !sdkReady) {
                            Thread.sleep(1000);
                        }

                        // The banner loads are started on the UI thread, where loadBanners applies
                        // its own throttle and loaded check.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadBanners();
                            }
                        });
                        break;
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        // The thread ends after its single loadBanners post, so each repeat init starts a fresh
        // one.
        bannerThread.start();
    }

    /**
     * MoPubInterstitial objects of the list API, one per key from initInterstitials;
     * loadInterstitials requests every one of them.
     */
    private ArrayList<MoPubInterstitial> interstitials = null;
    /**
     * Queue of interstitials in the order their load callbacks arrived. showInterstitial shows and
     * removes the head, and readiness checks drop entries from the head that are no longer ready.
     */
    private ArrayList<MoPubInterstitial> loadedInterstitials = null;
    /**
     * Maps each placement key to its interstitial for the keyed API. Its identity is also the stop
     * signal for the threads started by initInterstitialsWithKeys.
     */
    private Map<String, MoPubInterstitial> interstitialsByPlacement = null;
    /**
     * Consecutive load failures per interstitial, used as the index into interstitialBackoffMs and
     * reset to 0 on a successful load.
     */
    private Map<MoPubInterstitial, Integer> interstitialFailCounts;
    /**
     * When each keyed interstitial was last asked to load; the initial 0 makes the first backoff
     * check pass at once.
     */
    private Map<MoPubInterstitial, Long> interstitialLoadTimes;
    /**
     * AdMob interstitial used by the keyed show path when the MoPub one is not ready. It is
     * dropped on close, then rebuilt and reloaded by the interstitial thread.
     */
    private InterstitialAd admobInterstitial = null;
    /**
     * A null or empty value leaves the AdMob fallback off. When it is set before
     * initInterstitialsWithKeys, the ad is built there; otherwise the interstitial thread builds
     * it on its next pass.
     */
    private String admobInterstitialId = null;
    /**
     * Throttle timestamp for loadInterstitials; 0 allows a request immediately. Failures, shows
     * and the pruning of stale entries all write 0.
     */
    private long lastInterstitialLoadTime = 0;
    /**
     * Gap loadInterstitials keeps between requests while no loaded interstitial is ready. E.g.
     * after a request at 5 000 ms, the next is allowed from 65 000 ms unless a failure clears the
     * timestamp.
     */
    final long interstitialRetryMs = 60000; // interval is 60 sec
    /**
     * Start of the minimum gap between interstitial shows. It is set on init, on every show
     * request and on every close, and both readiness methods check it.
     */
    private long lastInterstitialShowTime = 0;
    /**
     * Default minimum gap between shows, 60 s, changed by setInterstitialInterval.
     */
    private long interstitialIntervalMs = 60000;

    /**
     * Throttle timestamp for loadRewardedVideos. Failures, playback errors, shows and pruning all
     * write 0 to it, so the next call requests at once.
     */
    private long lastRewardedLoadTime = 0;
    /**
     * Gap loadRewardedVideos keeps between requests while nothing loaded is ready.
     */
    final long rewardedRetryMs = 60000; // interval is 60 sec
    /**
     * Set only by the completion callback. The close callback reads and clears it, and reports the
     * reward as finished or not finished from its value.
     */
    private boolean rewardedCompleted = false;

    /**
     * Builds one MoPubInterstitial per key for the list API without loading any; loadInterstitials
     * requests them and showInterstitial plays the oldest loaded one. A repeat call empties the
     * lists and resets both timestamps before rebuilding.
     */
    public void initInterstitials(String[] keyIds) {
        if (interstitials != null) {
            interstitials.clear();
            loadedInterstitials.clear();
            lastInterstitialLoadTime = 0;
            lastInterstitialShowTime = 0;
        }

        if (keyIds.length > 0) {
            initSdk(keyIds[0]);
        }

        // Starting the show gap at init means the first list-API show has to wait a full interval.
        // With the default 60 s, isInterstitialReady is false for the first minute even if an ad
        // loads sooner.
        lastInterstitialShowTime = System.currentTimeMillis();
        interstitials = new ArrayList<>();
        loadedInterstitials = new ArrayList<>();
        for (String keyId : keyIds) {
            final MoPubInterstitial interstitial = new MoPubInterstitial(activity, keyId);
            interstitials.add(interstitial);

            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial ad) {
                    Log.d(logTag, "onInterstitialLoaded");
                    // Appends to the show queue, so the first interstitial to finish loading is
                    // the first shown, whatever its key order.
                    loadedInterstitials.add(ad);
                    notifyAdFetchSucceeded();
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode moPubErrorCode) {
                    Log.e(logTag, "load interstitial failed:" + moPubErrorCode);
                    // Clears the throttle so the next loadInterstitials call requests all
                    // interstitials again without waiting interstitialRetryMs.
                    lastInterstitialLoadTime = 0;
                    notifyAdFetchFailed();
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial ad) {
                    Log.d(logTag, "onInterstitialShown");
                    // addDayShowInterCount returns the impression count including this impression.
                    // Milestone events start at 5, and each tier is sent once, while the stored
                    // send tier is still below it.
                    int DayShowInterCount = AdPlugIn.addDayShowInterCount();
                    if(DayShowInterCount >= 5)
                    {
                        boolean isSend = false;
                        int DaySendInterCount = AdPlugIn.getDaySendInterCount();

                        // Tiers are 5-9, 10-14 and 15 or more impressions, and the stored send
                        // tier records the highest one sent. E.g. 12 impressions with send tier 0
                        // fails the first branch and matches the second, which records 2, so only
                        // the 10-impression event goes out.
                        if(DayShowInterCount < 10 && DaySendInterCount < 1)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(1);
                        }
                        else if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DaySendInterCount < 2)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(2);
                        }
                        else if(DayShowInterCount >= 15  && DaySendInterCount < 3)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(3);
                        }

                        if(isSend)
                        {
                            // The name follows the impression count, not the branch taken; e.g. 16
                            // impressions yields "_inter_impc_15".
                            String eventName = "_inter_impc_5";

                            if(DayShowInterCount >= 10)
                            {
                                eventName = "_inter_impc_10";
                            }

                            if(DayShowInterCount >= 15)
                            {
                                eventName = "_inter_impc_15";
                            }

                            // tenjinEvent and the Facebook logger get the bare name, while
                            // Firebase gets an "mt" prefix and TGA a "tga" prefix; e.g.
                            // "_inter_impc_10" becomes "mt_inter_impc_10" and "tga_inter_impc_10".
                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent(eventName);
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + eventName);
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + eventName, "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent(eventName);
                            }
                        }

                        // Click milestones are also checked here, on impressions, so each fires on
                        // whichever of a click or an impression reaches its threshold second. The
                        // same ladder runs in onInterstitialClicked.
                        int DayClickSendInterCount = AdPlugIn.getDayClickSendInterCount();
                        int DayClickInterCount = AdPlugIn.getDayClickInterCount();

                        // With 10-14 impressions and at least one click, "_inter_imc_101" goes out
                        // once and the click send tier becomes 1.
                        if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DayClickInterCount >= 1 && DayClickSendInterCount < 1)
                        {
                            AdPlugIn.setDayClickSendInterCount(1);
                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent("_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + "_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + "_inter_imc_101", "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("_inter_imc_101");
                            }
                        }
                        else if(DayShowInterCount >= 15  && DayClickInterCount >= 1)
                        {
                            // From 15 impressions, a single click sends "_inter_imc_151" and
                            // records tier 2. Two or more clicks send both "_inter_imc_151" and
                            // "_inter_imc_152" if the tier is below 2, or only "_inter_imc_152" at
                            // tier 2, ending at tier 3. E.g. 15 impressions, 2 clicks and tier 1
                            // sends both.
                            if(DayClickInterCount < 2)
                            {
                                if(DayClickSendInterCount < 2)
                                {
                                    AdPlugIn.setDayClickSendInterCount(2);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_151");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_151");
                                    }
                                }
                            }
                            else
                            {
                                // Tier 3 is recorded here even though both events go out in one
                                // step, so neither can repeat.
                                if(DayClickSendInterCount < 2)
                                {
                                    AdPlugIn.setDayClickSendInterCount(3);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_151");
                                        AdPlugIn.tenjinEvent("_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_151");
                                        logger.logEvent("_inter_imc_152");
                                    }
                                }
                                else if(DayClickSendInterCount < 3)
                                {
                                    AdPlugIn.setDayClickSendInterCount(3);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_152");
                                    }
                                }
                            }
                        }
                    }

                    // Besides the milestones, every impression sends the plain impression event,
                    // plus the running impression count as a user property, to each enabled sink.
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_impression");
                    }
                    int count = AdPlugIn.addInterstitialImpressionCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_impression");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_impression", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_impression", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_impression", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_impression");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_impression", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }

                    // The setIsGameAnalyticsSeesionNoEnd flag is held true while an interstitial
                    // is on screen and put back to false on dismissal.
                    if(AdPlugIn.getIsUseGameAnalytics())
                    {
                        AdPlugIn.setIsGameAnalyticsSeesionNoEnd(true);
                    }

                    // The engine is told last, after all analytics calls have been made.
                    notifyAdShown();
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial ad) {
                    // Click handling first sends the plain click event and count. It then walks
                    // the same click milestone ladder as onInterstitialShown and notifies the
                    // engine.
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_clicked");
                    }
                    int count = AdPlugIn.addInterstitialClickCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_clicked");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_clicked", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_clicked", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_clicked", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_clicked");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_clicked", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }

                    // The click count is incremented before the checks, so the first click already
                    // satisfies the at-least-one-click condition; the impression count is only
                    // read here.
                    int DayClickInterCount = AdPlugIn.addDayClickInterCount();
                    int DayShowInterCount = AdPlugIn.getDayShowInterCount();

                    int DayClickSendInterCount = AdPlugIn.getDayClickSendInterCount();

                    // E.g. 12 impressions and this first click: clicks 1 and tier 0, so
                    // "_inter_imc_101" is sent and the tier becomes 1. A further click at 12
                    // impressions sends nothing.
                    if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DayClickInterCount >= 1)
                    {
                        if(DayClickSendInterCount < 1)
                        {
                            AdPlugIn.setDayClickSendInterCount(1);

                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent("_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + "_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + "_inter_imc_101", "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("_inter_imc_101");
                            }
                        }
                    }
                    else if(DayShowInterCount >= 15  && DayClickInterCount >= 1)
                    {
                        // From 15 impressions the branch depends on total clicks. One click sends
                        // "_inter_imc_151"; two or more send "_inter_imc_152", plus
                        // "_inter_imc_151" if that one has not gone yet.
                        if(DayClickInterCount < 2)
                        {
                            if(DayClickSendInterCount < 2)
                            {
                                AdPlugIn.setDayClickSendInterCount(2);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_151");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_151");
                                }
                            }
                        }
                        else
                        {
                            if(DayClickSendInterCount < 2)
                            {
                                AdPlugIn.setDayClickSendInterCount(3);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_151");
                                    AdPlugIn.tenjinEvent("_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_151");
                                    logger.logEvent("_inter_imc_152");
                                }
                            }
                            else if(DayClickSendInterCount < 3)
                            {
                                AdPlugIn.setDayClickSendInterCount(3);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_152");
                                }
                            }
                        }
                    }

                    Log.d(logTag, "onInterstitialClicked");
                    notifyAdClicked();
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial ad) {
                    // Dismissal sends the close event and running close count, restarts the show
                    // gap, clears the session flag and tells the engine the ad is hidden.
                    Log.d(logTag, "onInterstitialDismissed");
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_closed");
                    }
                    int count = AdPlugIn.addInterstitialCloseCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_closed");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_closed", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_closed", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_closed", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_closed");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_closed", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }

                    // Restarting the gap at close means the next show waits the interval measured
                    // from when the ad was closed, not from when it opened.
                    lastInterstitialShowTime = System.currentTimeMillis();

                    if(AdPlugIn.getIsUseGameAnalytics())
                    {
                        AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                    }

                    // If a rewarded show is flagged as in progress when an interstitial closes,
                    // that show is reported as finished with an empty key. Audio is then released,
                    // the rewarded manager's play status is reset and the flag is cleared.
                    if (rewardedShowing) {
                        rewardedShowing = false;
                        notifyRewardFinished("");
                        notifyAudioFinish();
                        MoPubRewardedVideoManager.resetPlayStatus();
                    }

                    // Sent after the rewarded handling above, so the engine gets any reward result
                    // before the hide event.
                    notifyAdHidden();
                }
            });
        }
    }

    /**
     * Keyed interstitial API, in which keys[i] names the placement served by ad unit keyIds[i]. A
     * thread with per-unit backoff drives loading, and readiness is cached in
     * interstitialReadyState. A second thread hides the loading overlay shortly after each close.
     */
    public void initInterstitialsWithKeys(String[] keys, String[] keyIds) {
        // A repeat call empties the previous maps in place before anything else. The earlier
        // threads hold those same maps and keep running until the field is replaced below.
        if (interstitialsByPlacement != null) {
            interstitialsByPlacement.clear();
            interstitialReadyState.clear();
            interstitialFailCounts.clear();
            interstitialLoadTimes.clear();
            lastInterstitialShowTime = 0;
        }

        // A length mismatch logs and returns after the old maps were emptied, so no interstitial
        // is left configured and the earlier threads keep polling an empty map.
        if (keyIds.length != keys.length) {
            Log.e(logTag, "init interstitial failed, argument error!");
            return;
        }

        if (keyIds.length > 0) {
            initSdk(keyIds[0]);
        }

        // As in the list API, the first show must wait a full interval after init.
        lastInterstitialShowTime = System.currentTimeMillis();
        interstitialsByPlacement = new HashMap<>();
        interstitialReadyState = new HashMap<>();
        interstitialFailCounts = new HashMap<>();
        interstitialLoadTimes = new HashMap<>();

        for (int idx = 0, count = keyIds.length; idx < count; ++idx) {
            final MoPubInterstitial interstitial = new MoPubInterstitial(activity, keyIds[idx]);
            // A duplicate placement key replaces the earlier interstitial in this map, though both
            // keep entries in the failure and load-time maps.
            interstitialsByPlacement.put(keys[idx], interstitial);
            // Zero failures and a zero load time make shouldLoadInterstitial pass on the first
            // thread pass, since the backoff is 0 and now minus 0 is at least 0.
            interstitialFailCounts.put(interstitial, 0);
            interstitialLoadTimes.put(interstitial, 0L);

            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial ad) {
                    Log.d(logTag, "onInterstitialLoaded");
                    // A successful load returns the unit to the shortest backoff and schedules a
                    // UI-thread refresh of every placement's cached ready flag.
                    interstitialFailCounts.put(ad, 0);
                    refreshInterstitialReadyState();
                    notifyAdFetchSucceeded();
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode moPubErrorCode) {
                    Log.e(logTag, "load interstitial failed:" + moPubErrorCode);
                    lastInterstitialLoadTime = 0;
                    // Counts failures only for interstitials created by this init; a callback from
                    // an older one is ignored here.
                    if (interstitialFailCounts.containsKey(ad)) {
                        // E.g. a second failure in a row sets the count to 2, which selects the 15
                        // 000 ms entry of interstitialBackoffMs for the next attempt.
                        interstitialFailCounts.put(ad, interstitialFailCounts.get(ad) + 1);
                    }
                    notifyAdFetchFailed();
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial ad) {
                    Log.d(logTag, "onInterstitialShown");

                    // Same impression milestones, per-impression analytics and click ladder as the
                    // list API listener; only the loading overlay timeout below differs.
                    int DayShowInterCount = AdPlugIn.addDayShowInterCount();

                    if(DayShowInterCount >= 5)
                    {
                        boolean isSend = false;
                        int DaySendInterCount = AdPlugIn.getDaySendInterCount();

                        if(DayShowInterCount < 10 && DaySendInterCount < 1)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(1);
                        }
                        else if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DaySendInterCount < 2)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(2);
                        }
                        else if(DayShowInterCount >= 15  && DaySendInterCount < 3)
                        {
                            isSend = true;
                            AdPlugIn.setDaySendInterCount(3);
                        }

                        if(isSend)
                        {
                            String eventName = "_inter_impc_5";

                            if(DayShowInterCount >= 10)
                            {
                                eventName = "_inter_impc_10";
                            }

                            if(DayShowInterCount >= 15)
                            {
                                eventName = "_inter_impc_15";
                            }

                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent(eventName);
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + eventName);
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + eventName, "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent(eventName);
                            }
                        }

                        int DayClickSendInterCount = AdPlugIn.getDayClickSendInterCount();
                        int DayClickInterCount = AdPlugIn.getDayClickInterCount();

                        if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DayClickInterCount >= 1 && DayClickSendInterCount < 1)
                        {
                            AdPlugIn.setDayClickSendInterCount(1);
                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent("_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + "_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + "_inter_imc_101", "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("_inter_imc_101");
                            }
                        }
                        else if(DayShowInterCount >= 15  && DayClickInterCount >= 1)
                        {
                            if(DayClickInterCount < 2)
                            {
                                if(DayClickSendInterCount < 2)
                                {
                                    AdPlugIn.setDayClickSendInterCount(2);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_151");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_151");
                                    }
                                }
                            }
                            else
                            {
                                if(DayClickSendInterCount < 2)
                                {
                                    AdPlugIn.setDayClickSendInterCount(3);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_151");
                                        AdPlugIn.tenjinEvent("_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_151");
                                        logger.logEvent("_inter_imc_152");
                                    }
                                }
                                else if(DayClickSendInterCount < 3)
                                {
                                    AdPlugIn.setDayClickSendInterCount(3);
                                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                    {
                                        AdPlugIn.tenjinEvent("_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                    {
                                        AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                    {
                                        AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                    }
                                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                    {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent("_inter_imc_152");
                                    }
                                }
                            }
                        }
                    }

                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_impression");
                    }

                    int count = AdPlugIn.addInterstitialImpressionCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_impression");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_impression", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_impression", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_impression", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_impression");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_impression", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }
                    // Once the ad is on screen the overlay timeout becomes 30 s, so the polling
                    // thread no longer hides the overlay after 3 s. It comes down about 500 ms
                    // after the close through the handler thread, or once the 30 s pass.
                    loadingTimeoutMs = 30000;

                    if(AdPlugIn.getIsUseGameAnalytics())
                    {
                        AdPlugIn.setIsGameAnalyticsSeesionNoEnd(true);
                    }

                    notifyAdShown();
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial ad) {
                    // Identical to the list API click handling: plain click event and count, then
                    // the click milestone ladder, then the engine callback.
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_clicked");
                    }
                    int count = AdPlugIn.addInterstitialClickCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_clicked");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_clicked", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_clicked", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_clicked", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_clicked");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_clicked", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }

                    int DayClickInterCount = AdPlugIn.addDayClickInterCount();
                    int DayShowInterCount = AdPlugIn.getDayShowInterCount();

                    int DayClickSendInterCount = AdPlugIn.getDayClickSendInterCount();

                    if(DayShowInterCount >= 10 && DayShowInterCount < 15 && DayClickInterCount >= 1)
                    {
                        if(DayClickSendInterCount < 1)
                        {
                            AdPlugIn.setDayClickSendInterCount(1);

                            if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                            {
                                AdPlugIn.tenjinEvent("_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                            {
                                AdPlugIn.firebaseEvent("mt" + "_inter_imc_101");
                            }
                            if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                            {
                                AdPlugIn.TGAEvent("tga" + "_inter_imc_101", "");
                            }
                            if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                            {
                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                logger.logEvent("_inter_imc_101");
                            }
                        }
                    }
                    else if(DayShowInterCount >= 15  && DayClickInterCount >= 1)
                    {
                        if(DayClickInterCount < 2)
                        {
                            if(DayClickSendInterCount < 2)
                            {
                                AdPlugIn.setDayClickSendInterCount(2);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_151");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_151");
                                }
                            }
                        }
                        else
                        {
                            if(DayClickSendInterCount < 2)
                            {
                                AdPlugIn.setDayClickSendInterCount(3);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_151");
                                    AdPlugIn.tenjinEvent("_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_151");
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_151", "");
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_151");
                                    logger.logEvent("_inter_imc_152");
                                }
                            }
                            else if(DayClickSendInterCount < 3)
                            {
                                AdPlugIn.setDayClickSendInterCount(3);
                                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                                {
                                    AdPlugIn.tenjinEvent("_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                                {
                                    AdPlugIn.firebaseEvent("mt" + "_inter_imc_152");
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                                {
                                    AdPlugIn.TGAEvent("tga" + "_inter_imc_152", "");
                                }
                                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                                {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent("_inter_imc_152");
                                }
                            }
                        }
                    }
                    Log.d(logTag, "onInterstitialClicked");
                    notifyAdClicked();
                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial ad) {
                    // Besides the analytics, dismissal records the close time for the overlay
                    // thread, restarts the show gap and refreshes both ready-state caches.
                    Log.d(logTag, "onInterstitialDismissed");

                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_inter_closed");
                    }
                    int count = AdPlugIn.addInterstitialCloseCount();
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt_inter_closed");
                        AdPlugIn.firebaseSetUserProperty("mt_inter_closed", String.valueOf(count));
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga_inter_closed", "");
                        JSONObject mJsonObject = new JSONObject();
                        try {
                            mJsonObject.put("tga_inter_closed", count);
                            AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_inter_closed");
                        Bundle bundle = new Bundle();
                        bundle.putInt( "_inter_closed", count);
                        AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                            @Override
                            public void onCompleted(GraphResponse response) {
                            }
                        });
                    }

                    // The handler thread hides the loading overlay once more than closeDelayMs has
                    // passed since this time; with its 100 ms polling that happens roughly 500 to
                    // 600 ms after the close.
                    lastInterstitialClosedTime = System.currentTimeMillis();
                    lastInterstitialShowTime = System.currentTimeMillis();

                    if(AdPlugIn.getIsUseGameAnalytics())
                    {
                        AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                    }

                    // Both caches are rewritten on the UI thread from the ads' current isReady and
                    // hasRewardedVideo answers.
                    refreshInterstitialReadyState();
                    refreshRewardedReadyState();

                    // Same rewarded handling as the list API listener: a flagged rewarded show
                    // ends with a finished reward under an empty key, before the hide event.
                    if (rewardedShowing) {
                        rewardedShowing = false;
                        notifyRewardFinished("");
                        notifyAudioFinish();
                        MoPubRewardedVideoManager.resetPlayStatus();
                    }

                    notifyAdHidden();
                }
            });
        }

        // Built only if setAdmobInterstitialId ran earlier. It is not loaded here; the
        // interstitial thread requests it on its first pass once the network and SDK are ready.
        if (admobInterstitialId != null && !admobInterstitialId.isEmpty()) {
            admobInterstitial = new InterstitialAd(activity);
            admobInterstitial.setAdUnitId(admobInterstitialId);
            admobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(logTag, "admob interstitial ad loaded");
                    // AdMob load results reach the engine through the same fetch notifications as
                    // MoPub ones.
                    notifyAdFetchSucceeded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d(logTag, "admob interstitial ad load failed");
                    notifyAdFetchFailed();
                }

                @Override
                public void onAdOpened() {
                    Log.d(logTag, "admob interstitial ad opened");
                    // Same 30 s overlay extension as for MoPub interstitials once the ad has
                    // opened.
                    loadingTimeoutMs = 30000;
                    notifyAdShown();
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d(logTag, "admob interstitial ad leftapp");
                }

                @Override
                public void onAdClosed() {
                    Log.d(logTag, "admob interstitial ad closed");
                    // Dropping the reference on close makes the interstitial thread build a fresh
                    // AdMob ad, with the same listener, and load it on its next pass.
                    lastInterstitialClosedTime = System.currentTimeMillis();
                    lastInterstitialShowTime = System.currentTimeMillis();
                    admobInterstitial = null;
                    notifyAdHidden();
                }
            });
        }

        // The threads below stop once a later init replaces this placement map and starts its own.
        final Map<String, MoPubInterstitial> placements = interstitialsByPlacement;

        // timer to request interstitial
        final Thread interstitialThread = new Thread() {
            // Runs every loopSleepMs. Each pass posts loads for due interstitials, keeps the AdMob
            // ad loaded and enforces the loading overlay timeout.
            public void run() {
                super.run();

                // A later initInterstitialsWithKeys assigns a new map, so this loop ends at its
                // next check, up to loopSleepMs later, leaving that call's threads in charge.
                while (placements == interstitialsByPlacement) {
                    try {
                        interstitialLoadingCount = 0;

                        // Loads are skipped while offline or before the SDK is ready, but the
                        // overlay timeout check below still runs on every pass.
                        if (AdPlugIn.isNetworkConnected() != 0 && sdkReady) {
                            for (final Map.Entry<String, MoPubInterstitial> entry : interstitialsByPlacement.entrySet()) {
                                // The backoff decision is made on this thread, while the load time
                                // is written only when the posted runnable runs.
                                if (shouldLoadInterstitial(entry.getValue())) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Recording the time right before load makes the
                                            // backoff measure from the actual request.
                                            interstitialLoadTimes.put(entry.getValue(), System.currentTimeMillis());
                                            entry.getValue().load();
                                            ++interstitialLoadingCount;
                                        }
                                    });
                                }
                            }

                            // The ad library works on the main thread only.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An existing AdMob ad is requested again only when it is
                                    // neither loaded nor already loading.
                                    if (admobInterstitial != null) {
                                        if (!admobInterstitial.isLoaded() && !admobInterstitial.isLoading()) {
                                            admobInterstitial.loadAd(new AdRequest.Builder().build());
                                        } // loaded or loading
                                    } else if (admobInterstitialId != null && !admobInterstitialId.isEmpty()) {
                                        // Rebuilds the ad after a close left the field null,
                                        // attaches the same listener as in
                                        // initInterstitialsWithKeys, and loads it at once.
                                        admobInterstitial = new InterstitialAd(activity);
                                        admobInterstitial.setAdUnitId(admobInterstitialId);
                                        admobInterstitial.setAdListener(new AdListener() {
                                            @Override
                                            public void onAdLoaded() {
                                                Log.d(logTag, "admob interstitial ad loaded");
                                                notifyAdFetchSucceeded();
                                            }

                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                Log.d(logTag, "admob interstitial ad load failed");
                                                notifyAdFetchFailed();
                                            }

                                            @Override
                                            public void onAdOpened() {
                                                Log.d(logTag, "admob interstitial ad opened");
                                                loadingTimeoutMs = 30000;
                                                notifyAdShown();
                                            }

                                            @Override
                                            public void onAdLeftApplication() {
                                                Log.d(logTag, "admob interstitial ad leftapp");
                                            }

                                            @Override
                                            public void onAdClosed() {
                                                Log.d(logTag, "admob interstitial ad closed");
                                                lastInterstitialClosedTime = System.currentTimeMillis();
                                                lastInterstitialShowTime = System.currentTimeMillis();
                                                admobInterstitial = null;
                                                notifyAdHidden();
                                            }
                                        });
                                        admobInterstitial.loadAd(new AdRequest.Builder().build());
                                    }
                                }
                            });
                        }

                        // E.g. with the overlay shown at 10 000 ms and the 3 000 ms timeout, the
                        // first pass after 13 000 ms hides it, so with 5 s passes it can stay up
                        // to about 8 s. The rewarded thread runs the same check every 2 s.
                        if (0 < loadingShownTime
                                && System.currentTimeMillis() - loadingShownTime > loadingTimeoutMs) {
                            hideLoadingView();
                        }

                        // loopSleepMs also spaces consecutive load attempts, so a backoff shorter
                        // than 5 s takes effect only at the next pass.
                        Thread.sleep(loopSleepMs);
                    } catch (InterruptedException e1) {
                        // An interrupt only prints the stack trace; the loop condition is then
                        // checked again.
                        e1.printStackTrace();
                    }
                }
            }
        };
        interstitialThread.start();

        // timer to handle loading for interstitial
        final Thread interstitialHandlerThread = new Thread() {
            public void run() {
                super.run();

                // Stops on the same map-replacement condition as the load thread.
                while (placements == interstitialsByPlacement) {
                    try {
                        // The close time is cleared before hiding, so each close triggers one
                        // hide.
                        if (0 < lastInterstitialClosedTime
                                && System.currentTimeMillis() - lastInterstitialClosedTime > closeDelayMs) {
                            lastInterstitialClosedTime = 0;
                            hideLoadingView();
                        }
                        // Polling every 100 ms keeps the overlay delay after a close near
                        // closeDelayMs.
                        Thread.sleep(pollIntervalMs);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        interstitialHandlerThread.start();
    }

    /**
     * Delay between MoPub reporting that initialization finished and sdkReady turning true.
     */
    final long onInitDelayMs = 2000;

    // waits longer between loads the more often an interstitial has failed
    private Boolean shouldLoadInterstitial(MoPubInterstitial interstitial) {
        // The interstitial's own isCanFetch answer vetoes a load before any timing is considered.
        if (!interstitial.isCanFetch()) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // An interstitial missing from either map, such as one left from an earlier init, is never
        // loaded by the thread.
        if (!interstitialLoadTimes.containsKey(interstitial) || !interstitialFailCounts.containsKey(interstitial)) {
            return false;
        }

        Integer failedTimes = interstitialFailCounts.get(interstitial);
        // Counts beyond the table reuse its last entry; e.g. 7 failures clamp to index 4, which is
        // 60 000 ms.
        if (failedTimes >= interstitialBackoffMs.size()) {
            failedTimes = Math.max(0, interstitialBackoffMs.size() - 1);
        }
        final Integer nextTry = interstitialBackoffMs.get(failedTimes);
        // E.g. one failure and a request at 100 000 ms: at 104 000 ms the 4 000 ms gap is below 5
        // 000, so the answer is false; at 105 000 ms it is true.
        if (currentTime - interstitialLoadTimes.get(interstitial) >= nextTry) {
            return true;
        }

        return false;
    }

    /**
     * Base unit of the three backoff tables.
     */
    final long retryDelayMs = 5000;
    /**
     * Wait before the next load, by consecutive failures: 0 ms after none, then 5 000, 15 000 and
     * 30 000 ms, and 60 000 ms from four failures on.
     */
    private final ArrayList<Integer> interstitialBackoffMs = new ArrayList<Integer>() {{add(0); add((int)retryDelayMs); add((int)(retryDelayMs * 3)); add((int)(retryDelayMs * 6)); add((int)(retryDelayMs * 12));}};

    /**
     * List API for rewarded videos. It stores the ad unit ids and installs a listener that queues
     * each loaded unit; loadRewardedVideos requests them and showRewardedVideo plays the oldest
     * loaded one. The listener goes through the same MoPubRewardedVideos call that
     * initRewardedVideosWithKeys uses.
     */
    public void initRewardedVideos(String[] keyIds) {
        if (rewardedIds != null) {
            rewardedIds.clear();
            loadedRewardedIds.clear();
            lastRewardedLoadTime = 0;
        }

        // Cleared so that a completion left over from an earlier play cannot mark the next close
        // as finished.
        rewardedCompleted = false;

        rewardedIds = new ArrayList<>();
        loadedRewardedIds = new ArrayList<>();

        if (keyIds.length > 0) {
            initSdk(keyIds[0]);
        }

        for (String keyId : keyIds) {
            rewardedIds.add(keyId);
        }

        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoLoadSuccess:" + adUnitId);
                // Appends the unit to the show queue; the same id can appear more than once if it
                // loads again before being shown.
                loadedRewardedIds.add(adUnitId);
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
                Log.e(logTag, "load rewardvideo failed:" + adUnitId + ":" + moPubErrorCode);
                // Clears the throttle so the next loadRewardedVideos call can request at once.
                lastRewardedLoadTime = 0;
            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoStarted:" + adUnitId);

                // addDayShowRVCount returns the start count including this one. Milestones are 3-5
                // starts (send tier 1) and 6 or more (send tier 2); e.g. 6 starts with tier 0
                // sends only "_rew_impc_6" and records 2.
                int count = AdPlugIn.addDayShowRVCount();
                if(count >= 3)
                {
                    boolean isSend = false;
                    int DaySendRVCount = AdPlugIn.getDaySendRVCount();

                    if(count < 6 && DaySendRVCount < 1)
                    {
                        isSend = true;
                        AdPlugIn.setDaySendRVCount(1);
                    }
                    else if(count >= 6 && DaySendRVCount < 2)
                    {
                        isSend = true;
                        AdPlugIn.setDaySendRVCount(2);
                    }

                    if(isSend)
                    {
                        // E.g. 4 starts keep "_rew_impc_3", and any count from 6 switches to
                        // "_rew_impc_6".
                        String eventName = "_rew_impc_3";

                        if(count >= 6)
                        {
                            eventName = "_rew_impc_6";
                        }

                        if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                        {
                            AdPlugIn.tenjinEvent(eventName);
                        }
                        if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                        {
                            AdPlugIn.firebaseEvent("mt" + eventName);
                        }
                        if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                        {
                            AdPlugIn.TGAEvent("tga" + eventName, "");
                        }
                        if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                        {
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent(eventName);
                        }
                    }

                    // The click milestone "_rew_imc_61" goes out once when starts reach 6 and at
                    // least one click has been recorded, whichever of the two happens second.
                    int DayClickSendRVCount = AdPlugIn.getDayClickSendRVCount();
                    int DayClickRVCount = AdPlugIn.getDayClickRVCount();

                    if(count >= 6 && DayClickRVCount >= 1 && DayClickSendRVCount < 1)
                    {
                        AdPlugIn.setDayClickSendRVCount(1);
                        if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                        {
                            AdPlugIn.tenjinEvent("_rew_imc_61");
                        }
                        if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                        {
                            AdPlugIn.firebaseEvent("mt" + "_rew_imc_61");
                        }
                        if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                        {
                            AdPlugIn.TGAEvent("tga" + "_rew_imc_61", "");
                        }
                        if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                        {
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent("_rew_imc_61");
                        }
                    }
                }

                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(true);
                }

                // The engine hears about the show before the audio start.
                notifyAdShown();
                notifyAudioStart();
            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
                Log.e(logTag, "show rewardvideo failed:" + adUnitId + ":" + moPubErrorCode);
                // A playback error ends the attempt with a not-finished reward for this unit,
                // releases audio and reports the ad hidden. It also clears the load throttle.
                lastRewardedLoadTime = 0;

                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                }

                notifyRewardNotFinished(adUnitId);
                notifyAudioFinish();
                notifyAdHidden();
            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoClicked:" + adUnitId);
                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                {
                    // In this listener the tenjinEvent name carries the ad unit id after a colon,
                    // e.g. unit "abc" gives "_reward_clicked:abc"; the other sinks use the bare
                    // name.
                    AdPlugIn.tenjinEvent("_reward_clicked:" + adUnitId);
                }
                int count = AdPlugIn.addRewardVideoClickCount();
                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                {
                    AdPlugIn.firebaseEvent("mt_reward_clicked");
                    AdPlugIn.firebaseSetUserProperty("mt_reward_clicked", String.valueOf(count));
                }
                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                {
                    AdPlugIn.TGAEvent("tga_reward_clicked", "");
                    JSONObject mJsonObject = new JSONObject();
                    try {
                        mJsonObject.put("tga_reward_clicked", count);
                        AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                {
                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    logger.logEvent("_reward_clicked");
                    Bundle bundle = new Bundle();
                    bundle.putInt( "_reward_clicked", count);
                    AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                        }
                    });
                }

                // The send tier is read before the click counter is bumped and the show count
                // after it, so a click at 6 or more starts sends "_rew_imc_61" if it has not gone
                // yet.
                int DayClickSendRVCount = AdPlugIn.getDayClickSendRVCount();
                int DayClickRVCount = AdPlugIn.addDayClickRVCount();
                int DayShowRVCount = AdPlugIn.getDayShowRVCount();
                if(DayShowRVCount >= 6 && DayClickRVCount >= 1 && DayClickSendRVCount < 1)
                {
                    AdPlugIn.setDayClickSendRVCount(1);
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt" + "_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga" + "_rew_imc_61", "");
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_rew_imc_61");
                    }
                }
            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoClosed:" + adUnitId);
                // When no rewarded show is flagged and an interstitial was shown earlier, that
                // interstitial's play status is reset.
                if (!rewardedShowing && currentInterstitial != null) {
                    currentInterstitial.resetPlayStatus();
                }
                rewardedShowing = false;

                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                }

                // A completion callback received before this close selects finished for this unit;
                // without one, the unit is reported not finished.
                if (!rewardedCompleted) {
                    notifyRewardNotFinished(adUnitId);
                } else {
                    notifyRewardFinished(adUnitId);
                }
                // Reset so that the next play starts undecided.
                rewardedCompleted = false;

                notifyAudioFinish();
                notifyAdHidden();
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward moPubReward) {
                Log.d(logTag, "onRewardedVideoCompleted:" + moPubReward.isSuccessful() + ":" + moPubReward.getLabel() + ":" + moPubReward.getAmount());

                // Only the flag is kept; the reward label and amount are just logged, and the
                // engine receives the unit id at close instead.
                rewardedCompleted = true;
            }
        });
    }

    /**
     * Keyed rewarded API, mapping each placement key to an ad unit. Failure counts and load times
     * are kept per ad unit, so placements that share a unit share its backoff. A thread loads due
     * units every rewardedThreadDelay, and isPlacementRewardedReady reads the cached readiness.
     */
    public void initRewardedVideosWithKeys(String[] keys, String[] keyIds) {
        if (rewardedPlacements != null) {
            rewardedPlacements.clear();
            rewardedReadyState.clear();
            rewardedFailCounts.clear();
            rewardedLoadTimes.clear();
        }

        // A length mismatch returns without logging, after the old maps were already emptied.
        if (keyIds.length != keys.length) {
            return;
        }

        rewardedCompleted = false;

        rewardedPlacements = new HashMap<>();
        rewardedReadyState = new HashMap<>();
        rewardedFailCounts = new HashMap<>();
        rewardedLoadTimes = new HashMap<>();

        if (keyIds.length > 0) {
            initSdk(keyIds[0]);
        }

        for (int idx = 0, count = keyIds.length; idx < count; ++idx) {
            // Zero failures and a zero load time let the first thread pass request every unit.
            rewardedFailCounts.put(keyIds[idx], 0);
            rewardedLoadTimes.put(keyIds[idx], 0L);
            rewardedPlacements.put(keys[idx], keyIds[idx]);
        }

        MoPubRewardedVideos.setRewardedVideoListener(new MoPubRewardedVideoListener() {
            @Override
            public void onRewardedVideoLoadSuccess(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoLoadSuccess:" + adUnitId);
                // Resets the unit's backoff and rewrites every placement's cached ready flag on
                // the UI thread.
                rewardedFailCounts.put(adUnitId, 0);
                refreshRewardedReadyState();
            }

            @Override
            public void onRewardedVideoLoadFailure(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
                Log.e(logTag, "load rewardvideo failed:" + adUnitId + ":" + moPubErrorCode);
                // Only units from this init are counted; the count then picks the next wait from
                // rewardedBackoffMs.
                if (rewardedFailCounts.containsKey(adUnitId)) {
                    rewardedFailCounts.put(adUnitId, rewardedFailCounts.get(adUnitId) + 1);
                }
            }

            @Override
            public void onRewardedVideoStarted(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoStarted:" + adUnitId);

                // Start milestones are the same as in the list API listener. The click milestone
                // check here runs outside the 3-start block, which gives the same result since it
                // needs 6 starts.
                int count = AdPlugIn.addDayShowRVCount();

                if(count >= 3)
                {
                    boolean isSend = false;
                    int DaySendRVCount = AdPlugIn.getDaySendRVCount();

                    if(count < 6 && DaySendRVCount < 1)
                    {
                        isSend = true;
                        AdPlugIn.setDaySendRVCount(1);
                    }
                    else if(count >= 6 && DaySendRVCount < 2)
                    {
                        isSend = true;
                        AdPlugIn.setDaySendRVCount(2);
                    }

                    if(isSend)
                    {
                        String eventName = "_rew_impc_3";
                        if(count >= 6)
                        {
                            eventName = "_rew_impc_6";
                        }

                        if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                        {
                            AdPlugIn.tenjinEvent(eventName);
                        }
                        if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                        {
                            AdPlugIn.firebaseEvent("mt" + eventName);
                        }
                        if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                        {
                            AdPlugIn.TGAEvent("tga" + eventName, "");
                        }
                        if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                        {
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent(eventName);
                        }
                    }
                }

                int DayClickSendRVCount = AdPlugIn.getDayClickSendRVCount();
                int DayClickRVCount = AdPlugIn.getDayClickRVCount();
                if(count >= 6 && DayClickRVCount >= 1 && DayClickSendRVCount < 1)
                {
                    AdPlugIn.setDayClickSendRVCount(1);
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt" + "_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga" + "_rew_imc_61", "");
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_rew_imc_61");
                    }
                }


                // Playback has begun, so the overlay put up by showPlacementRewardedVideo comes
                // down here; hideLoadingView also zeroes loadingShownTime, which stops the timeout
                // checks.
                loadingTimeoutMs = 30000;
                hideLoadingView();

                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(true);
                }

                notifyAdShown();
                notifyAudioStart();
            }

            @Override
            public void onRewardedVideoPlaybackError(@NonNull String adUnitId, @NonNull MoPubErrorCode moPubErrorCode) {
                Log.e(logTag, "show rewardvideo failed:" + adUnitId + ":" + moPubErrorCode);

                // The overlay is removed on a playback error too, before the not-finished report.
                hideLoadingView();

                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                }

                notifyRewardNotFinished(adUnitId);
                notifyAudioFinish();
                notifyAdHidden();
            }

            @Override
            public void onRewardedVideoClicked(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoClicked:" + adUnitId);
                if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                {
                    // Unlike the list listener, the tenjinEvent name here is the bare
                    // "_reward_clicked".
                    AdPlugIn.tenjinEvent("_reward_clicked");
                }
                int count = AdPlugIn.addRewardVideoClickCount();
                if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                {
                    AdPlugIn.firebaseEvent("mt_reward_clicked");
                    AdPlugIn.firebaseSetUserProperty("mt_reward_clicked", String.valueOf(count));
                }
                if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                {
                    AdPlugIn.TGAEvent("tga_reward_clicked", "");
                    JSONObject mJsonObject = new JSONObject();
                    try {
                        mJsonObject.put("tga_reward_clicked", count);
                        AdPlugIn.setTGAUserProperties(mJsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                {
                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                    logger.logEvent("_reward_clicked");
                    Bundle bundle = new Bundle();
                    bundle.putInt( "_reward_clicked", count);
                    AppEventsLogger.updateUserProperties(bundle, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                        }
                    });
                }

                int DayClickSendRVCount = AdPlugIn.getDayClickSendRVCount();
                int DayClickRVCount = AdPlugIn.addDayClickRVCount();
                int DayShowRVCount = AdPlugIn.getDayShowRVCount();
                if(DayShowRVCount >= 6 && DayClickRVCount >= 1 && DayClickSendRVCount < 1)
                {
                    AdPlugIn.setDayClickSendRVCount(1);
                    if(AdPlugIn.isCanSendTenjinEvent() && AdPlugIn.isTenjinEventSentValidDay())
                    {
                        AdPlugIn.tenjinEvent("_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseFireBaseAnalytics() && AdPlugIn.isFirebaseEventSentValidDay())
                    {
                        AdPlugIn.firebaseEvent("mt" + "_rew_imc_61");
                    }
                    if(AdPlugIn.getIsUseTGAAnalytics() && AdPlugIn.isTGAEventSentValidDay())
                    {
                        AdPlugIn.TGAEvent("tga" + "_rew_imc_61", "");
                    }
                    if(AdPlugIn.getIsUseFacebook() && AdPlugIn.isFacebookEventSentValidDay())
                    {
                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                        logger.logEvent("_rew_imc_61");
                    }
                }
            }

            @Override
            public void onRewardedVideoClosed(@NonNull String adUnitId) {
                Log.d(logTag, "onRewardedVideoClosed:" + adUnitId);
                // Same interstitial play-status reset as the list listener, followed by a refresh
                // of both ready caches.
                if (!rewardedShowing && currentInterstitial != null) {
                    currentInterstitial.resetPlayStatus();
                }
                refreshInterstitialReadyState();
                refreshRewardedReadyState();

                rewardedShowing = false;
                if(AdPlugIn.getIsUseGameAnalytics())
                {
                    AdPlugIn.setIsGameAnalyticsSeesionNoEnd(false);
                }

                // Same finished or not-finished decision as the list listener, based on whether
                // the completion callback arrived first.
                if (!rewardedCompleted) {
                    notifyRewardNotFinished(adUnitId);
                } else {
                    notifyRewardFinished(adUnitId);
                }
                rewardedCompleted = false;

                notifyAudioFinish();
                notifyAdHidden();
            }

            @Override
            public void onRewardedVideoCompleted(@NonNull Set<String> adUnitIds, @NonNull MoPubReward moPubReward) {
                Log.d(logTag, "onRewardedVideoCompleted:" + moPubReward.isSuccessful() + ":" + moPubReward.getLabel() + ":" + moPubReward.getAmount());

                rewardedCompleted = true;
            }
        });

        // This thread stops once a later init replaces this placement map and starts its own.
        final Map<String, String> placements = rewardedPlacements;

        // timer to request reward video
        final Thread rewardedThread = new Thread() {
            // Every rewardedThreadDelay it requests each due unit and enforces the loading overlay
            // timeout. It keeps going until a later init replaces rewardedPlacements.
            public void run() {
                super.run();

                while (placements == rewardedPlacements) {
                    try {
                        // While offline or before SDK readiness nothing is requested, but the
                        // overlay check below still runs.
                        if (AdPlugIn.isNetworkConnected() != 0 && sdkReady) {
                            rewardedLoadingCount = 0;
                            for (Iterator<Map.Entry<String, String>> it = rewardedPlacements.entrySet().iterator(); it.hasNext();) {
                                Map.Entry<String, String> entry = it.next();
                                // Placements mapping to the same unit id can each pass this check
                                // within one pass, since the load time is written only when the
                                // posted runnable runs.
                                if (shouldLoadRewarded(entry.getValue())) {
                                    final String adUnitId = entry.getValue();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The time is recorded just before the request, so the
                                            // backoff measures from it.
                                            rewardedLoadTimes.put(adUnitId, System.currentTimeMillis());
                                            MoPubRewardedVideos.loadRewardedVideo(adUnitId);
                                        }
                                    });
                                    ++rewardedLoadingCount;
                                }
                            }
                        }

                        // Same overlay timeout rule as the interstitial thread, checked every 2 s
                        // here.
                        if (0 < loadingShownTime
                                && System.currentTimeMillis() - loadingShownTime > loadingTimeoutMs) {
                            hideLoadingView();
                        }

                        Thread.sleep(rewardedThreadDelay);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        rewardedThread.start();
    }

    /**
     * Same backoff rule as shouldLoadInterstitial, but keyed by ad unit id, and
     * MoPubRewardedVideoManager.isCanFetch can veto that unit first.
     */
    private Boolean shouldLoadRewarded(String adUnitId) {
        if (!MoPubRewardedVideoManager.isCanFetch(adUnitId)) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        if (!rewardedLoadTimes.containsKey(adUnitId) || !rewardedFailCounts.containsKey(adUnitId)) {
            return false;
        }

        Integer failedTimes = rewardedFailCounts.get(adUnitId);
        // E.g. 5 failures clamp to the last entry, so the unit is retried at most every 60 000 ms.
        if (failedTimes >= rewardedBackoffMs.size()) {
            failedTimes = Math.max(0, rewardedBackoffMs.size() - 1);
        }
        final Integer nextTry = rewardedBackoffMs.get(failedTimes);
        // E.g. one failure with a request at 20 000 ms allows the next request from 25 000 ms.
        if (currentTime - rewardedLoadTimes.get(adUnitId) >= nextTry) {
            return true;
        }

        return false;
    }

    /**
     * Same 0, 5 000, 15 000, 30 000 and 60 000 ms steps as the interstitial table.
     */
    private final ArrayList<Integer> rewardedBackoffMs = new ArrayList<Integer>() {{add(0); add((int)retryDelayMs); add((int)(retryDelayMs * 3)); add((int)(retryDelayMs * 6)); add((int)(retryDelayMs * 12));}};

    /**
     * Views already added to an earlier activity stay there, so call this before any init for new
     * views and ads to bind to the right activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * True once any banner has reported a load since the last initBannerViews.
     */
    public boolean hasLoadedBanner() {
        return loadedBanners != null && loadedBanners.size() > 0;
    }

    /**
     * Requests every banner at once, but only when none has loaded yet and the last request is at
     * least bannerRefreshMs old or was cleared by a failure. After a success it does nothing until
     * initBannerViews runs again.
     */
    public void loadBanners() {
        if (banners != null) {
            if (lastBannerLoadTime == 0 || (System.currentTimeMillis() - lastBannerLoadTime) >= bannerRefreshMs) {
                if (!hasLoadedBanner()) {
                    // Stamped before loadAd, so a second call within the window does nothing even
                    // while the requests are pending.
                    lastBannerLoadTime = System.currentTimeMillis();

                    for (MoPubView moPubView : banners) {
                        // Must run on the UI thread; the banner thread posts its call there.
                        moPubView.loadAd();
                    }
                }
            }
        }
    }

    /**
     * Posted to the UI thread; sets every banner VISIBLE whether or not it has loaded.
     */
    public void showBanners() {// 显示横幅
        Log.d(logTag, "showBanner");
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (banners != null) {
                        for (MoPubView moPubView : banners) {
                            moPubView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * GONE makes the banners take no layout space. The list is checked again inside the runnable
     * because it may have changed since posting.
     */
    public void hideBanners() {
        if (banners != null && banners.size() > 0) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (banners != null) {
                            for (MoPubView moPubView : banners) {
                                moPubView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Pads get 90 dp and other devices 50 dp, converted to pixels by DensityUtil.dpToPx for this
     * activity.
     */
    public int getDefaultBannerHeight() { // 获取默认横幅高
        if (AdPlugIn.isPad(activity)) {
            return DensityUtil.dpToPx(activity, 90.0F);
        } else {
            return DensityUtil.dpToPx(activity, 50.0F);
        }
    }

    /**
     * Prefers the first loaded banner's reported ad height, then the first created banner's, and
     * falls back to 50 dp. Unlike getDefaultBannerHeight, the fallback is 50 dp on pads too.
     */
    public int getBannerHeight() { // 获取当前横幅高
        // Before any initBannerViews the list is null and the 50 dp fallback is returned.
        if (loadedBanners == null) {
            return DensityUtil.dpToPx(activity, 50.0F);
        }
        if (loadedBanners.size() > 0) {
            // A reported height of 0 or less gives the fallback; a positive height such as 50 is
            // converted as that many dp.
            if (loadedBanners.get(0).getAdHeight() > 0) {
                return DensityUtil.dpToPx(activity, loadedBanners.get(0).getAdHeight());
            } else {
                return DensityUtil.dpToPx(activity, 50.0F);
            }
        } else if (banners == null) {
            return DensityUtil.dpToPx(activity, 50.0F);
        } else if (banners.size() > 0) {
            if (banners.get(0).getAdHeight() > 0) {
                return DensityUtil.dpToPx(activity, banners.get(0).getAdHeight());
            } else {
                return DensityUtil.dpToPx(activity, 50.0F);
            }
        }

        return DensityUtil.dpToPx(activity, 50.0F);
    }

    /**
     * Removes each banner view from its container and destroys it on the UI thread. The list is
     * then emptied and the load throttle reset, while loadedBanners is left as it was.
     */
    public void destroyBanners() {
        if (banners != null && banners.size() > 0) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (MoPubView moPubView : banners) {
                            ((ViewGroup) moPubView.getParent()).removeView(moPubView);
                            moPubView.destroy();
                        }
                        lastBannerLoadTime = 0;
                        banners.clear();
                    }
                });
            }
        }
    }

    /**
     * Uses the configured interval as the show gap. The (int) cast binds to the long before the
     * division, e.g. 60 000 ms becomes 60 seconds.
     */
    public void showDefaultInterstitial() {
        showInterstitial((int) interstitialIntervalMs / 1000);
    }

    /**
     * Refuses to show unless a queued interstitial is ready and at least seconds have passed since
     * the last show or close. The show time is stamped before posting, so a second call right
     * after is refused by that gap.
     */
    public void showInterstitial(final int seconds) {
        if (!isInterstitialReadyWithin(seconds)) {
            Log.e(logTag, "interstitial not fetched, cannot show");
            return;
        }

        Log.d(logTag, "showBigAd");
        lastInterstitialShowTime = System.currentTimeMillis();

        AdPlugInCore.handle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing the flag keeps this interstitial's dismissal from being reported as
                    // the end of a rewarded show.
                    rewardedShowing = false;
                    // Remembered so a later rewarded close can reset this interstitial's play
                    // status.
                    currentInterstitial = loadedInterstitials.get(0);
                    loadedInterstitials.get(0).show();
                    // Clears the load throttle so the next loadInterstitials call can refill the
                    // queue at once; the head is removed only after show was called.
                    lastInterstitialLoadTime = 0;
                    loadedInterstitials.remove(0);
                } catch (Exception exception) {
                    // If the queue was emptied between the readiness check and this runnable,
                    // get(0) throws and the exception is only printed.
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Keyed show using the configured interval as its gap.
     */
    public void showPlacementInterstitial(String key) {
        showPlacementInterstitialWithTimeout(key, (int) interstitialIntervalMs / 1000);
    }

    /**
     * Passes when the placement's cached flag is set or the AdMob fallback is loaded, and the show
     * gap has elapsed. The posted runnable shows the MoPub interstitial if it is ready now, else
     * the AdMob one if it exists, else nothing. The show time is advanced even in that last case.
     */
    public void showPlacementInterstitialWithTimeout(final String key, final int seconds) {
        if (!isPlacementInterstitialReadyWithin(key, seconds)) {
            Log.e(logTag, "interstitial not fetched, cannot show");
            return;
        }

        Log.d(logTag, "showBigAd");
        lastInterstitialShowTime = System.currentTimeMillis();

        AdPlugInCore.handle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The placement is looked up again at show time, so a key missing from the
                    // current map shows nothing.
                    MoPubInterstitial interstitial = interstitialsByPlacement.get(key);
                    if (interstitial != null) {
                        if (interstitial.isReady()) {
                            // The overlay goes up before show with its 3 s timeout, which
                            // onInterstitialShown raises to 30 s.
                            showLoadingView();

                            // Remembered for the rewarded close callback, which may reset its play
                            // status.
                            currentInterstitial = interstitial;
                            rewardedShowing = false;
                            interstitial.show();

                            if (interstitialReadyState != null) {
                                // Marked not ready straight away, so a check before the next
                                // refresh does not offer the same ad again.
                                interstitialReadyState.put(key, 0);
                            }
                        } else if (admobInterstitial != null) {
                            showLoadingView();

                            rewardedShowing = false;
                            admobInterstitial.show();
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    public void showDefaultInterstitialPlaceholder() {
    }

    /**
     * Maps each placement key to 1 when ready or 0 when not, rewritten by UI-thread runnables and
     * on show. Readers get the value from the last refresh, not the live state.
     */
    private Map<String, Integer> interstitialReadyState;
    public Boolean isInterstitialReady() {
        return isInterstitialReadyWithin((int) interstitialIntervalMs / 1000);
    }

    /**
     * Returns false for a missing or empty queue, or inside the show gap (e.g. interval 60 s and
     * last show 45 s ago). Otherwise it prunes stale entries from the head and returns true at the
     * first ready one.
     */
    public Boolean isInterstitialReadyWithin(int seconds) {
        if (loadedInterstitials == null) {
            return false;
        }

        if (!(loadedInterstitials.size() > 0)) {
            return false;
        }

        if (lastInterstitialShowTime != 0 && (System.currentTimeMillis() - lastInterstitialShowTime) < seconds * 1000) {
            return false;
        }

        // drops interstitials that are no longer ready until one is found
        for (int idx = 0; idx < loadedInterstitials.size(); ) {
            // idx stays at 0: the head is either ready, which ends the loop, or removed, so the
            // loop walks down the queue until it finds a ready ad or empties it.
            if (loadedInterstitials.get(idx).isReady()) {
                return true;
            } else {
                // Removing a stale entry clears the load throttle, so loadInterstitials requests
                // again without waiting.
                lastInterstitialLoadTime = 0;
                loadedInterstitials.remove(idx);
            }
        }

        return false;
    }

    public Boolean isPlacementInterstitialReady(String key) {
        return isPlacementInterstitialReadyWithin(key, (int) interstitialIntervalMs / 1000);
    }

    /**
     * Returns the cached flag and then posts a refresh, so the answer reflects the state at the
     * previous refresh. The AdMob fallback counts only when the cache says not ready. Unknown
     * placements and the show gap return false before either source is consulted.
     */
    public Boolean isPlacementInterstitialReadyWithin(final String key, int seconds) {
        if (interstitialsByPlacement == null || interstitialReadyState == null) {
            return false;
        }
        if (interstitialsByPlacement.get(key) == null) {
            return false;
        }

        if (lastInterstitialShowTime != 0
                && (System.currentTimeMillis() - lastInterstitialShowTime) < seconds * 1000) {
            return false;
        }

        Boolean ret = false;
        if (interstitialReadyState.containsKey(key)) {
            // A key with no cached entry yet, as right after init, reads as not ready.
            ret = interstitialReadyState.get(key) != 0;
        }

        // The live isReady answer is taken on the UI thread and stored for the next call.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPubInterstitial interstitial = interstitialsByPlacement.get(key);
                if (interstitial != null) {
                    if (interstitial.isReady()) {
                        interstitialReadyState.put(key, 1);
                    } else {
                        interstitialReadyState.put(key, 0);
                    }
                }
            }
        });

        if (!ret && admobInterstitial != null) {
            ret = admobInterstitial.isLoaded();
        }

        return ret;
    }
    /**
     * Posts a UI-thread pass that rewrites every placement's cached flag from isReady; returns
     * early when the keyed API was never initialized.
     */
    private void refreshInterstitialReadyState() {
        if (interstitialsByPlacement == null || interstitialReadyState == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, MoPubInterstitial> entry : interstitialsByPlacement.entrySet()) {
                    if (entry.getValue().isReady()) {
                        interstitialReadyState.put(entry.getKey(), 1);
                    } else {
                        interstitialReadyState.put(entry.getKey(), 0);
                    }
                }
            }
        });
    }

    /**
     * Drops stale entries from the head of the queue. Then, if the throttle allows and nothing
     * ready is left, it requests every list interstitial on the UI thread. E.g. with a request 30
     * s ago and none ready nothing happens; from 60 s on all are requested again.
     */
    public void loadInterstitials() {
        if (loadedInterstitials == null) {
            return;
        }
        if (interstitials == null) {
            return;
        }

        Boolean hasLoaded = loadedInterstitials.size() > 0;
        Boolean isReady = false;
        if (hasLoaded) {
            for (int idx = 0; idx < loadedInterstitials.size(); ) {
                if (loadedInterstitials.get(idx).isReady()) {
                    isReady = true;
                    break;
                } else {
                    lastInterstitialLoadTime = 0;
                    loadedInterstitials.remove(idx);
                }
            }
        }

        if (lastInterstitialLoadTime == 0 || System.currentTimeMillis() - lastInterstitialLoadTime >= interstitialRetryMs) {
            // A ready queued ad means no new requests, even though the throttle window has passed.
            if (hasLoaded && isReady) {
            } else {
                // Stamped before posting, so calls during the next interstitialRetryMs do nothing
                // unless a failure clears it.
                lastInterstitialLoadTime = System.currentTimeMillis();
                for (final MoPubInterstitial interstitial : interstitials) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            interstitial.load();
                        }
                    });
                }
            }
        }
    }

    /**
     * Same throttle as loadInterstitials. If no queued id is playable and the last request is
     * cleared or at least rewardedRetryMs old, every id is requested on the UI thread.
     */
    public void loadRewardedVideos() {
        if (rewardedIds == null) {
            return;
        }

        if (lastRewardedLoadTime == 0 || System.currentTimeMillis() - lastRewardedLoadTime >= rewardedRetryMs) {
            if (isRewardedReady()) {
            } else {
                lastRewardedLoadTime = System.currentTimeMillis();
                for (final String keyId : rewardedIds) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MoPubRewardedVideos.loadRewardedVideo(keyId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Walks the queue from its head, removing ids the SDK no longer reports as having a video, and
     * answers true at the first one that does.
     */
    public Boolean isRewardedReady() {
        if (loadedRewardedIds == null) {
            return false;
        }

        if (loadedRewardedIds.size() > 0) {
            for (int idx = 0; idx < loadedRewardedIds.size(); ) {
                if (MoPubRewardedVideos.hasRewardedVideo(loadedRewardedIds.get(idx))) {
                    return true;
                } else {
                    // Each removal clears the rewarded throttle, so the next loadRewardedVideos
                    // call requests again.
                    lastRewardedLoadTime = 0;
                    loadedRewardedIds.remove(idx);
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Ad unit ids of the list API, requested together by loadRewardedVideos.
     */
    private ArrayList<String> rewardedIds;
    /**
     * Queue of loaded ids; showRewardedVideo plays and removes the head.
     */
    private ArrayList<String> loadedRewardedIds;
    /**
     * Maps each placement key to its ad unit id for the keyed API; its identity is the stop signal
     * of the rewarded thread.
     */
    private Map<String, String> rewardedPlacements;
    /**
     * Maps each placement key to 1 or 0, cached the same way as interstitialReadyState.
     */
    private Map<String, Integer> rewardedReadyState;
    /**
     * Consecutive load failures per ad unit id, used as the index into rewardedBackoffMs.
     */
    private Map<String, Integer> rewardedFailCounts;
    /**
     * When the rewarded thread last requested each ad unit.
     */
    private Map<String, Long> rewardedLoadTimes;
    /**
     * Interstitial last shown through the list or keyed API, whose play status the rewarded close
     * callbacks may reset.
     */
    private MoPubInterstitial currentInterstitial;
    /**
     * True from a rewarded show request until a rewarded close or an interstitial dismissal clears
     * it; interstitial shows set it to false.
     */
    private boolean rewardedShowing = false;
    /**
     * Pause between passes of the rewarded thread.
     */
    final long rewardedThreadDelay = 2000;

    /**
     * Returns the cached flag and posts a refresh from hasRewardedVideo. Unlike the interstitial
     * check, there is no show gap and no fallback source. A placement with no ad unit is only
     * logged inside the runnable.
     */
    public Boolean isPlacementRewardedReady(String key) {
        if (rewardedPlacements == null || rewardedReadyState == null) {
            return false;
        }

        Boolean ret = false;
        if (rewardedReadyState.containsKey(key)) {
            ret = rewardedReadyState.get(key) != 0;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String keyId = rewardedPlacements.get(key);
                if (keyId == null || keyId.isEmpty()) {
                    Log.e(logTag, "wrong placement " + key);
                    return;
                }

                if (MoPubRewardedVideos.hasRewardedVideo(keyId)) {
                    rewardedReadyState.put(key, 1);
                } else {
                    rewardedReadyState.put(key, 0);
                }
            }
        });

        return ret;
    }

    /**
     * Rewrites every placement's cached rewarded flag on the UI thread; does nothing before
     * initRewardedVideosWithKeys.
     */
    private void refreshRewardedReadyState() {
        if (rewardedPlacements == null || rewardedReadyState == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, String> entry : rewardedPlacements.entrySet()) {
                    if (MoPubRewardedVideos.hasRewardedVideo(entry.getValue())) {
                        rewardedReadyState.put(entry.getKey(), 1);
                    } else {
                        rewardedReadyState.put(entry.getKey(), 0);
                    }
                }
            }
        });
    }

    /**
     * Shows the oldest queued rewarded id after isRewardedReady has pruned the queue. The show
     * runs on AdPlugInCore.handle and sets rewardedShowing, which the close handlers read.
     */
    public void showRewardedVideo() {
        if (!isRewardedReady()) {
            Log.e(logTag, "reward video not fetched, cannot show");
            return;
        }

        Log.d(logTag, "showIncentivizedVideo");
        AdPlugInCore.handle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    rewardedShowing = true;
                    MoPubRewardedVideos.showRewardedVideo(loadedRewardedIds.get(0));

                    // Clears the throttle and removes the shown id, so the next loadRewardedVideos
                    // call can refill the queue at once.
                    lastRewardedLoadTime = 0;
                    loadedRewardedIds.remove(0);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * Keyed rewarded show, gated by the cached flag. On AdPlugInCore.handle it resolves the unit
     * id, puts up the loading overlay and shows the video; onRewardedVideoStarted takes the
     * overlay down again.
     */
    public void showPlacementRewardedVideo(final String key) {
        if (!isPlacementRewardedReady(key)) {
            Log.e(logTag, "reward video not fetched, cannot show");
            return;
        }

        Log.d(logTag, "showIncentivizedVideo");
        AdPlugInCore.handle.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String keyId = rewardedPlacements.get(key);
                    if (keyId == null || keyId.isEmpty()) {
                        Log.e(logTag, "wrong placement " + key);
                        return;
                    }

                    rewardedShowing = true;
                    showLoadingView();
                    MoPubRewardedVideos.showRewardedVideo(keyId);

                    if (rewardedReadyState != null) {
                        // Marked not ready at once, so the same placement is not offered twice
                        // before the next refresh.
                        rewardedReadyState.put(key, 0);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    public void onPause() {
    }

    public Boolean isNativeAvailable() {
        return false;
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Same backoff steps as the other tables, indexed by nativeFailCount.
     */
    private final ArrayList<Integer> nativeBackoffMs = new ArrayList<Integer>() {{add(0); add((int)retryDelayMs); add((int)(retryDelayMs * 3)); add((int)(retryDelayMs * 6)); add((int)(retryDelayMs * 12));}};
    private long nativeRefreshMs = 60000; // interval is 60 sec
    /**
     * The four renderers are registered with the loader so it can render native ads from each
     * network into the bundled layouts.
     */
    private MoPubStaticNativeAdRenderer staticNativeRenderer;
    private MoPubVideoNativeAdRenderer videoNativeRenderer;
    private GooglePlayServicesAdRenderer googlePlayNativeRenderer;
    private FacebookAdRenderer facebookNativeRenderer;
    /**
     * White box centred in nativeHost, sized and scaled in initNativeAds; each successful load
     * replaces its content.
     */
    private RelativeLayout nativeContainer;
    /**
     * Non-null once initNativeAds has run, which blocks a second init.
     */
    private MoPubNative nativeAdLoader;
    private RequestParameters nativeRequestParams;
    /**
     * Full-screen layer holding nativeContainer; showing and hiding the native ad only toggles its
     * visibility.
     */
    private View nativeHost;
    private Boolean nativeLoaded = false; // this is to indicate if an ad is
    // successfully loaded
    private Boolean nativeVisible = false; // this is to indicate if an ad is
    // visible or not - control only

    public void initNativeAds(final String keyId, int width, int height, float contentScale) {
        // The native ad is set up once per instance; a second call logs and returns without
        // touching the existing views or thread.
        if (nativeAdLoader != null) {
            Log.e(logTag, "already initNativeAds, cannot repeat init!");
            return;
        }

        // Starts the SDK with this key only if no other init did so first.
        initSdk(keyId);

        // The sizes are pixels compared against the display size; request marks that at least one
        // axis overflows it.
        boolean request = false;
        float scaleX = contentScale;
        float scaleY = contentScale;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // shrink the container to fit the screen along the axis that overflows most
        if (size.x < width) {
            request = true;
            scaleX = width * contentScale / size.x;
        }
        if (size.y < height) {
            request = true;
            scaleY = height * contentScale / size.y;
        }
        // The larger scale wins; with no overflow, both equal contentScale.
        float scale = Math.max(scaleX, scaleY);

        // E.g. a 1080x1920 display with width 1200, height 600 and contentScale 1 gives scaleX ≈
        // 1.11 and scaleY 1. Width becomes 1080 and height 600 / 1.11 ≈ 540, and the box is then
        // scaled by 1.11.
        if (request) {
            if (scaleX > scaleY) {
                width = size.x;
                height = (int) (height * contentScale / scale);
            } else {
                height = size.y;
                width = (int) (width * contentScale / scale);
            }
        }

        // The host fills the content area so the box can be centred in it.
        RelativeLayout tmpHost = new RelativeLayout(activity.getApplicationContext());
        RelativeLayout.LayoutParams hostParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(tmpHost, hostParams);

        nativeContainer = new RelativeLayout(activity.getApplicationContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(width, height);
        containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        nativeContainer.setBackgroundColor(Color.WHITE);
        tmpHost.addView(nativeContainer, containerParams);
        // Scaling happens around the view's centre, its default pivot. E.g. 800x600 with
        // contentScale 1.5 and no overflow is laid out at 800x600 and drawn 1.5 times larger.
        nativeContainer.setScaleX(scale);
        nativeContainer.setScaleY(scale);

        nativeHost = tmpHost;
        // Hidden until showNativeAd, which also requires a loaded ad.
        nativeHost.setVisibility(View.GONE);

        // On load, the ad becomes the box's only child and requests stop until
        // checkNativeFreshness reopens them. On failure, requests reopen and the failure count
        // raises the backoff.
        nativeAdLoader = new MoPubNative(activity, keyId, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                Log.d(logTag, "onNativeLoad!");
                // nativeRequestAllowed is cleared here as well as before each request, so a loaded
                // ad is kept until checkNativeFreshness retires it.
                nativeLoaded = true;
                nativeRequestAllowed = false;
                nativeFailCount = 0;
                nativeLoadTime = System.currentTimeMillis();
                nativeContainer.removeAllViews();
                ViewBinder binder = new ViewBinder.Builder(0).build();
                AdapterHelper helper = new AdapterHelper(activity, 0, 3);
                View adView = helper.getAdView(null, (ViewGroup) activity.findViewById(android.R.id.content), nativeAd, binder);
                nativeContainer.addView(adView);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.d(logTag, "onNativeFail!" + errorCode.toString());
                nativeLoaded = false;
                // A failure allows the next request, and the raised count picks the next wait from
                // nativeBackoffMs.
                nativeRequestAllowed = true;
                ++nativeFailCount;
            }
        });

        staticNativeRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).mainImageId(R.id.native_main_image).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());
        videoNativeRenderer = new MoPubVideoNativeAdRenderer(new MediaViewBinder.Builder(R.layout.video_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).mediaLayoutId(R.id.native_media_layout).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());
        googlePlayNativeRenderer = new GooglePlayServicesAdRenderer(new MediaViewBinder.Builder(R.layout.native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).mediaLayoutId(R.id.native_media_layout).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        FacebookAdRenderer.FacebookViewBinder facebookBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).mediaViewId(R.id.native_media_layout).adIconViewId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image).build();
        facebookNativeRenderer = new FacebookAdRenderer(facebookBinder);

        // Register the renderers with the ad loader
        nativeAdLoader.registerAdRenderer(staticNativeRenderer);
        nativeAdLoader.registerAdRenderer(videoNativeRenderer);
        nativeAdLoader.registerAdRenderer(googlePlayNativeRenderer);
        nativeAdLoader.registerAdRenderer(facebookNativeRenderer);

        // Assets asked of the network with every request.
        EnumSet<RequestParameters.NativeAdAsset> assets = EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT, RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);
        nativeRequestParams = new RequestParameters.Builder().desiredAssets(assets).build();

        // Has no stop condition; every loopSleepMs it checks whether a request is allowed and due.
        final Thread nativeThread = new Thread() {
            public void run() {
                super.run();

                while (true) {
                    try {
                        if (AdPlugIn.isNetworkConnected() != 0 && sdkReady) {
                            if (shouldRequestNative() && nativeAdLoader != null) {
                                // Cleared before the request so later passes do not repeat it
                                // while it is pending; the load and fail callbacks decide when the
                                // next one is allowed.
                                nativeRequestAllowed = false;
                                nativeRequestTime = System.currentTimeMillis();
                                nativeAdLoader.makeRequest(nativeRequestParams);
                            }
                        }
                        Thread.sleep(loopSleepMs);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        };
        nativeThread.start();
    }

    /**
     * Allowed only when no request is pending and no loaded ad is being kept. Even then, the
     * backoff for the current failure count must have passed since the last request.
     */
    private Boolean shouldRequestNative() {
        if (!nativeRequestAllowed) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        int failedTimes = nativeFailCount;
        if (failedTimes >= nativeBackoffMs.size()) {
            failedTimes = Math.max(0, nativeBackoffMs.size() - 1);
        }
        final Integer nextTry = nativeBackoffMs.get(failedTimes);
        // E.g. two failures and a request at 50 000 ms: at 60 000 ms the 10 000 ms gap is under 15
        // 000, so there is no request yet.
        if (currentTime - nativeRequestTime >= nextTry) {
            return true;
        }

        return false;
    }

    public Boolean isNativeLoaded() {
        return nativeLoaded;
    }

    /**
     * Shows the host only when an ad has loaded, and marks it visible so checkNativeFreshness can
     * retire it later.
     */
    public void showNativeAd() {
        if (isNativeLoaded() && nativeHost != null) {
            nativeHost.setVisibility(View.VISIBLE);
            nativeVisible = true;
        }
    }

    /**
     * Hides the host without clearing nativeVisible, so a shown ad that was later hidden is still
     * retired by the next expired freshness check.
     */
    public void hideNativeAd() {
        if (nativeHost != null) {
            nativeHost.setVisibility(View.GONE);
        }
    }

    /**
     * E.g. the default 60 000 ms is passed on as 60 seconds.
     */
    public void refreshNativeAd() {
        checkNativeFreshness((int) nativeRefreshMs / 1000);
    }

    /**
     * Time of the last successful native load; 0 means never.
     */
    private long nativeLoadTime = 0;
    /**
     * Time of the last native request, the base for the backoff wait.
     */
    private long nativeRequestTime = 0;
    /**
     * Consecutive native failures, reset to 0 by a load.
     */
    private int nativeFailCount = 0;
    /**
     * True while a new request may be made: at start, after a failure and after a shown ad
     * expires.
     */
    private Boolean nativeRequestAllowed = true;

    /**
     * Hides the native ad in both branches. Only an expired ad that has been shown is also marked
     * unloaded, which opens the next request. E.g. with seconds 60, a shown ad loaded 70 s ago is
     * retired, while one loaded 30 s ago, or one never shown, stays loaded.
     */
    public void checkNativeFreshness(int seconds) {
        if (nativeHost != null) {
            if (nativeLoadTime == 0
                    || (System.currentTimeMillis() - nativeLoadTime) >= seconds * 1000) {
                nativeHost.setVisibility(View.GONE);

                if (nativeVisible) {
                    nativeVisible = false;
                    nativeLoaded = false;
                    nativeRequestAllowed = true;
                }
            } else {
                hideNativeAd();
            }
        }
    }

    private int interstitialLoadingCount = 0;

    private int rewardedLoadingCount = 0;
    /**
     * Pause between passes of the interstitial and native threads.
     */
    final long loopSleepMs = 5000;

    /**
     * Full-screen overlay built on the first showLoadingView and reused afterwards.
     */
    private RelativeLayout loadingLayout;
    /**
     * Text for the overlay, read when the overlay is built; later changes go through
     * setLoadingText.
     */
    private String loadingText;
    private TextView loadingTextView;
    /**
     * Does nothing unless AdPlugIn enables the loading view. It builds the overlay on first use,
     * then restarts its 3 s timeout and shows it. The polling threads and the close handler thread
     * take it down.
     */
    private void showLoadingView() {
        if (!AdPlugIn.getIsUseLoadingView()) {
            return;
        }

        if (loadingLayout == null) {
            WfLoadingView loadingView = new WfLoadingView(activity);

            loadingLayout = new RelativeLayout(activity.getApplicationContext());
            RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            containerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            viewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            viewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            loadingLayout.addView(loadingView, viewParams);
            loadingLayout.setVisibility(View.GONE);
            // Being clickable, the overlay takes the touches aimed at views beneath it while
            // shown.
            loadingLayout.setClickable(true);
            loadingLayout.setBackgroundColor(Color.BLACK);
            // Black at 90% opacity, so the content behind stays faintly visible.
            loadingLayout.setAlpha(0.9f);

            //text
            loadingTextView = new TextView(activity);
            // Text given through setLoadingText before the first show is used; otherwise the
            // overlay says "loading".
            if (loadingText != null && !loadingText.isEmpty()) {
                loadingTextView.setText(loadingText);
            } else {
                loadingTextView.setText("loading");
            }
            loadingTextView.setTextColor(Color.WHITE);
            loadingTextView.setTextSize(20);

            {
                RelativeLayout.LayoutParams invisibleAnimatorBgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                invisibleAnimatorBgLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                invisibleAnimatorBgLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

                // used to get text position
                RelativeLayout invisibleAnimatorBg = new RelativeLayout(activity.getApplicationContext());
                // An empty centred layout whose id the text uses as its BELOW anchor, placing the
                // text 50 px under the centre.
                invisibleAnimatorBg.setId(R.id.loadingid);
                invisibleAnimatorBg.setBackgroundColor(Color.RED);
                loadingLayout.addView(invisibleAnimatorBg, invisibleAnimatorBgLayoutParams);

                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                textParams.addRule(RelativeLayout.BELOW, invisibleAnimatorBg.getId());
                textParams.topMargin = 50;
                loadingLayout.addView(loadingTextView, textParams);
            }

            // Added over the existing content, like the banner containers.
            activity.addContentView(loadingLayout, containerParams);
        }

        // Every show restarts the 3 s timeout, even if a shown ad had raised it to 30 s before.
        loadingTimeoutMs = 3000;
        loadingShownTime = System.currentTimeMillis();
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the text for an overlay not yet built and, if the overlay exists, updates it on the
     * UI thread.
     */
    public void setLoadingText(final String text) {
        loadingText = text;

        if (loadingTextView == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingTextView != null) {
                    loadingTextView.setText(text);
                }
            }
        });
    }

    /**
     * Zeroes loadingShownTime at once so the timeout checks stop, then hides the overlay on the UI
     * thread; before the overlay exists, only the time is cleared.
     */
    private void hideLoadingView() {
        loadingShownTime = 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 3 000 ms after showLoadingView, and 30 000 ms once an ad has been shown or opened.
     */
    long loadingTimeoutMs = 3000;
    /**
     * When the overlay was last shown; 0 while hidden, which turns off the timeout checks.
     */
    private long loadingShownTime = 0;

    /**
     * Delay after an interstitial close before the overlay is hidden.
     */
    final long closeDelayMs = 500;
    /**
     * Close time, read and cleared by the interstitial handler thread.
     */
    private long lastInterstitialClosedTime = 0;
    /**
     * Poll period of the interstitial handler thread.
     */
    final long pollIntervalMs = 100;

    /**
     * Call this before initInterstitialsWithKeys to have the fallback built there; otherwise the
     * interstitial thread builds it once the id is set.
     */
    public void setAdmobInterstitialId(String id) {
        admobInterstitialId = id;
    }

    /**
     * MoPub's personal information manager, fetched in initSdk and null before that.
     */
    PersonalInfoManager consentManager;

    /**
     * A standalone AdMob interstitial, separate from the keyed fallback. It initializes MobileAds
     * with the app id, builds the ad and loads it at once. After it closes, the field is null and
     * nothing reloads it until this method runs again.
     */
    public void initAdmobInterstitial(String appId, String adUnitId) {
        MobileAds.initialize(activity, appId);

        mobileAdsInterstitial = new InterstitialAd(activity);
        mobileAdsInterstitial.setAdUnitId(adUnitId);
        mobileAdsInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.d(logTag, "admob interstitial ad loaded");
                notifyAdFetchSucceeded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(logTag, "admob interstitial ad load failed");
                notifyAdFetchFailed();
            }

            @Override
            public void onAdOpened() {
                Log.d(logTag, "admob interstitial ad opened");
                // Unlike the keyed fallback, opening this ad does not extend the loading overlay
                // timeout.
                notifyAdShown();
            }

            @Override
            public void onAdLeftApplication() {
                Log.d(logTag, "admob interstitial ad leftapp");
            }

            @Override
            public void onAdClosed() {
                Log.d(logTag, "admob interstitial ad closed");
                // Restarts the shared show gap used by the MoPub readiness checks.
                lastInterstitialShowTime = System.currentTimeMillis();
                mobileAdsInterstitial = null;
                notifyAdHidden();
            }
        });
        mobileAdsInterstitial.loadAd(new AdRequest.Builder().build());
    }

    private InterstitialAd mobileAdsInterstitial = null;

    /**
     * Returns 1 when the standalone ad exists and has loaded, else 0; it stays 0 after a close.
     */
    public int getMobileAdsReadyState() {
        return (mobileAdsInterstitial != null && mobileAdsInterstitial.isLoaded()) ? 1 : 0;
    }

    /**
     * Clears the rewarded flag before showing, as the MoPub show paths do; does nothing when no ad
     * exists.
     */
    public void showMobileAdsInterstitial() {
        if (mobileAdsInterstitial != null) {
            rewardedShowing = false;
            mobileAdsInterstitial.show();
        }
    }

    /**
     * Routes the event by AdPlugIn.call_type. CALLTYPE_CALLBYCOCOS2DX calls the native bridge; the
     * Unity type calls the registered callback interface, or logs when it is null; any other value
     * only logs. The other notify helpers follow the same shape.
     */
    private void notifyAudioStart() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeStartAudio();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onStartAudioListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent after every rewarded end, finished or not, and when a flagged rewarded show ends
     * through an interstitial dismissal.
     */
    private void notifyAudioFinish() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeFinishAudio();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onFinishAudioListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent once an interstitial, AdMob ad or rewarded video is on screen.
     */
    private void notifyAdShown() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeShowAd();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onShowAdListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent on every close or rewarded playback error, after any reward result.
     */
    private void notifyAdHidden() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeHideAd();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onHideAdListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent for interstitial clicks only; banner and rewarded clicks update analytics without
     * notifying the engine.
     */
    private void notifyAdClicked() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeClickAd();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onClickAdListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent for interstitial load failures from MoPub or AdMob; banner and rewarded load failures
     * do not reach the engine.
     */
    private void notifyAdFetchFailed() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeFetchFailedAd();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onFetchFailedAdListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Sent for interstitial loads from MoPub or AdMob; banner and rewarded loads are not reported.
     */
    private void notifyAdFetchSucceeded() {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeFetchSuccessdAd();
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onFetchSuccessAdListener();
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Carries the ad unit id of the rewarded video, or an empty string when the end came through
     * an interstitial dismissal.
     */
    private void notifyRewardFinished(String keyId) {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeFinishReward(keyId);
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onFinishRewardListener(keyId);
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

    /**
     * Carries the ad unit id whose play closed without completion or failed to play.
     */
    private void notifyRewardNotFinished(String keyId) {
        if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX) {
            AdPlugIn.nativeNotFinishReward(keyId);
        } else if (AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (AdPlugIn.callbackinterfaceforunity != null) {
                AdPlugIn.callbackinterfaceforunity.onNotFinishRewardListener(keyId);
            } else {
                Log.e("AdvertiseClass unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        } else {
            Log.e("AdvertiseClass", "NO CALL TYPE");
        }
    }

}
