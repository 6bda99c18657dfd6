/*
 * Keeps the plug-in's global state in static fields: the host activity and engine type, the Unity
 * listener and its subscriptions, one switch per integration, and counters saved in
 * SharedPreferences. setMainActivity must run before anything that reads preferences or the
 * network, because those helpers dereference the stored activity. Lifetime counters live in one
 * preferences file. Daily counters live in a second file that is cleared whenever the local date
 * changes. Event helpers forward to the analytics libraries, and isValidDay limits sending by the
 * days since first launch against a remote-config value.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tenjin.android.TenjinSDK;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The plug-in's static facade. The host activity configures it, the game's scripts call it, and it
 * holds the flags, counters and analytics sinks that AdvertiseManager and IapManager use.
 */
public class AdPlugIn {

    /**
     * Null until setMainActivity; onBackPressed forwards only when it is the Unity type.
     */
    public static CallType call_type = null;
    /**
     * Set by setUnityListener; while it is null, onBackPressed logs an error instead of
     * forwarding.
     */
    public static CallBackInterfaceForUnity callbackinterfaceforunity = null;
    // Subscriptions by SubscribeType value; null until the game registers the first one.
    public static HashMap<Integer, UnitySubscribeInfo> unitysubscribemap = null;
    public static int notifyIcon;
    public static int notifyAudio;

    private static final String PREFS_NAME = "AdPlugIn";
    /**
     * Milliseconds in one day, computed in long arithmetic: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Read by getPreferences, getDayPreferences, isNetworkConnected and the analytics helpers; the
     * preference and network ones throw NullPointerException until setMainActivity has run.
     */
    private static Activity mainActivity = null;
    /**
     * Taken from setMainActivity's appToken argument and used as the Tenjin key.
     */
    private static String tenjinApiKey = null;
    private static String tgaAppID = null;
    /**
     * Set by tenjinOnResume after connect; together with isUseTenjin it decides
     * isCanSendTenjinEvent.
     */
    private static boolean isTenjinInitSuccess = false;
    private static boolean isGameAnalyticsSeesionNoEnd = false;

    /**
     * Integration switches, all off by default; set them before setMainActivity, which reads
     * isUseGameAnalytics when it runs.
     */
    private static boolean isUseAppsFlyer = false;
    private static boolean isUseFireBaseAnalytics = false;
    private static boolean isUseFireBaseCfg = false;
    private static boolean isUseFireBaseDataBase = false;
    private static boolean isUseFireBaseDataBaseInfobox = false;
    private static boolean isUseFireBaseStorage = false;
    private static boolean isUseFireBaseCloudFirestore = false;
    private static boolean isUseTenjin = false;
    private static boolean isUseWfIncentivize = false;
    private static boolean isUseGameAnalytics = false;
    private static boolean isUseAppLovin = false;
    private static boolean isUseLoadingView = false;
    private static boolean isUseTGAAnalytics = false;
    private static boolean isUseFacebook = false;
    private static boolean isDebugPurchaseWithServer = false;

    /**
     * Called by the game's scripts: the event numbered subscribeType (a SubscribeType value) is sent
     * to methodName on the GameObject gameObjectName.
     */
    public static void subscribeUnityFunction(int subscribeType, String gameObjectName, String methodName) {
        if (unitysubscribemap == null) {
            unitysubscribemap = new HashMap<Integer, UnitySubscribeInfo>();
        }
        // Keeps one receiver per event type: subscribing the same type again replaces the earlier
        // GameObject and method.
        unitysubscribemap.put(subscribeType, new UnitySubscribeInfo(gameObjectName, methodName));
    }

