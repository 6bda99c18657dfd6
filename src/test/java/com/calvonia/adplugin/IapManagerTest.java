/*
 * Tests IapManager's purchase flow against the IabHelper billing class, which logs its calls under
 * "Billing". Each test launches the game activity, subscribes the shop's price and purchase
 * callbacks, and registers two one-time products and two subscriptions. Purchases are started with
 * launchPurchase and completed by handing RESULT_OK back to the activity. Outcomes are read from
 * the messages the game receives, from Tenjin and Firebase log lines, from the static
 * pending-purchase map and from shared preferences. Server checks use a local VerifyServer,
 * switched on through remote config.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calvonia.adplugin.stubs.VerifyServer;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solbevio.happyminers.mergegame.UnityPlayerActivity;
import com.utils.IabHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IapManagerTest {
    private static final String GEMS = "com.game.gems100";
    private static final String NOADS = "com.game.noads";
    private static final String WEEK = "com.game.vip.week";
    private static final String MONTH = "com.game.vip.month";

    private UnityPlayerActivity activity;
    private IapManager iap;

    @Before
    public void launch() {
        activity = TestSupport.launch().get();
        iap = IapManager.getInstance();
        AdPlugIn.subscribeUnityFunction(SubscribeType.SUBSCRIBETYPE_onGetProductPriceListener.getValue(), "Shop", "OnPrice");
        AdPlugIn.subscribeUnityFunction(SubscribeType.SUBSCRIBETYPE_onPurchaseIDListener.getValue(), "Shop", "OnPurchase");
        // Each product gets a display price, a currency and an amount in millionths, so 0.99 is
        // 990000.
        IabHelper.addProduct(GEMS, "inapp", "0.99", "USD", 990000);
        IabHelper.addProduct(NOADS, "inapp", "1.99", "USD", 1990000);
        IabHelper.addProduct(WEEK, "subs", "2.99", "USD", 2990000);
        IabHelper.addProduct(MONTH, "subs", "9.99", "USD", 9990000);
    }

    // messages the game got, e.g. sent("OnPurchase " + GEMS + ":::::1:::::USD", ":::::0")
    private static int sent(String start, String end) {
        // Fields are joined by ":::::"; matching on a prefix and a suffix lets tests skip the
        // purchase data in the middle.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            if (item.msg.startsWith("UnitySendMessage Shop " + start) && item.msg.endsWith(end)) {
                n++;
            }
        }
        return n;
    }

    private static int success(String sku, String restore) {
        // A success has 1 in its second field; the last field is the restore flag, "1" for an
        // owned item coming back and "0" for a new purchase.
        return sent("OnPurchase " + sku + ":::::1:::::", ":::::" + restore);
    }

    private static void waitFor(String sku, String restore) throws InterruptedException {
        // Polls for up to 15 s (150 × 100 ms) for a success sent from another thread; it never
        // fails by itself, so the assertion that follows does.
        for (int i = 0; i < 150 && success(sku, restore) == 0; i++) {
            Thread.sleep(100);
        }
    }

    private void query(String... skus) {
        // The same list and count are passed as one-time SKUs, with no subscriptions.
        iap.queryProductsWithSubs(skus, skus.length, new String[0], 0);
        TestSupport.idle();
    }

    // the store's purchase screen answers OK
    private void buy(String sku, int subFlag) {
        iap.launchPurchase(sku, subFlag);
        // Takes the intent the manager started for a result, answers it with no data, and drains
        // the looper so the result handling finishes.
        ShadowActivity sa = shadowOf(activity);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestSupport.idle();
    }

    private static Map<?, ?> pending() {
        // The static map of purchases still awaiting a decision; the tests expect it to empty once
        // verification ends either way.
        return (Map<?, ?>) TestSupport.getStatic(IapManager.class, "pendingPurchases");
    }

    private static void useVerifyServer() {
        AdPlugIn.setIsUseFireBaseCfg(true);
        // Setting openServer_google to 1 in remote config routes purchases through server
        // verification.
        FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("openServer_google", 1));
    }

    @Test
    public void setupSucceedsAndStoreBroadcastQueriesAgain() {
        // Setup runs during launch, so its log line exists before any call is made.
        assertTrue(TestSupport.logged("Billing", "startSetup key=YOUR_LICENSE_PUBLIC_KEY"));
        query(NOADS);
        IabHelper.allowPurchase(NOADS);
        buy(NOADS, 0);
        // The store's update broadcast makes the manager query inventory again with no item lists,
        // and that query reports NOADS as owned, as a restore.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        TestSupport.idle();
        assertTrue(TestSupport.logged("Billing", "queryInventoryAsync details=true items=null subs=null"));
        assertEquals(1, success(NOADS, "1"));
    }

    @Test
    public void priceQueryGivesOneCallbackPerSku() {
        // An unknown SKU gets an INVALID price message ending in 0, while a known one carries
        // currency, price and 1.
        iap.queryProducts(new String[] {GEMS, "com.game.unknown"}, 2);
        TestSupport.idle();
        assertEquals(1, sent("OnPrice " + GEMS + ":USD:0.99:1", ""));
        assertEquals(1, sent("OnPrice INVALID:INVALID:INVALID:0", ""));
        iap.queryProductsWithSubs(new String[] {GEMS}, 1, new String[] {WEEK}, 1);
        TestSupport.idle();
        assertEquals(2, sent("OnPrice " + GEMS + ":USD:0.99:1", ""));
        assertEquals(1, sent("OnPrice " + WEEK + ":USD:2.99:1", ""));
        // a subscription the player does not hold is reported as a failed restore
        assertEquals(1, sent("OnPurchase " + WEEK + ":::::0:::::USD:::::INVALID:::::INVALID:::::1", ""));
    }

    @Test
    public void queryRestoresOwnedSubscriptionsAndNonConsumables() {
        IabHelper.allowPurchase(NOADS);
        IabHelper.allowPurchase(WEEK);
        buy(NOADS, 0);
        buy(WEEK, 2);
        // NOADS and WEEK come back as owned restores, with the purchase JSON after the currency
        // field, and nothing is consumed.
        iap.queryProductsWithSubs(new String[] {NOADS}, 1, new String[] {WEEK}, 1);
        TestSupport.idle();
        assertEquals(1, sent("OnPurchase " + NOADS + ":::::1:::::USD:::::{", ":::::1"));
        assertEquals(1, sent("OnPurchase " + WEEK + ":::::1:::::USD:::::{", ":::::1"));
        assertFalse(TestSupport.logged("Billing", "consumeAsync"));
    }

    @Test
    public void consumablePurchaseIsConsumedThenRewardedAndCounted() {
        query(GEMS);
        IabHelper.allowPurchase(GEMS);
        buy(GEMS, 1);
        // The consumable is consumed and reported as a new purchase. It is also booked with Tenjin
        // as a transaction of quantity 1 at 0.99, and with Firebase as an event and a
        // user-property count.
        assertTrue(TestSupport.logged("Billing", "consumeAsync sku=" + GEMS));
        assertEquals(1, sent("OnPurchase " + GEMS + ":::::1:::::USD:::::{", ":::::0"));
        assertTrue(TestSupport.logged("Tenjin", "transaction " + GEMS + " USD 1 0.99"));
        assertEquals(1, TestSupport.countLogged("Tenjin", "event _purchase_gems100"));
        assertTrue(TestSupport.logged("FirebaseAnalytics", "logEvent mt_purchase_gems100"));
        assertTrue(TestSupport.logged("FirebaseAnalytics", "setUserProperty mt_purchase_solbevio=1"));
    }

    @Test
    public void cancelledOrForgedPurchaseFails() throws Exception {
        query(GEMS);
        // Without allowPurchase the flow fails, and the game gets the all-INVALID failure.
        buy(GEMS, 1);
        assertEquals(1, sent("OnPurchase " + GEMS + ":::::0:::::INVALID:::::INVALID:::::INVALID:::::0", ""));
        IabHelper.allowPurchase(GEMS);
        iap.launchPurchase(GEMS, 1);
        // Changing developerPayload after the flow starts makes the returned purchase's payload
        // differ. The purchase is then reported as failed but still carries its data, and it is
        // not consumed.
        Field payload = IapManager.class.getDeclaredField("developerPayload");
        payload.setAccessible(true);
        payload.set(iap, "another payload");
        ShadowActivity sa = shadowOf(activity);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        assertEquals(1, sent("OnPurchase " + GEMS + ":::::0:::::USD:::::{", ":::::0"));
        assertEquals(0, success(GEMS, "0"));
        assertFalse(TestSupport.logged("Billing", "consumeAsync"));
    }

    @Test
    public void callsBeforeSetupOrWhileBusyAreRefused() {
        String refused = "OnPurchase " + GEMS + ":::::0:::::INVALID:::::INVALID:::::INVALID:::::0";
        // Clearing the singleton and only creating a new activity, without idling, gives a manager
        // whose setup has not finished. Its query reaches no inventory call, and its purchase is
        // refused at once.
        TestSupport.setStatic(IapManager.class, "instance", null);
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        iap = IapManager.getInstance();
        iap.queryProducts(new String[] {GEMS}, 1);
        iap.launchPurchase(GEMS, 1);
        assertEquals(1, sent(refused, ""));
        TestSupport.idle();
        assertFalse(TestSupport.logged("Billing", "queryInventoryAsync"));
        // Of two queries in a row only one reaches billing, and a purchase launched while that
        // query runs is refused, so no purchase flow ever starts.
        iap.queryProducts(new String[] {GEMS}, 1);
        iap.queryProducts(new String[] {GEMS}, 1);
        iap.launchPurchase(GEMS, 1);
        TestSupport.idle();
        assertEquals(1, ShadowLog.getLogsForTag("Billing").stream().filter(i -> i.msg.startsWith("queryInventoryAsync")).count());
        assertEquals(2, sent(refused, ""));
        assertFalse(TestSupport.logged("Billing", "launchPurchaseFlow"));
    }

    @Test
    public void nonConsumablesAndSubscriptionsAreKeptAndBookedByOrderId() {
        iap.queryProductsWithSubs(new String[] {NOADS}, 1, new String[] {WEEK, MONTH}, 2);
        TestSupport.idle();
        IabHelper.allowPurchase(NOADS);
        IabHelper.allowPurchase(WEEK);
        IabHelper.allowPurchase(MONTH);
        // Buying NOADS again reports it as a restore, and non-consumables are never consumed.
        buy(NOADS, 0);
        assertEquals(1, success(NOADS, "0"));
        assertTrue(TestSupport.logged("Tenjin", "transaction " + NOADS + " USD 1 1.99"));
        buy(NOADS, 0);
        assertEquals(1, success(NOADS, "1"));
        assertFalse(TestSupport.logged("Billing", "consumeAsync"));

        // Each subscription's order id is stored in these preferences with value 1. The monthly
        // one is sent to Tenjin at once, which leaves two stored orders.
        SharedPreferences orders = activity.getSharedPreferences("GOOGLE_IAP_SUBSCRIPTIONS_ORDERID", 0);
        buy(WEEK, 2);
        assertTrue(TestSupport.logged("Billing", "type=subs"));
        assertEquals(1, success(WEEK, "0"));
        // the first weekly subscription is only booked
        assertFalse(TestSupport.logged("Tenjin", "transaction " + WEEK));
        assertEquals(Collections.singleton(1), new HashSet<>(orders.getAll().values()));
        buy(MONTH, 2);
        assertEquals(1, success(MONTH, "0"));
        assertTrue(TestSupport.logged("Tenjin", "transaction " + MONTH + " USD 1 9.99"));
        assertTrue(TestSupport.logged("Tenjin", "event _purchase_month"));
        assertEquals(2, orders.getAll().size());
    }

    @Test
    public void pendingSkusDecideWhatIsConsumed() {
        query(GEMS);
        IabHelper.allowPurchase(GEMS);
        // A SKU listed as pending is reported to the game but not consumed.
        iap.setPendingSkus(new String[] {GEMS}, 1);
        buy(GEMS, 1);
        assertEquals(1, success(GEMS, "0"));
        assertFalse(TestSupport.logged("Billing", "consumeAsync"));
        // With the list cleared, the next query consumes it, which shows after running a single
        // main-looper task.
        iap.setPendingSkus(new String[0], 0);
        iap.queryProducts(new String[] {GEMS}, 1);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(TestSupport.logged("Billing", "consumeAsync sku=" + GEMS));
        // a query while the store still consumes is answered as failed
        iap.queryProducts(new String[] {GEMS}, 1);
        assertEquals(1, sent("OnPrice INVALID:INVALID:INVALID:0", ""));
        // Draining finishes the consumption, and the game gets a second success for the same
        // purchase.
        TestSupport.idle();
        assertEquals(2, success(GEMS, "0"));
    }

    @Test
    public void verifyServerRefusesOrAcceptsOnce() throws Exception {
        VerifyServer server = new VerifyServer();
        server.start();
        try {
            useVerifyServer();
            query(GEMS);
            IabHelper.allowPurchase(GEMS);
            buy(GEMS, 1);
            // The server receives the purchase and refuses it. The game then gets a failure within
            // up to 15 s, with no success and nothing left pending.
            assertTrue(server.takePurchase().contains(GEMS));
            for (int i = 0; i < 150 && sent("OnPurchase " + GEMS + ":::::0:::::", "") == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, sent("OnPurchase " + GEMS + ":::::0:::::", ":::::0"));
            assertEquals(0, success(GEMS, "0"));
            assertTrue(pending().isEmpty());

            // Once the server accepts, the purchase succeeds once; the extra 300 ms wait shows no
            // second message follows. With server verification no Tenjin transaction is logged.
            server.setAcceptAll(true);
            buy(GEMS, 1);
            waitFor(GEMS, "0");
            Thread.sleep(300);
            assertEquals(1, success(GEMS, "0"));
            assertTrue(pending().isEmpty());
            assertFalse(TestSupport.logged("Tenjin", "transaction"));
        } finally {
            server.shutdown();
        }
    }

    /**
     * Builds the record kept per incomplete purchase in purchase_incomplete: state, restore flag,
     * type 1, and purchase info whose order id is also the product id.
     */
    private static String stored(String orderId, int state, int isRestore) throws Exception {
        return new JSONObject().put("purchasestate", state).put("signature", "").put("isrestore", isRestore)
                .put("purchasetype", 1)
                .put("purchaseinfo", new JSONObject().put("orderId", orderId).put("productId", orderId).toString())
                .toString();
    }

    @Test
    public void startUpWorksThroughTheStoredPurchasesByState() throws Exception {
        VerifyServer server = new VerifyServer();
        server.start();
        try {
            server.setAcceptAll(true);
            // At startup, the state 1 entry is checked with the accepting server and reported as a
            // new purchase, and the state 0 entry with restore set is reported as a restore. The
            // state 2 and state 16 entries send nothing.
            activity.getSharedPreferences("purchase_incomplete", 0).edit()
                    .putString("verified", stored("verified", 0, 1))
                    .putString("dropped", stored("dropped", 2, 0))
                    .putString("given", stored("given", 16, 0))
                    .putString("unchecked", stored("unchecked", 1, 0)).commit();
            TestSupport.setStatic(IapManager.class, "instance", null);
            Robolectric.buildActivity(UnityPlayerActivity.class).create();
            waitFor("unchecked", "0");
            // Waits up to 5 s for the pending map to empty after the answers arrive.
            for (int i = 0; i < 50 && !pending().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(1, success("unchecked", "0"));
            assertEquals(1, success("verified", "1"));
            assertEquals(0, sent("OnPurchase dropped", "") + sent("OnPurchase given", ""));
            assertTrue(pending().isEmpty());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void backgroundThreadRetriesWhatIsStillPending() throws Exception {
        int closed;
        // Binding and closing a local socket gives a port nothing listens on. Routing HTTPS
        // through it as a proxy then makes the first verify request fail with a connection error.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed));
        VerifyServer server = new VerifyServer();
        try {
            useVerifyServer();
            query(GEMS);
            IabHelper.allowPurchase(GEMS);
            buy(GEMS, 1);
            for (int i = 0; i < 100 && !TestSupport.logged("AdPlugInIapLog", "Okhttp onFailure"); i++) {
                Thread.sleep(100);
            }
            assertTrue(TestSupport.logged("AdPlugInIapLog", "Okhttp onFailure"));
            // After that failure the purchase stays stored once, with state 1, and the game gets
            // no success.
            Map<String, ?> stored = activity.getSharedPreferences("purchase_incomplete", 0).getAll();
            assertEquals(1, stored.size());
            assertEquals(1, new JSONObject((String) stored.values().iterator().next()).getInt("purchasestate"));
            assertEquals(0, success(GEMS, "0"));

            // Once the server runs and accepts, the background retry verifies the stored purchase,
            // which gives exactly one success and an empty pending map.
            server.start();
            server.setAcceptAll(true);
            waitFor(GEMS, "0");
            assertEquals(1, success(GEMS, "0"));
            assertTrue(pending().isEmpty());
        } finally {
            server.shutdown();
        }
    }
}