    /**
     * Connects the host to the plug-in. It gives the activity to the ad manager and the license
     * key and activity to the purchase manager. It records the first launch time once and, when
     * enabled, starts GameAnalytics. appToken becomes the key that tenjinOnResume and tenjinEvent
     * pass to Tenjin.
     */
    public static void setMainActivity(Activity activity, CallType callType, String licensePublicKey,
                                       String gameKey, String secretKey, String build, String appToken) {
        // Stored first because getPreferences below reads it.
        mainActivity = activity;
        call_type = callType;
        tenjinApiKey = appToken;
        AdvertiseManager.getInstance().setActivity(activity);
        IapManager.getInstance().setPublicKey(licensePublicKey);
        IapManager.getInstance().initialize(activity);

        SharedPreferences preferences = getPreferences();
        // Written only when absent, so later launches keep the original time that isValidDay
        // measures from.
        if (!preferences.contains("first_launch_time")) {
            preferences.edit().putLong("first_launch_time", System.currentTimeMillis()).apply();
        }

        if (isUseGameAnalytics) {
            GameAnalytics.configureBuild(build);
            GameAnalytics.initializeWithGameKey(activity, gameKey, secretKey);
        }
    }

    public static void setUnityListener(CallBackInterfaceForUnity listener) {
        callbackinterfaceforunity = listener;
    }

    /**
     * The interval in seconds is handed straight to the ad manager.
     */
    public static void setShowInterstitialInterval(long seconds) {
        AdvertiseManager.getInstance().setInterstitialInterval(seconds);
    }

    public static void setIsUseAppsFlyer(boolean use) { isUseAppsFlyer = use; }
    public static void setIsUseFireBaseAnalytics(boolean use) { isUseFireBaseAnalytics = use; }
    public static boolean getIsUseFireBaseAnalytics() { return isUseFireBaseAnalytics; }
    public static void setIsUseFireBaseCfg(boolean use) { isUseFireBaseCfg = use; }
    public static void setIsUseFireBaseDataBase(boolean use) { isUseFireBaseDataBase = use; }
    public static void setIsUseFireBaseDataBaseInfobox(boolean use) { isUseFireBaseDataBaseInfobox = use; }
    public static void setIsUseFireBaseStorage(boolean use) { isUseFireBaseStorage = use; }
    public static void setIsUseFireBaseCloudFirestore(boolean use) { isUseFireBaseCloudFirestore = use; }
    public static void setIsUseTenjin(boolean use) { isUseTenjin = use; }
    public static boolean getIsUseTenjin() { return isUseTenjin; }
    public static void setIsUseWfIncentivize(boolean use) { isUseWfIncentivize = use; }
    public static void setIsUseGameAnalytics(boolean use) { isUseGameAnalytics = use; }
    public static boolean getIsUseGameAnalytics() { return isUseGameAnalytics; }
    public static void setIsUseAppLovin(boolean use) { isUseAppLovin = use; }
    public static void setIsUseLoadingView(boolean use) { isUseLoadingView = use; }
    public static boolean getIsUseLoadingView() { return isUseLoadingView; }
    public static boolean getIsUseTGAAnalytics() { return isUseTGAAnalytics; }
    public static boolean getIsUseFacebook() { return isUseFacebook; }
    public static boolean getIsDebugPurchaseWithServer() { return isDebugPurchaseWithServer; }
    public static void setIsGameAnalyticsSeesionNoEnd(boolean noEnd) { isGameAnalyticsSeesionNoEnd = noEnd; }

    public static String getTenjinApiKey() {
        return tenjinApiKey;
    }

    public static String getTGAAppID() {
        return tgaAppID;
    }

    public static boolean getIsTenjinInitSuccess() {
        return isTenjinInitSuccess;
    }

    /**
     * Connects on every call while Tenjin is enabled and then marks it initialised; until the
     * first call, isCanSendTenjinEvent stays false.
     */
    public static void tenjinOnResume() {
        if (isUseTenjin) {
            TenjinSDK.getInstance(mainActivity, tenjinApiKey).connect();
            isTenjinInitSuccess = true;
        }
    }

    public static boolean isCanSendTenjinEvent() {
        return isUseTenjin && isTenjinInitSuccess;
    }

    /**
     * Sends whatever the Tenjin switches say; isCanSendTenjinEvent is the method that reports
     * them.
     */
    public static void tenjinEvent(String name) {
        TenjinSDK.getInstance(mainActivity, tenjinApiKey).eventWithName(name);
    }

    public static void firebaseEvent(String name) {
        // Logs the event with no parameters.
        FirebaseAnalytics.getInstance(mainActivity).logEvent(name, null);
    }

    public static void firebaseSetUserProperty(String name, String value) {
        FirebaseAnalytics.getInstance(mainActivity).setUserProperty(name, value);
    }

    /**
     * properties is JSON object text: null or empty tracks the bare event, and text that does not
     * parse is printed and the event is not sent.
     */
    public static void TGAEvent(String name, String properties) {
        try {
            if (properties == null || properties.isEmpty()) {
                ThinkingAnalyticsSDK.sharedInstance().track(name);
            } else {
                ThinkingAnalyticsSDK.sharedInstance().track(name, new JSONObject(properties));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setTGAUserProperties(String properties) {
        try {
            // Text that does not parse is printed and no user property is set.
            ThinkingAnalyticsSDK.sharedInstance().user_set(new JSONObject(properties));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while remote config is off, which isValidDay treats as no limit.
     */
    public static long getFrieBaseCfgLong(String key) {
        if (!isUseFireBaseCfg) {
            return 0;
        }
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    public static boolean isTenjinEventSentValidDay() {
        return isValidDay("tenjin_valid_days");
    }

    public static boolean isFirebaseEventSentValidDay() {
        return isValidDay("firebase_valid_days");
    }

    public static boolean isTGAEventSentValidDay() {
        return isValidDay("tga_valid_days");
    }

    public static boolean isFacebookEventSentValidDay() {
        return isValidDay("facebook_valid_days");
    }

    // True while the whole days since the first launch are fewer than the sink's limit; 0 is no limit.
    private static boolean isValidDay(String limitKey) {
        long limit = getFrieBaseCfgLong(limitKey);
        if (limit == 0) {
            return true;
        }
        // Without a stored launch time the elapsed time is 0, so any positive limit passes.
        long firstLaunch = getPreferences().getLong("first_launch_time", System.currentTimeMillis());
        // Integer division drops the partial day: 2.5 days since first launch counts as 2, which
        // is valid for a limit of 3 but not for 2.
        return (System.currentTimeMillis() - firstLaunch) / DAY_MS < limit;
    }

    /**
     * Lifetime counters: each add increments the stored value, starting from 0, and returns the
     * new total; nothing here resets them.
     */
    public static int addBannerClickCount() { return addCount("BannerClickCount"); }
    public static int addInterstitialImpressionCount() { return addCount("InterstitialImpressionCount"); }
    public static int addInterstitialClickCount() { return addCount("InterstitialClickCount"); }
    public static int addInterstitialCloseCount() { return addCount("InterstitialCloseCount"); }
    public static int addRewardVideoClickCount() { return addCount("RewardVideoClickCount"); }
    public static int addPurchaseCount() { return addCount("PurchaseCount"); }

    /**
     * Daily counters: add returns today's new count, get reads it and set overwrites it; all of
     * them read 0 again on a new local date.
     */
    public static int addDayShowInterCount() { return addDayCount("DayShowInterCount"); }
    public static int getDayShowInterCount() { return getDayCount("DayShowInterCount"); }
    public static int addDayClickInterCount() { return addDayCount("DayClickInterCount"); }
    public static int getDayClickInterCount() { return getDayCount("DayClickInterCount"); }
    public static int addDayShowRVCount() { return addDayCount("DayShowRVCount"); }
    public static int getDayShowRVCount() { return getDayCount("DayShowRVCount"); }
    public static int addDayClickRVCount() { return addDayCount("DayClickRVCount"); }
    public static int getDayClickRVCount() { return getDayCount("DayClickRVCount"); }
    /**
     * The send counters are only read and overwritten here, never incremented.
     */
    public static int getDaySendInterCount() { return getDayCount("DaySendInterCount"); }
    public static void setDaySendInterCount(int count) { setDayCount("DaySendInterCount", count); }
    public static int getDaySendRVCount() { return getDayCount("DaySendRVCount"); }
    public static void setDaySendRVCount(int count) { setDayCount("DaySendRVCount", count); }
    public static int getDayClickSendInterCount() { return getDayCount("DayClickSendInterCount"); }
    public static void setDayClickSendInterCount(int count) { setDayCount("DayClickSendInterCount", count); }
    public static int getDayClickSendRVCount() { return getDayCount("DayClickSendRVCount"); }
    public static void setDayClickSendRVCount(int count) { setDayCount("DayClickSendRVCount", count); }

    private static SharedPreferences getPreferences() {
        // Private to the app; throws NullPointerException while mainActivity is null.
        return mainActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two increments of one key cannot both read the same old value; apply
     * updates the in-memory value at once and writes to disk later.
     */
    private static synchronized int addCount(String key) {
        SharedPreferences preferences = getPreferences();
        int count = preferences.getInt(key, 0) + 1;
        preferences.edit().putInt(key, count).apply();
        return count;
    }

    // The daily counters belong to the date stored under "Day"; a new date starts them all from 0.
    private static synchronized SharedPreferences getDayPreferences() {
        // A separate file, so clearing it drops the daily counters without touching the lifetime
        // ones or first_launch_time.
        SharedPreferences preferences = mainActivity.getSharedPreferences(PREFS_NAME + "_day", Context.MODE_PRIVATE);
        // Local date as yyyyMMdd; any difference from the stored string, including a clock moved
        // backwards, starts a new day.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(preferences.getString("Day", null))) {
            // Clears every key and stores today in one edit, so the first read of any counter on a
            // new day gives 0.
            preferences.edit().clear().putString("Day", today).apply();
        }
        return preferences;
    }

    private static int getDayCount(String key) {
        return getDayPreferences().getInt(key, 0);
    }

    private static synchronized void setDayCount(String key, int count) {
        getDayPreferences().edit().putInt(key, count).apply();
    }

    /**
     * Synchronized on the class, like getDayPreferences and setDayCount, which it enters again
     * reentrantly, so the read and the write happen as one step against other adds and sets.
     */
    private static synchronized int addDayCount(String key) {
        int count = getDayCount(key) + 1;
        setDayCount(key, count);
        return count;
    }

    /**
     * Returns 1 or 0 rather than a boolean; 0 also when there is no active network.
     */
    public static int isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? 1 : 0;
    }

    public static boolean isPad(Context context) {
        // Screen size classes are ordered, so at least large covers both large and xlarge layouts.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static AdvertisingIdClient.Info getAdvertisInfo() {
        try {
            // Blocks while it fetches; any exception gives null instead of propagating.
            return AdvertisingIdClient.getAdvertisingIdInfo(mainActivity);
        } catch (Exception e) {
            return null;
        }
    }

    public static void onBackPressed() {
        // Only a Unity host is forwarded; with cocos2d-x or no type set, nothing happens.
        if (call_type == CallType.CALLTYPE_CALLBYUNITY) {
            if (callbackinterfaceforunity != null) {
                callbackinterfaceforunity.onBackPressed();
            } else {
                Log.e("AdPlugIn unity", "AdPlugIn.callbackinterfaceforunity == null");
            }
        }
    }

    public static void onIAPActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes results that reach the host's onActivityResult on to the purchase manager.
        IapManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    public static void onGameCenterStart() {
    }

    public static void onGameCenterStop() {
    }

    public static void onGameCenterActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onAdpluginActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void flushMixpanel() {
    }

    // Supplied by a cocos2d-x host.
    public static native void nativeStartAudio();
    public static native void nativeFinishAudio();
    public static native void nativeShowAd();
    public static native void nativeHideAd();
    public static native void nativeClickAd();
    public static native void nativeFetchFailedAd();
    public static native void nativeFetchSuccessdAd();
    public static native void nativeFinishReward(String adTag);
    public static native void nativeNotFinishReward(String adTag);
    public static native void nativePurchaseID(String productID, boolean success, boolean isRestore);
    public static native void nativeGetProductPrice(String productID, String currencyCode, String productPrice, boolean isPriceGet);
}
