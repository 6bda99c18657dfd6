/*
 * Sells and restores Google Play in-app items and subscriptions through IabHelper, reporting
 * prices and purchase outcomes to the game host through AdPlugIn callbacks for Cocos2d-x or Unity.
 * Results from billingHelper arrive in inventoryListener, purchaseListener and consumeListener.
 * These either grant at once and fire analytics events, or hand the order to queuePurchase when
 * server verification is on. Queued orders live in the static pendingPurchases map under storeLock
 * and are mirrored to SharedPreferences by savePendingPurchases. verifyPurchaseOnServer and a
 * background checker thread move them along using bit flags in purchasestate. Callers must call
 * setPublicKey, then initialize, before any query or purchase.
 */
package com.calvonia.adplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.tenjin.android.TenjinSDK;
import com.thinking.analyselibrary.ThinkingAnalyticsSDK;
import com.utils.IabBroadcastReceiver;
import com.utils.IabHelper;
import com.utils.IabResult;
import com.utils.Inventory;
import com.utils.Purchase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IabBroadcastListener so that the receiver registered after billing setup can call
 * receivedBroadcast, which triggers an inventory refresh through inventoryListener.
 */
public class IapManager implements IabBroadcastReceiver.IabBroadcastListener{

    /**
     * Shared object returned by getInstance. The setup callback also passes it to
     * IabBroadcastReceiver, so broadcasts reach this same object.
     */
    private static IapManager instance = null;
    /**
     * Guards pendingPurchases, which is touched by the UI thread, by the checker thread started in
     * resumePendingPurchases and by OkHttp callback threads. It must stay a ReentrantLock: the
     * JSON error handler in verifyPurchaseOnServer casts it to ask isHeldByCurrentThread.
     */
    private static Lock storeLock = new ReentrantLock();
    /**
     * Guards inventoryInfos. Reentrancy matters here: inventoryListener holds it across its whole
     * loop while calling queuePurchase, and the verifyPurchaseOnServer call made from there locks
     * it again on the same thread.
     */
    private static Lock inventoryLock = new ReentrantLock();
    /**
     * Orders waiting for server verification or for their grant callback, keyed by order id, or by
     * purchase time when the id is empty. Each value holds purchasestate bit flags, purchaseinfo
     * (the raw purchase JSON), signature, isrestore (0 or 1) and purchasetype (1 in-app, 2
     * subscription). Because the map is static, it is shared by every thread and outlives any
     * single IapManager object.
     */
    private static Map<String,JSONObject> pendingPurchases = new HashMap<String, JSONObject>();

    //初始化设置
    private String publicKey; //googleplay public key
    /**
     * Filled by savePurchase with one copy per SKU, so a later purchase of the same SKU replaces
     * the earlier entry.
     */
    public Map<String, Purchase> restoredPurchases = new HashMap<String, Purchase>(); //提供给外部的已补单信息
    /**
     * Price data for the SKUs of the latest query, rebuilt from scratch by queryProducts or
     * queryProductsWithSubs and filled in by inventoryListener. Code that looks up a SKU missing
     * from it falls back to the currency string INVALID in its callbacks.
     */
    public Map<String, InventoryInfo> inventoryInfos = new HashMap<String, InventoryInfo>();//提供给外部的订单信息
    /**
     * Used as a set, with key and value both the SKU. A SKU present here is kept and granted or
     * restored; any other owned in-app SKU is consumed.
     */
    private Map<String,String> pendingSkus = new HashMap<String,String>(); //需等待发货的订单key是sku(skuID,订单必须发货)
    /**
     * Set only when billing setup succeeds. While it is false, queries are refused and purchases
     * are reported as failed.
     */
    private boolean isSetupDone = false; //初始化完成标记
    /**
     * Set by initialize. verifyPurchaseOnServer treats null as not ready, while the other uses
     * assume initialize has already run.
     */
    private Activity activity=null;

    /**
     * Null until initialize. The query, purchase and activity-result paths check it;
     * receivedBroadcast is reached only through the receiver that is registered after setup, by
     * which time it is set.
     */
    private IabHelper billingHelper=null; //googlePlay付费接口
    /**
     * Set before a query or purchase flow starts. It is cleared by the matching listener, or at
     * once when the launch throws. While it is set, queries return silently and launchPurchase
     * reports failure.
     */
    private boolean isBusy=false; //是否繁忙,防止重复弹出界面
    /**
     * Passed to both purchase flows. The host's activity results are forwarded through
     * handleActivityResult.
     */
    private int requestCode=10001; //创建购买界面标识码
    /**
     * Sleep between checker-thread passes: 120000 ms is two minutes.
     */
    private final long longDelayMs=120000L; //长毫秒,2分钟检查一次
    /**
     * 10000 ms is ten seconds, used only for the checker thread's first sleep, so orders loaded at
     * start-up are retried sooner than later ones.
     */
    private final long shortDelayMs=10000L; //短毫秒，10秒检查一次
    /**
     * Read and cleared only by the checker thread, which picks the short delay exactly once.
     */
    private boolean isFirstRun=true; //第一次启动
    /**
     * Result of the last successful inventory query, assigned after inventoryListener has finished
     * its loops.
     */
    protected Inventory inventory; //查询信息
    /**
     * Sent with every purchase flow and compared for exact equality by hasDeveloperPayload. A
     * purchase carrying any other payload, or none, is reported as failed.
     */
    private String developerPayload="YOUR_DEVELOPER_PAYLOAD"; //防止订单篡改载荷
    /**
     * SKU of the most recent launchPurchase. It names the product in failure callbacks when no
     * Purchase object is available.
     */
    private String lastSku="";
    /**
     * Created and registered only after billing setup succeeds.
     */
    private IabBroadcastReceiver broadcastReceiver=null;

    /**
     * Posted to the UI thread by queryProductsWithSubs. It asks for in-app and subscription SKUs
     * in one asynchronous call, whose result reaches inventoryListener.
     */
    public class SkuListsQueryTask implements Runnable {
        private String[] skus;
        private int skuCount;
        private String[] subSkus;
        private int subSkuCount;
        /**
         * Each count bounds how many array entries are used; entries past the count are ignored.
         */
        public SkuListsQueryTask(String[] skus, int skucount,String[] subSkus, int subSkuCount){
            this.skus = skus;
            this.skuCount = skucount;
            this.subSkus = subSkus;
            this.subSkuCount = subSkuCount;
        }
        @Override
        public void run() {
            // ArrayList to hold additional SKUs of nonsubscription type
            ArrayList<String> moreItemSkus = new ArrayList<String>();
            // Only the first skuCount entries are copied. A count larger than the array throws
            // ArrayIndexOutOfBoundsException inside this UI-thread task.
            for(int i = 0;i < this.skuCount;i++){
                moreItemSkus.add(this.skus[i]);
            }
            //sub productIDs
            ArrayList<String> moreSubsSkus = new ArrayList<String>();
            for(int i = 0;i < this.subSkuCount;i++){
                moreSubsSkus.add(this.subSkus[i]);
            }
            if (billingHelper != null){
                // If another asynchronous billing operation is running, the helper throws
                // IabAsyncInProgressException. The catch clears isBusy and sends a single INVALID
                // price callback, so the caller is not left without an answer.
                try {
                    // Go asynchronous
                    billingHelper.queryInventoryAsync(true, moreItemSkus, moreSubsSkus,inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    isBusy=false;
                    sendProductPriceCallback("INVALID","INVALID","INVALID",false);
                }
            }
        }
    }
    /**
     * Same as SkuListsQueryTask but for in-app SKUs only. The subscription list passed to the
     * helper is null.
     */
    public class SkuQueryTask implements Runnable {
        private String[] skus;
        private int skuCount;
        public SkuQueryTask(String[] skus, int skucount){
            this.skus = skus;
            this.skuCount = skucount;
        }
        @Override
        public void run() {
            // ArrayList to hold additional SKUs
            ArrayList<String> moreItemSkus = new ArrayList<String>();
            // As in SkuListsQueryTask, skuCount must not exceed skus.length.
            for(int i = 0;i < this.skuCount;i++){
                moreItemSkus.add(this.skus[i]);
            }
            if (billingHelper != null){
                try {
                    // Go asynchronous
                    billingHelper.queryInventoryAsync(true, moreItemSkus, null,inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    isBusy=false;
                    sendProductPriceCallback("INVALID","INVALID","INVALID",false);
                }
            }
        }
    }

    public IapManager() {

    }

    /**
     * 校验订单的开发者载荷是否一致
     */
    private boolean hasDeveloperPayload(Purchase item){
        // A null payload counts as a mismatch; only an exact match with developerPayload passes.
        String payload = item.getDeveloperPayload();
        return payload != null && payload.equals(developerPayload);
    }

    /**
     * 单例
     */
    public static IapManager getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new IapManager();
        }
        return instance;
    }

    //设置GooglePlayPublickey
    public void setPublicKey(String publicK){
        // Must be set before initialize, because initialize builds IabHelper with whatever
        // publicKey holds at that moment.
        this.publicKey = publicK;
    }

    public void initialize(Activity act){
        // The activity is kept for UI-thread posting, purchase flows, SharedPreferences access and
        // receiver registration.
        this.activity = act;
        //build googlePlay helper
        billingHelper = new IabHelper(activity,publicKey);
        //start setup
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // On a failed setup, isSetupDone stays false and no receiver is registered, so
                // every later query and purchase is refused. The billingHelper check covers a
                // helper cleared before setup ends.
                if(!result.isSuccess() || billingHelper == null){
                    return;
                }
                isSetupDone=true;

                // Registering only after a successful setup means a PURCHASES_UPDATED broadcast
                // reaches receivedBroadcast only once billing can answer queries.
                broadcastReceiver = new IabBroadcastReceiver(getInstance());
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                activity.registerReceiver(broadcastReceiver,broadcastFilter);
                System.out.println("-------------------------"+result.getMessage());
            }
        });

        // Runs at once, without waiting for billing setup. It loads stored pending orders and
        // starts the checker thread, which needs only SharedPreferences and the network, not
        // billingHelper. Each call to initialize starts another such thread.
        resumePendingPurchases();
    }

    @Override
    public void receivedBroadcast() {
        try {
            // Refreshes owned purchases so items bought outside the game are handled by
            // inventoryListener. isBusy is not set here, but inventoryListener clears it when the
            // result arrives. If another async operation is running, the exception is swallowed
            // and no query is made for this broadcast.
            billingHelper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

    public void setPendingSkus(String[] skus,int count){
        // Replaces the whole set. Duplicate SKUs collapse into one entry, and count must not
        // exceed skus.length. launchPurchase also adds to this set, so calling this afterwards
        // drops those additions.
        pendingSkus.clear();
        for(int i = 0;i < count;i++){
            pendingSkus.put(skus[i],skus[i]);
        }
    }
    /**
     * 查询
     */
    public void queryProducts(String[] skus,int count){
        // A refused call sends no callback at all, so the caller gets no price results when
        // billing is not ready or another operation is running.
        if(billingHelper == null || !isSetupDone || isBusy){
            return;
        }
        // Set before the task is posted; inventoryListener or the task's exception path clears it.
        isBusy=true;

        // inventoryInfos is rebuilt under the lock, so inventoryListener and
        // verifyPurchaseOnServer never see it half filled. Each SKU starts as an empty
        // InventoryInfo that only the listener fills with prices.
        inventoryLock.lock();
        inventoryInfos.clear();
        // A duplicate SKU in skus leaves a single entry.
        for(int i = 0;i < count;i++){
            InventoryInfo item = new InventoryInfo();
            item.sku_name = skus[i];
            inventoryInfos.put(item.sku_name, item);
        }
        inventoryLock.unlock();
        // The query result arrives later in inventoryListener, on whatever thread the helper calls
        // it from.
        activity.runOnUiThread(new SkuQueryTask(skus,count));
    }

    //带有sub的产品查询
    public void queryProductsWithSubs(String[] skus, int skucount,String[] subSkus, int subSkuCount){
        // Same guard and busy flag as queryProducts. In-app and subscription SKUs share one map,
        // so a SKU listed in both arrays gets one entry.
        if(billingHelper == null || !isSetupDone || isBusy){
            return;
        }
        isBusy=true;

        inventoryLock.lock();
        inventoryInfos.clear();
        for(int i = 0;i < skucount;i++){
            InventoryInfo item = new InventoryInfo();
            item.sku_name = skus[i];
            inventoryInfos.put(item.sku_name, item);
        }
        for(int i = 0;i < subSkuCount;i++){
            InventoryInfo item = new InventoryInfo();
            item.sku_name = subSkus[i];
            inventoryInfos.put(item.sku_name, item);
        }
        inventoryLock.unlock();
        activity.runOnUiThread(new SkuListsQueryTask(skus,skucount,subSkus,subSkuCount));
    }

    /**
     * subFlag picks the product kind: 0 is a kept in-app item, 2 is a subscription, and any other
     * value (for example 1) is a consumable. A refusal or a launch error is reported at once as a
     * failed, non-restore purchase. Otherwise the outcome arrives in purchaseListener.
     */
    public void launchPurchase(final String sku,int subFlag){
        if(billingHelper == null || !isSetupDone || isBusy){
            sendPurchaseCallback(sku, false, "INVALID", "INVALID", "INVALID", false);
            return;
        }
        // Adding the SKU to pendingSkus stops purchaseListener from consuming it. A launch with
        // subFlag 1 does not remove a SKU that is already present, so such a SKU stays
        // non-consumable.
        if(subFlag==0 || 2 == subFlag){
            pendingSkus.put(sku,sku);
        }
        // Remembered for failure callbacks that carry no Purchase object.
        lastSku = sku;
        isBusy = true;
        try {
            if (2==subFlag) {
                // Subscriptions use their own flow. Both flows send developerPayload, which
                // purchaseListener checks later.
                billingHelper.launchSubscriptionPurchaseFlow(activity, sku, requestCode, purchaseListener,this.developerPayload);
            } else {
                billingHelper.launchPurchaseFlow(activity, sku, requestCode, purchaseListener,this.developerPayload);
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            isBusy = false;
            sendPurchaseCallback(sku,false,"INVALID","INVALID","INVALID",false);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent intent){
        // Results passed in before initialize has created billingHelper are dropped.
        if(billingHelper == null){
           return;
        }
        billingHelper.handleActivityResult(requestCode,resultCode,intent);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Serves both explicit price queries and broadcast-triggered refreshes. For a refresh,
        // inventoryInfos still holds the SKUs of the last query, so only those SKUs are examined.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // Cleared first, so that a failure or an early return never leaves the manager
            // blocked.
            isBusy=false;
            if(billingHelper == null){
                return;
            }
            // A failed query reports a single INVALID price callback with IsPriceGet false, not
            // one callback per SKU.
            if (result.isFailure()) {
                System.out.println("----- onQueryInventoryFinished::"+result.getMessage());
                sendProductPriceCallback("INVALID","INVALID","INVALID",false);
                return;
            }
            if (result.isSuccess()) {
                // 更新该SKU的所有价格信息
                inventoryLock.lock();
                // The first pass copies price, currency code and sku_priceIncents into every
                // requested SKU the store described, before any callback runs. Purchase handling
                // and verification requests made during the second pass therefore already see the
                // new values.
                for(Map.Entry<String,InventoryInfo> entry:inventoryInfos.entrySet()){
                    String key = entry.getKey();
                    // SKUs the store did not describe keep the values of a freshly created
                    // InventoryInfo.
                    if(inv.getSkuDetails(key) != null){
                        String price = inv.getSkuDetails(key).getPrice();
                        InventoryInfo inf = entry.getValue();
                        inf.sku_price = price;
                        inf.sku_currencycode = inv.getSkuDetails(key).getCurrencyCode();
                        inf.sku_priceIncents = inv.getSkuDetails(key).getPriceInCents();
                    }
                }
                // The second pass reports each SKU's price, then handles any owned purchase
                // according to the product type. The whole loop holds inventoryLock, so
                // queuePurchase and the lookups it triggers relock it on this same thread.
                for(Map.Entry<String,InventoryInfo> entry:inventoryInfos.entrySet()){
                    String sku = entry.getKey();
                    if(inv.getSkuDetails(sku) != null){
                        String price = inv.getSkuDetails(sku).getPrice();//格式化后的价格
                        InventoryInfo inf = entry.getValue();
                        // The logged amount is sku_priceIncents divided by 1000, so a value of
                        // 4990 prints 4.99.
                        System.out.println("<=======> getProductPriceCallback::::"+sku+"::::"+price+"::::"+inf.sku_priceIncents+"::::"+(double)Double.valueOf(inf.sku_priceIncents)/1000);
                        sendProductPriceCallback(sku,inf.sku_currencycode, price, true);

                        // getPurchase gives null when the SKU is not owned. The SKU type then
                        // chooses between the subscription branch and the in-app branch.
                        Purchase purchase = inv.getPurchase(sku);
                        String skuType = inv.getSkuDetails(sku).getType();

                        // Subscriptions are never consumed. An owned one is restored, either
                        // through server verification (type 2, isRestore 1) or directly with a
                        // restore callback.
                        if(skuType.equalsIgnoreCase("subs")){ //订阅
                            if(purchase != null) {
                                if(isServerVerificationEnabled()){
                                    queuePurchase(purchase,2,1);
                                }else{
                                    //google统计
                                    if(AdPlugIn.getIsUseTenjin() || AdPlugIn.getIsUseGameAnalytics()) {
                                        //已经发过tenjin google订阅平台的购买事件
                                        int evnetsent;
                                        // GOOGLE_IAP_SUBSCRIPTIONS_ORDERID holds one entry per
                                        // subscription order id already reported to analytics.
                                        // When the file is empty, the current order is only
                                        // recorded and no event is sent. Once the file has
                                        // entries, an order id not yet present is reported once
                                        // and then recorded.
                                        SharedPreferences preferences = activity.getSharedPreferences("GOOGLE_IAP_SUBSCRIPTIONS_ORDERID", 0);
                                        Map<String,?> allhasdata = preferences.getAll();
                                        if(allhasdata.isEmpty()){
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putInt(purchase.getOrderId(), 1);
                                            editor.apply();
                                        }
                                        else
                                        {
                                            // getInt returns the default 0 for an unseen order id,
                                            // and that 0 is what triggers the events below.
                                            evnetsent = preferences.getInt(purchase.getOrderId(), 0);
                                            if(evnetsent == 0) {
                                                // TenjinSDK gets the price as sku_priceIncents / 1e3
                                                // (9990 becomes 9.99), with quantity 1 and the raw
                                                // purchase JSON and signature.
                                                if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                                    TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), inf.sku_currencycode, 1, Double.valueOf(inf.sku_priceIncents) / 1e3, purchase.getOriginalJson(), purchase.getSignature());
                                                if(AdPlugIn.getIsUseGameAnalytics())
                                                    GameAnalytics.addBusinessEventWithCurrency(inf.sku_currencycode,inf.sku_priceIncents,"",purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt(purchase.getOrderId(), 1);
                                                editor.apply();
                                                // The event name uses the text after the SKU's last
                                                // dot. For example, com.game.vip.week gives
                                                // _purchase_week, while a SKU with no dot is used
                                                // whole.
                                                int indexSubStart = purchase.getSku().lastIndexOf(".");
                                                String strTemp = purchase.getSku();
                                                if(-1 != indexSubStart)
                                                    strTemp = purchase.getSku().substring(indexSubStart+1);
                                                String strEvnet = "_purchase_" + strTemp;
                                                if(AdPlugIn.isCanSendTenjinEvent())
                                                    AdPlugIn.tenjinEvent(strEvnet);
                                                // The count returned by AdPlugIn.addPurchaseCount is
                                                // set as a user property on each enabled analytics
                                                // service below.
                                                int iPofileAddOne = AdPlugIn.addPurchaseCount();
                                                if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                                                    // AdPlugIn.firebaseEvent gets the name with an mt
                                                    // prefix, such as mt_purchase_week.
                                                    AdPlugIn.firebaseEvent("mt"+strEvnet);
                                                    //firebase set userproperty
                                                    AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                                                }
                                                if(AdPlugIn.getIsUseTGAAnalytics()) {
                                                    // AdPlugIn.TGAEvent gets a tga prefix, and the count
                                                    // is passed as a JSON object string.
                                                    AdPlugIn.TGAEvent("tga"+strEvnet,"");
                                                    JSONObject propertyObjectInt = new JSONObject();
                                                    try {
                                                        propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                                        AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // AppEventsLogger logs the unprefixed name and
                                                // updates a user property; its completion callback
                                                // does nothing.
                                                if(AdPlugIn.getIsUseFacebook()) {
                                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                                    logger.logEvent(strEvnet);
                                                    Bundle parameters = new Bundle();
                                                    parameters.putInt("_purchase_solbevio", iPofileAddOne);
                                                    AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                                        @Override
                                                        public void onCompleted(GraphResponse graphResponse) {

                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }

                                    // Sent for every owned subscription on every inventory result,
                                    // whether or not analytics were sent, and always flagged as a
                                    // restore.
                                    sendPurchaseCallback(sku,true,inf.sku_currencycode,purchase.getOriginalJson(),purchase.getSignature(),true);
                                }
                            }else{
                                // A subscription SKU with no owned purchase is reported with
                                // success false and isRestore true.
                                sendPurchaseCallback(sku,false,inf.sku_currencycode,"INVALID","INVALID",true);
                            }
                        }
                        else {
                            // An owned in-app SKU that is not in pendingSkus is a consumable that
                            // was never consumed. Consuming it now routes its grant through
                            // consumeListener, which reports it as a new purchase with isRestore
                            // false.
                            if(!pendingSkus.containsKey(sku)){ //消耗品
                                if(purchase != null){
                                    try{
                                        billingHelper.consumeAsync(inv.getPurchase(sku),consumeListener);
                                    }catch(IabHelper.IabAsyncInProgressException e){
                                        // 未消耗的产品无法在google play购买
                                    }
                                }
                            }else{
                                // 可以恢复购买的产品(商家的实际产品)
                                if (purchase != null) {
                                    // An owned kept item is delivered again on every inventory
                                    // result. With verification, queuePurchase's duplicate check
                                    // on the order id keeps it from being queued twice while it is
                                    // still pending.
                                    if (isServerVerificationEnabled()){
                                        queuePurchase(purchase,1,1);
                                    }else{
                                        sendPurchaseCallback(sku, true, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), true);

                                    }
                                }
                            }
                        }
                    }else{
                        // A requested SKU with no store details gets its own INVALID price
                        // callback, so one query can mix good and INVALID results.
                        System.out.println("<=======> Can't get SkuDetails products");
                        sendProductPriceCallback("INVALID","INVALID","INVALID",false);
                    }
                }
                inventoryLock.unlock();
                inventory = inv;
            }
        }
    };

    //消耗监听
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener(){
        // Called after consumeAsync, both for fresh consumables from purchaseListener and for
        // leftover ones found by inventoryListener. Every path here reports isRestore false.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result){
            isBusy=false;
            // Without a Purchase object the SKU is unknown, so lastSku names it in the failure
            // callback.
            if (purchase == null){
                sendPurchaseCallback(lastSku,false,"INVALID","INVALID","INVALID",false);
                return;
            }
            if(billingHelper == null){
                sendPurchaseCallback(purchase.getSku(),false,"INVALID","INVALID","INVALID",false);
                return;
            }
            if (result.isSuccess()) {
                if(inventory!=null){
                }
                //保存购买信息
                savePurchase(purchase);

                // Only the map lookup is locked. The InventoryInfo read afterwards is the object
                // that was in the map at that moment.
                inventoryLock.lock();
                InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                inventoryLock.unlock();
                if (inf != null) {
                    // With verification on, the consumed item is queued as an in-app order (type
                    // 1) that is not a restore. Its grant callback comes later, from the server
                    // reply or the checker thread.
                    if (isServerVerificationEnabled()) {
                        queuePurchase(purchase, 1, 0); //store prize,and send to server to verify
                    }
                    else
                    {
                        // Without verification, the grant callback goes out first, followed by the
                        // same analytics events as the other purchase paths.
                        sendPurchaseCallback(purchase.getSku(), true, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), false); //直接给与奖励
                        //google统计
                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), inf.sku_currencycode, 1, Double.valueOf(inf.sku_priceIncents) / 1e3, purchase.getOriginalJson(), purchase.getSignature());
                        if(AdPlugIn.getIsUseGameAnalytics())
                            GameAnalytics.addBusinessEventWithCurrency(inf.sku_currencycode,inf.sku_priceIncents,"",purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                        // Named from the SKU text after its last dot, as in inventoryListener.
                        int indexSubStart2 = purchase.getSku().lastIndexOf(".");
                        String strTemp2 = purchase.getSku();
                        if(-1 != indexSubStart2)
                            strTemp2 = purchase.getSku().substring(indexSubStart2+1);
                        String strEvnet2 = "_purchase_" + strTemp2;
                        if(AdPlugIn.isCanSendTenjinEvent())
                            AdPlugIn.tenjinEvent(strEvnet2);
                        int iPofileAddOne = AdPlugIn.addPurchaseCount();
                        if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                            AdPlugIn.firebaseEvent("mt"+strEvnet2);
                            //firebase set userproperty
                            AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                        }
                        if(AdPlugIn.getIsUseTGAAnalytics()) {
                            AdPlugIn.TGAEvent("tga"+strEvnet2,"");
                            JSONObject propertyObjectInt = new JSONObject();
                            try {
                                propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(AdPlugIn.getIsUseFacebook()) {
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent(strEvnet2);
                            Bundle parameters = new Bundle();
                            parameters.putInt("_purchase_solbevio", iPofileAddOne);
                            AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse graphResponse) {

                                }
                            });
                        }
                    }
                } else {
                    // When the SKU was never queried there is no price. The callback carries
                    // INVALID as currency, Tenjin gets USD with revenue 0.0, and GameAnalytics is
                    // skipped.
                    if (isServerVerificationEnabled()) {
                        queuePurchase(purchase, 1, 0);
                    } else {
                        sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
                        //google统计
                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), "USD", 1, 0.0, purchase.getOriginalJson(), purchase.getSignature());
                        int indexSubStart3 = purchase.getSku().lastIndexOf(".");
                        String strTemp3 = purchase.getSku();
                        if(-1 != indexSubStart3)
                            strTemp3 = purchase.getSku().substring(indexSubStart3+1);
                        String strEvnet3 = "_purchase_" + strTemp3;
                        if(AdPlugIn.isCanSendTenjinEvent())
                            AdPlugIn.tenjinEvent(strEvnet3);
                        int iPofileAddOne = AdPlugIn.addPurchaseCount();
                        if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                            AdPlugIn.firebaseEvent("mt"+strEvnet3);
                            //firebase set userproperty
                            AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                        }
                        if(AdPlugIn.getIsUseTGAAnalytics()) {
                            AdPlugIn.TGAEvent("tga"+strEvnet3,"");
                            JSONObject propertyObjectInt = new JSONObject();
                            try {
                                propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if(AdPlugIn.getIsUseFacebook()) {
                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                            logger.logEvent(strEvnet3);
                            Bundle parameters = new Bundle();
                            parameters.putInt("_purchase_solbevio", iPofileAddOne);
                            AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse graphResponse) {

                                }
                            });
                        }
                    }
                }
            } else {
                // A failed consume is reported with success false but keeps the purchase data. The
                // item stays owned, so a later inventory result will try to consume it again.
                sendPurchaseCallback(purchase.getSku(),false,"INVALID",purchase.getOriginalJson(),purchase.getSignature(),false);
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Receives the outcome of launchPurchase. A failure ends in one callback. A success is
        // checked against developerPayload and then granted directly, queued for verification, or
        // consumed first, depending on pendingSkus.
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Cleared first, so new requests are accepted whichever path is taken below.
            isBusy = false;
            if (billingHelper == null) {
                sendPurchaseCallback(lastSku, false, "INVALID", "INVALID", "INVALID", false);
                return;
            }
            if (result.isFailure()) {
                Log.e("iapclass", "purchase failed:" + result.getResponse() + "msg:" + result.getMessage());
                // 7: item already owned
                if (result.getResponse() == 7) {
                    // An already-owned item is treated as a restore, so isRestore is true in
                    // callbacks and 1 when queued.
                    if (purchase != null) {
                        inventoryLock.lock();
                        // Looked up only for its currency code. A missing entry gives INVALID in
                        // the callback but does not change the outcome.
                        InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                        inventoryLock.unlock();
                        if (inf != null) {
                            //restore
                            if (isServerVerificationEnabled()) {
                                // purchaseType is 2 for items of type subs and 1 for anything
                                // else. verifyPurchaseOnServer later uses it to pick the endpoint.
                                int purchaseType=purchase.getItemType().equalsIgnoreCase("subs")?2:1;
                                queuePurchase(purchase,purchaseType,1);
                            } else {
                                sendPurchaseCallback(purchase.getSku(), true, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), true);
                            }
                        } else {
                            if (isServerVerificationEnabled()) {
                                int purchaseType=purchase.getItemType().equalsIgnoreCase("subs")?2:1;
                                queuePurchase(purchase,purchaseType,1);
                            } else {
                                sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), true);
                            }
                        }
                    } else {
                        // With no Purchase object, the restore is still reported as a success,
                        // named by lastSku and carrying INVALID data.
                        sendPurchaseCallback(lastSku, true, "INVALID", "INVALID", "INVALID", true);
                    }
                } else {
                    // Every other failure code is reported as a failed, non-restore purchase, with
                    // the purchase data when a Purchase exists.
                    if (purchase != null) {
                        inventoryLock.lock();
                        InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                        inventoryLock.unlock();
                        if ( inf != null) {
                            sendPurchaseCallback(purchase.getSku(), false, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), false);
                        } else {
                            sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
                        }
                    } else {
                        sendPurchaseCallback(lastSku, false, "INVALID", "INVALID", "INVALID", false);
                    }
                }
                return;
            }
            if (purchase != null) {
                // A payload mismatch, including a null payload, rejects the purchase without
                // granting or consuming it.
                if (!hasDeveloperPayload(purchase)) {
                    inventoryLock.lock();
                    InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                    inventoryLock.unlock();
                    if (inf != null) {
                        sendPurchaseCallback(purchase.getSku(), false, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), false);
                    } else {
                        sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
                    }
                } else {
                    if (pendingSkus.containsKey(purchase.getSku())) { // 可以恢复购买的产品or subscribe
                        if(inventory!=null){
                        }
                        //保存购买信息
                        savePurchase(purchase);
                        // 服务端验证后给与奖励
                        inventoryLock.lock();
                        // Read once; the analytics calls below use its currency and
                        // sku_priceIncents.
                        final InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                        inventoryLock.unlock();
                        if (inf != null) {
                            // With verification on, nothing is granted here. queuePurchase stores
                            // the order and asks the server, and the grant follows an accepted
                            // reply.
                            if (isServerVerificationEnabled()) {
                                int purchaseType=purchase.getItemType().equalsIgnoreCase("subs")?2:1;
                                queuePurchase(purchase,purchaseType,0);//customer get prize
                            } else {
                                sendPurchaseCallback(purchase.getSku(), true, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), false);
                                //google统计
                                if(AdPlugIn.getIsUseTenjin() || AdPlugIn.getIsUseGameAnalytics()) {
                                // Subscriptions are checked against
                                // GOOGLE_IAP_SUBSCRIPTIONS_ORDERID. A SKU ending in week sends
                                // events only when the file already has entries, while any other
                                // subscription always sends them. In both cases the order id is
                                // recorded afterwards.
                                if(purchase.getItemType().equalsIgnoreCase("subs")) {
                                    //已经发过tenjin google订阅平台的购买事件
                                    SharedPreferences preferences = activity.getSharedPreferences("GOOGLE_IAP_SUBSCRIPTIONS_ORDERID", 0);
                                    // com.game.vip.week matches this check, but
                                    // com.game.vip.weekly does not.
                                    if (purchase.getSku().endsWith("week")) {
                                        Map<String, ?> allhasdata = preferences.getAll();
                                        if (!allhasdata.isEmpty()) {
                                            if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                                TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), inf.sku_currencycode, 1, Double.valueOf(inf.sku_priceIncents) / 1e3, purchase.getOriginalJson(), purchase.getSignature());
                                            if(AdPlugIn.getIsUseGameAnalytics())
                                                GameAnalytics.addBusinessEventWithCurrency(inf.sku_currencycode,inf.sku_priceIncents,"",purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                            int indexSubStart3 = purchase.getSku().lastIndexOf(".");
                                            String strTemp3 = purchase.getSku();
                                            if (-1 != indexSubStart3)
                                                strTemp3 = purchase.getSku().substring(indexSubStart3 + 1);
                                            String strEvnet3 = "_purchase_" + strTemp3;
                                            if(AdPlugIn.isCanSendTenjinEvent())
                                                AdPlugIn.tenjinEvent(strEvnet3);
                                            int iPofileAddOne = AdPlugIn.addPurchaseCount();
                                            if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                                                AdPlugIn.firebaseEvent("mt" + strEvnet3);
                                                //firebase set userproperty
                                                AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                                            }
                                            if(AdPlugIn.getIsUseTGAAnalytics()) {
                                                AdPlugIn.TGAEvent("tga" + strEvnet3,"");
                                                JSONObject propertyObjectInt = new JSONObject();
                                                try {
                                                    propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                                    AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if(AdPlugIn.getIsUseFacebook()) {
                                                AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                                logger.logEvent(strEvnet3);
                                                Bundle parameters = new Bundle();
                                                parameters.putInt("_purchase_solbevio", iPofileAddOne);
                                                AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                                    @Override
                                                    public void onCompleted(GraphResponse graphResponse) {

                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                            TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), inf.sku_currencycode, 1, Double.valueOf(inf.sku_priceIncents) / 1e3, purchase.getOriginalJson(), purchase.getSignature());
                                        if(AdPlugIn.getIsUseGameAnalytics())
                                            GameAnalytics.addBusinessEventWithCurrency(inf.sku_currencycode,inf.sku_priceIncents,"",purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                        int indexSubStart3 = purchase.getSku().lastIndexOf(".");
                                        String strTemp3 = purchase.getSku();
                                        if (-1 != indexSubStart3)
                                            strTemp3 = purchase.getSku().substring(indexSubStart3 + 1);
                                        String strEvnet3 = "_purchase_" + strTemp3;
                                        if(AdPlugIn.isCanSendTenjinEvent())
                                            AdPlugIn.tenjinEvent(strEvnet3);
                                        int iPofileAddOne = AdPlugIn.addPurchaseCount();
                                        if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                                            AdPlugIn.firebaseEvent("mt" + strEvnet3);
                                            //firebase set userproperty
                                            AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                                        }
                                        if(AdPlugIn.getIsUseTGAAnalytics()) {
                                            AdPlugIn.TGAEvent("tga" + strEvnet3,"");
                                            JSONObject propertyObjectInt = new JSONObject();
                                            try {
                                                propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                                AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if(AdPlugIn.getIsUseFacebook()) {
                                            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                            logger.logEvent(strEvnet3);
                                            Bundle parameters = new Bundle();
                                            parameters.putInt("_purchase_solbevio", iPofileAddOne);
                                            AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                                @Override
                                                public void onCompleted(GraphResponse graphResponse) {

                                                }
                                            });
                                        }
                                    }
                                    // Runs after both branches, even when no event was sent, so
                                    // inventoryListener later finds this order id already recorded
                                    // and reports nothing for it.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt(purchase.getOrderId(), 1);
                                    editor.apply();
                                }
                                else
                                {
                                    // Kept non-subscription items send their analytics once, here.
                                    if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                        TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), inf.sku_currencycode, 1, Double.valueOf(inf.sku_priceIncents) / 1e3, purchase.getOriginalJson(), purchase.getSignature());
                                    if(AdPlugIn.getIsUseGameAnalytics())
                                        GameAnalytics.addBusinessEventWithCurrency(inf.sku_currencycode,inf.sku_priceIncents,"",purchase.getSku(), "", purchase.getOriginalJson(), "google_play", purchase.getSignature());
                                    int indexSubStart3 = purchase.getSku().lastIndexOf(".");
                                    String strTemp3 = purchase.getSku();
                                    if (-1 != indexSubStart3)
                                        strTemp3 = purchase.getSku().substring(indexSubStart3 + 1);
                                    String strEvnet3 = "_purchase_" + strTemp3;
                                    if(AdPlugIn.isCanSendTenjinEvent())
                                        AdPlugIn.tenjinEvent(strEvnet3);
                                    int iPofileAddOne = AdPlugIn.addPurchaseCount();
                                    if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                                        AdPlugIn.firebaseEvent("mt" + strEvnet3);
                                        //firebase set userproperty
                                        AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                                    }
                                    if(AdPlugIn.getIsUseTGAAnalytics()) {
                                        AdPlugIn.TGAEvent("tga" + strEvnet3,"");
                                        JSONObject propertyObjectInt = new JSONObject();
                                        try {
                                            propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                            AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if(AdPlugIn.getIsUseFacebook()) {
                                        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                        logger.logEvent(strEvnet3);
                                        Bundle parameters = new Bundle();
                                        parameters.putInt("_purchase_solbevio", iPofileAddOne);
                                        AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                            @Override
                                            public void onCompleted(GraphResponse graphResponse) {

                                            }
                                        });
                                    }
                                }
                                }
                            }
                        } else {
                            // No queried price for this SKU, so the same INVALID currency and USD
                            // 0.0 Tenjin fallback apply as in consumeListener.
                            if (isServerVerificationEnabled()) {
                                int purchaseType=purchase.getItemType().equalsIgnoreCase("subs")?2:1;
                                queuePurchase(purchase,purchaseType,0);//customer get prize
                            } else {
                                sendPurchaseCallback(purchase.getSku(), true, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
                                //google统计
                                if(AdPlugIn.getIsUseTenjin() && AdPlugIn.getIsTenjinInitSuccess())
                                    TenjinSDK.getInstance(activity, AdPlugIn.getTenjinApiKey()).transaction(purchase.getSku(), "USD", 1, 0.0, purchase.getOriginalJson(), purchase.getSignature());
                                int indexSubStart3 = purchase.getSku().lastIndexOf(".");
                                String strTemp3 = purchase.getSku();
                                if(-1 != indexSubStart3)
                                    strTemp3 = purchase.getSku().substring(indexSubStart3+1);
                                String strEvnet3 = "_purchase_" + strTemp3;
                                if(AdPlugIn.isCanSendTenjinEvent())
                                    AdPlugIn.tenjinEvent(strEvnet3);
                                int iPofileAddOne = AdPlugIn.addPurchaseCount();
                                if(AdPlugIn.getIsUseFireBaseAnalytics()) {
                                    AdPlugIn.firebaseEvent("mt"+strEvnet3);
                                    //firebase set userproperty
                                    AdPlugIn.firebaseSetUserProperty("mt_purchase_solbevio", String.valueOf(iPofileAddOne));
                                }
                                if(AdPlugIn.getIsUseTGAAnalytics()) {
                                    AdPlugIn.TGAEvent("tga"+strEvnet3,"");
                                    JSONObject propertyObjectInt = new JSONObject();
                                    try {
                                        propertyObjectInt.put("tga_purchase_solbevio", iPofileAddOne);
                                        AdPlugIn.setTGAUserProperties(propertyObjectInt.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if(AdPlugIn.getIsUseFacebook()) {
                                    AppEventsLogger logger = AppEventsLogger.newLogger(activity);
                                    logger.logEvent(strEvnet3);
                                    Bundle parameters = new Bundle();
                                    parameters.putInt("_purchase_solbevio", iPofileAddOne);
                                    AppEventsLogger.updateUserProperties(parameters, new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse graphResponse) {

                                        }
                                    });
                                }
                            }
                        }
                    } else { // 消耗品
                        // Consumables are granted only after a successful consume, in
                        // consumeListener. If another async operation blocks the consume, the
                        // purchase is reported as failed and stays owned until a later inventory
                        // result consumes it.
                        try {
                            billingHelper.consumeAsync(purchase, consumeListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            inventoryLock.lock();
                            InventoryInfo inf = inventoryInfos.get(purchase.getSku());
                            inventoryLock.unlock();
                            if (inf != null) {
                                sendPurchaseCallback(purchase.getSku(), false, inf.sku_currencycode, purchase.getOriginalJson(), purchase.getSignature(), false);
                            } else {
                                sendPurchaseCallback(purchase.getSku(), false, "INVALID", purchase.getOriginalJson(), purchase.getSignature(), false);
                            }
                        }
                    }
                }
            } else {
                // A success without a Purchase object is reported as a failure for lastSku.
                sendPurchaseCallback(lastSku,false,"INVALID","INVALID","INVALID",false);
            }
        }
    };

    //保存购买信息
    private void savePurchase(Purchase p) {
        // Builds a fresh Purchase from the item type, original JSON and signature, and stores it
        // by SKU. If that JSON fails to parse, the map is left unchanged.
        try {
            Purchase restore = new Purchase(p.getItemType(), p.getOriginalJson(), p.getSignature());
            restoredPurchases.put(p.getSku(), restore);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //用cocos方式，callback返回
    private void sendPurchaseCallback(String productID,Boolean success,String currencycode,String productInfo,String productSignature,Boolean isRestore){
        //callback for cocos2dx
        Log.d("AdPlugInIapLog", "purchasecallback:"+productID+","+success+","+currencycode+","+isRestore);
        //cocos by cocos2dx
        if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX)
            AdPlugIn.nativePurchaseID(productID,success,isRestore);
        //cocos by unity
        else if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY)
        {
            // Unity receives all six values, while the Cocos2d-x branch above passes only the id,
            // success and isRestore. When no Unity interface is registered or no call type
            // matches, the result is only logged and never reaches the game.
            if(AdPlugIn.callbackinterfaceforunity!=null)
                AdPlugIn.callbackinterfaceforunity.onPurchaseIDListener(productID,success,currencycode,productInfo,productSignature,isRestore);
            else
                Log.e("IAPCLASS unity","AdPlugIn.callbackinterfaceforunity == null");
        }
        else
            Log.e("IAPCLASS","NO CALL TYPE");
    }
    /**
     * Dispatches like sendPurchaseCallback. productPrice is the store's formatted price string;
     * failed queries pass INVALID for all three strings with IsPriceGet false.
     */
    private void sendProductPriceCallback(String productID,String currencycode,String productPrice,boolean IsPriceGet){
        //callback for cocos2dx
        if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYCOCOS2DX)
            AdPlugIn.nativeGetProductPrice(productID,currencycode,productPrice,IsPriceGet);
            //cocos by unity
        else if(AdPlugIn.call_type == CallType.CALLTYPE_CALLBYUNITY)
        {
            if(AdPlugIn.callbackinterfaceforunity!=null)
                AdPlugIn.callbackinterfaceforunity.onGetProductPriceListener(productID,currencycode,productPrice,IsPriceGet);
            else
                Log.e("IAPCLASS unity","AdPlugIn.callbackinterfaceforunity == null");
        }
        else
            Log.e("IAPCLASS","NO CALL TYPE");
    }
    //恢复补单
    private void resumePendingPurchases(){
        // purchase_incomplete is the file that savePendingPurchases writes: one string entry per
        // order key, holding that order's JSON.
        SharedPreferences sp = activity.getSharedPreferences("purchase_incomplete", 0);
        Map<String,?> all = sp.getAll();
        // Save in memory the pendingPurchase store.
        storeLock.lock();
        Set<? extends Map.Entry<String, ?>> rawPendingPurchases = all.entrySet();
        // The try surrounds the whole loop, so a value that fails to parse ends loading at that
        // entry.
        try {
            for (Map.Entry<String, ?> onePendingPurchaseRaw : rawPendingPurchases) {
                // Values are read as strings because savePendingPurchases writes them with
                // putString.
                JSONObject temPurchase = new JSONObject((String) onePendingPurchaseRaw.getValue());
                pendingPurchases.put(onePendingPurchaseRaw.getKey(), temPurchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        storeLock.unlock();
        //start checking
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Loops forever. Under storeLock it walks every pending order and acts on its
                // purchasestate bits: bit 0 (1) means awaiting the server, bit 1 (2) means remove,
                // and bit 4 (16) means grant sent. Outside the lock it then saves and sends the
                // collected grant callbacks, and finally sleeps.
                while(true){
                    // Rebuilt on every pass, so nothing is carried over from the previous cycle.
                    List<String> needDeletePurchases = new ArrayList<String>();
                    List<JSONObject> allCompletePurchases = new ArrayList<JSONObject>();
                    // Records an in-memory bit 4 update, so the map is saved even when nothing is
                    // removed.
                    Boolean dataChanged = false;
                    storeLock.lock();
                    Set<Map.Entry<String, JSONObject>> rawPendingPurchases = pendingPurchases.entrySet();
                    for (Map.Entry<String, JSONObject> onePendingPurchaseRaw : rawPendingPurchases) {
                        JSONObject temPurchase = onePendingPurchaseRaw.getValue();
                        try{
                            int state = temPurchase.getInt("purchasestate");
                                // Bit 0 set (state 1, as queuePurchase writes it) means the server
                                // has not accepted the order yet, so it is sent again. The reply
                                // is applied later by the OkHttp callback, not during this pass.
                                if(( 1 == (state & (1<<0)) )){
                                    verifyPurchaseOnServer(temPurchase.getString("purchaseinfo"),temPurchase.getString("signature"),temPurchase.getInt("purchasetype"));
                            }else if(2 == (state & (1<<1))){
                                // Bit 1 set marks the entry for removal without any callback.
                                needDeletePurchases.add(onePendingPurchaseRaw.getKey());
                            }else if(0 == (state & (1<<4))){
                                // Reached when bits 0, 1 and 4 are all clear, meaning the order
                                // still needs its grant callback. Its details are copied for use
                                // after the lock is released, and bit 4 is set in memory before
                                // any callback is sent.
                                Boolean isRestore = false;
                                if(0 != temPurchase.getInt("isrestore")){
                                    isRestore = true;
                                }
                                int purchasetype = temPurchase.getInt("purchasetype");
                                String productID = "";
                                // The product id comes from the productId field of the stored
                                // purchase JSON.
                                JSONObject tempPurchaseDetails = new JSONObject(temPurchase.getString("purchaseinfo"));
                                productID = tempPurchaseDetails.getString("productId");
                                JSONObject tempCallBackDetail = new JSONObject();
                                tempCallBackDetail.put("productId",productID);
                                tempCallBackDetail.put("isrestore",isRestore);
                                tempCallBackDetail.put("purchaseinfo",temPurchase.getString("purchaseinfo"));
                                tempCallBackDetail.put("signature",temPurchase.getString("signature"));
                                allCompletePurchases.add(tempCallBackDetail);
                                // For state 0 this gives 16, which the check below removes in the
                                // same pass.
                                state |= (1<<4);
                                temPurchase.put("purchasestate",state);
                                pendingPurchases.put(onePendingPurchaseRaw.getKey(),temPurchase);
                                dataChanged = true;
                            }
                            // Only a state of exactly 16 is removed here; 16 combined with other
                            // bits stays in the map.
                            if( (1<<4) == state){
                                needDeletePurchases.add(onePendingPurchaseRaw.getKey());
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    //delete product
                    if(!needDeletePurchases.isEmpty()){
                        // Removal waits until the walk over the entry set has finished, so the set
                        // is not changed while it is being iterated.
                        int deleteSize = needDeletePurchases.size();
                        for(int i = 0; i< deleteSize; i++){
                            pendingPurchases.remove(needDeletePurchases.get(i));
                        }
                    }
                    // Released before saving and calling back, so the game's callbacks run without
                    // storeLock held.
                    storeLock.unlock();
                    // Grant callbacks go out only after the changed map has been committed. By
                    // then the file already shows bit 4 set or the entry removed.
                    if( (!needDeletePurchases.isEmpty()) || dataChanged ){
                        //需要更改了本地数据
                        if(savePendingPurchases()){
                            //send prize
                            int prizeSize = allCompletePurchases.size();
                            for(int i = 0; i< prizeSize; i++){
                                JSONObject tempPurchaseInfo = allCompletePurchases.get(i);
                                try {
                                    String sendProductID = tempPurchaseInfo.getString("productId");
                                    inventoryLock.lock();
                                    InventoryInfo inf = inventoryInfos.get(sendProductID);
                                    inventoryLock.unlock();
                                    if(inf != null){
                                        // The isrestore value stored at queue time becomes the
                                        // callback's isRestore flag.
                                        sendPurchaseCallback( sendProductID,true,inf.sku_currencycode,tempPurchaseInfo.getString("purchaseinfo"),tempPurchaseInfo.getString("signature"),tempPurchaseInfo.getBoolean("isrestore"));
                                    }else{
                                        sendPurchaseCallback( sendProductID,true,"INVALID",tempPurchaseInfo.getString("purchaseinfo"),tempPurchaseInfo.getString("signature"),tempPurchaseInfo.getBoolean("isrestore"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    try {
                    	// The first sleep is 10 s and every later one is 120 s. An interrupt is
                    	// printed, and the loop continues.
                    	if(isFirstRun){
                    		isFirstRun=false;
                    		Thread.sleep(shortDelayMs);
                    	}else{
                    		Thread.sleep(longDelayMs);
                    	}
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * 需要验证订单，则到服务端请求，参数：
     *  userinfo: 广告id、包名、系统与应用版本、国家、语言、机型、商品列表及签名
     *  purchaseinfo: google play 订单原始数据
     */
    private void verifyPurchaseOnServer(String purchaseData,String signature,int purchasetype){
        // userinfo is rebuilt on every attempt from current device, app and price data.
        JSONObject purchaseinfo = new JSONObject();
        AdvertisingIdClient.Info tempIdInfo = AdPlugIn.getAdvertisInfo();
        // Without advertising info or an activity, nothing is sent. The order keeps bit 0, so the
        // checker thread retries it on its next pass.
        if(tempIdInfo==null || activity==null)
        {
            Log.d("AdPlugInIapLog","no adinfo");
            return;
        }
        try {
            purchaseinfo.put("advertiseid",tempIdInfo.getId());
            purchaseinfo.put("bundleid",activity.getApplicationContext().getPackageName());
            purchaseinfo.put("limitadtrack",tempIdInfo.isLimitAdTrackingEnabled()?"1":"0");
            purchaseinfo.put("osversion",String.valueOf(Build.VERSION.SDK_INT));
            // appversion joins versionName and versionCode with a dot, so 1.2.3 and 45 give
            // 1.2.3.45.
            purchaseinfo.put("appversion",activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(),0).versionName
                    +"."+activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(),0).versionCode);
            purchaseinfo.put("country",activity.getResources().getConfiguration().locale.getCountry());
            purchaseinfo.put("osversionrelease",String.valueOf(Build.VERSION.RELEASE));
            purchaseinfo.put("buildid",String.valueOf(Build.ID));
            purchaseinfo.put("locale", Locale.getDefault().toString());
            purchaseinfo.put("devicemodel",Build.MODEL);
            if(AdPlugIn.getIsUseTGAAnalytics()) {
                purchaseinfo.put("tgaappid", AdPlugIn.getTGAAppID());
                String mTGADistinctId = ThinkingAnalyticsSDK.sharedInstance().getDistinctId();
                // A missing distinct id is sent as the string 0.
                if (null == mTGADistinctId)
                    mTGADistinctId = "0";
                purchaseinfo.put("tgadistinctid", mTGADistinctId);
            }
            JSONArray jsonproducts = new JSONArray();
            inventoryLock.lock();
            Set<Map.Entry<String, InventoryInfo>> allproducts = inventoryInfos.entrySet();
            for(Map.Entry<String,InventoryInfo> entry:allproducts){
                String skuname = entry.getKey();
                InventoryInfo invt_I = entry.getValue();
                JSONObject jobj = new JSONObject();
                jobj.put("name",skuname);
                // Each queried SKU is listed with its price as sku_priceIncents / 1000 (4990
                // becomes 4.99) and its currency code.
                jobj.put("price",String.valueOf((double)Double.valueOf(invt_I.sku_priceIncents)/1000));
                jobj.put("currency",invt_I.sku_currencycode);
                jsonproducts.put(jobj);
            }
            inventoryLock.unlock();
            purchaseinfo.put("products",jsonproducts);
            purchaseinfo.put("signature",signature);
            String verifyUrl = "https://www.verify-server.example/android/";
            // The base address switches to the debug server when AdPlugIn reports debug purchase
            // mode.
            if(AdPlugIn.getIsDebugPurchaseWithServer())
            {
                verifyUrl = "https://www.verify-debug.example/android/";
            }
            // purchasetype 1 selects the in-app endpoint; every other value, which queuePurchase
            // callers set to 2, selects the subscription endpoint.
            if(purchasetype == 1){
                verifyUrl = verifyUrl + "inapppurchase";
            }else{
                verifyUrl = verifyUrl + "subscription";
            }
            //http request
            OkHttpClient client = new OkHttpClient();
            // userinfo carries the JSON built above, including the signature, and purchaseinfo
            // carries the raw purchase JSON.
            RequestBody postBody = new FormBody.Builder()
                    .add("userinfo",purchaseinfo.toString())
                    .add("purchaseinfo",purchaseData)
                    .build();

            Request request = new Request.Builder()
                    .post(postBody)
                    .url(verifyUrl).build();

            Call call = client.newCall(request);
            // enqueue returns at once. The reply is handled on an OkHttp worker thread, where
            // pendingPurchases is touched only under storeLock.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure changes nothing, so the order stays pending for the
                    // checker thread.
                    Log.e("AdPlugInIapLog", "Okhttp onFailure"+e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any status other than 200 also leaves the order pending for a later retry.
                    if( 200 != response.code()){
                        Log.w("AdPlugInIapLog", "okhttp success, status code:"+response.code());
                        response.close();
                    }else {
                        // The body is read as one string and parsed as a JSON object. Invalid JSON
                        // lands in the catch below, leaving the order unchanged.
                        String result = response.body().string();
                        try {
                            JSONObject tempPrizeInfo = new JSONObject(result);
                            // A reply without result or orderid is ignored, so the order keeps bit
                            // 0 and is sent again on the next pass.
                            if( (null == storeLock) || (!tempPrizeInfo.has("result")) || (!tempPrizeInfo.has("orderid"))){
                                Log.e("AdPlugInIapLog","result data error!");
                                //still has data,wait for next check
                        }else{
                                int verifyResult = tempPrizeInfo.optInt("result");
                                // orderid must equal the key that queuePurchase used, either the
                                // order id or the purchase time when the id was empty, for the
                                // reply to find its entry.
                                String purchaseID = tempPrizeInfo.optString("orderid");
                                // A result of 0 or 2 counts as accepted. Any other value rejects
                                // the order, which is then removed and reported as a failed
                                // purchase.
                                if((0 != verifyResult) && (2 != verifyResult)) {
                                    //服务器拒绝订单，删除本地信息并回调失败
                                    storeLock.lock();
                                    //检测是否有本地信息
                                    if( !pendingPurchases.containsKey(purchaseID)){
                                        //没有数据,跳过
                                    	Log.d("AdPlugInIapLog", "result no pruchase info!");
                                        storeLock.unlock();
                                    } else {
                                        //has data,get pruchase info,
                                        JSONObject tempPurchaseInfo = pendingPurchases.get(purchaseID);
                                        int purchasetype = tempPurchaseInfo.getInt("purchasetype");
                                        Boolean isRestore = false;
                                        if (0 != tempPurchaseInfo.getInt("isrestore")) {
                                            isRestore = true;
                                        }
                                        String productID = "";
                                        JSONObject tempPurchaseDetails = new JSONObject(tempPurchaseInfo.getString("purchaseinfo"));
                                        productID = tempPurchaseDetails.getString("productId");
                                        // Removed under the lock, then saved and reported after
                                        // the lock is released.
                                        pendingPurchases.remove(purchaseID);
                                        storeLock.unlock();
                                        // The failure callback is sent only if the removal was
                                        // saved.
                                        if (savePendingPurchases()) {
                                            if (productID == null || productID.isEmpty()) {
                                                //product id error,
                                            } else {
                                                inventoryLock.lock();
                                                InventoryInfo inf = inventoryInfos.get(productID);
                                                inventoryLock.unlock();
                                                String currencycode = "INVALID";
                                                if (inf != null)
                                                    currencycode = inf.sku_currencycode;
                                                sendPurchaseCallback(productID, false, currencycode, tempPurchaseInfo.getString("purchaseinfo"), tempPurchaseInfo.getString("signature"), isRestore);
                                            }
                                        } else {
                                            Log.d("AdPlugInIapLog", "save purchase info to file failed!");
                                        }
                                    }
                                }else{
                                    //已验证，给与奖励(服务器告知订单已经添加或者订单已拥有，客户端直接发奖励,设置状态16)
                                    storeLock.lock();
                                    //检测是否有本地信息
                                    if(!pendingPurchases.containsKey(purchaseID)){
                                        //没有数据,跳过
                                        Log.d("AdPlugInIapLog", "result no pruchase info!");
                                        storeLock.unlock();
                                    }else{
                                        //has data
                                        JSONObject tempPurchaseInfo = pendingPurchases.get(purchaseID);
                                        if(!tempPurchaseInfo.has("purchasestate")){
                                            //exception data
                                            Log.d("AdPlugInIapLog", "unexpect error! no purchasestate!");
                                            storeLock.unlock();
                                        }else {
                                            int state = tempPurchaseInfo.getInt("purchasestate");
                                            // Clearing bit 0 marks the order as accepted; a
                                            // freshly queued state of 1 becomes 0.
                                            state = state & (~(1 << 0>>0));
                                            tempPurchaseInfo.put("purchasestate", state);
                                            pendingPurchases.put(purchaseID, tempPurchaseInfo);
                                            int purchasetype = tempPurchaseInfo.getInt("purchasetype");
                                            Boolean isRestore = false;
                                            if (0 != tempPurchaseInfo.getInt("isrestore")) {
                                                isRestore = true;
                                            }
                                            String productID = "";
                                            // Only the first accepted reply reads productId and
                                            // sets bit 4. A repeated reply finds bit 4 already
                                            // set, leaves productID empty, and so sends no second
                                            // grant.
                                            if(( (1<<4) & state) == 0){
                                                JSONObject tempPurchaseDetails = new JSONObject(tempPurchaseInfo.getString("purchaseinfo"));
                                                productID = tempPurchaseDetails.getString("productId");
                                                state |= (1 << 4);
                                                tempPurchaseInfo.put("purchasestate", state);
                                                pendingPurchases.put(purchaseID, tempPurchaseInfo);
                                            }else
                                            {
                                            	Log.d("AdPlugInIapLog", "already received prize! not repeat give prize");
                                            }
                                            // A state of exactly 16 means the order is finished,
                                            // so it is removed. The map is saved before the grant
                                            // callback.
                                            if((1<<4) == state){
                                                pendingPurchases.remove(purchaseID);
                                            }
                                            storeLock.unlock();
                                            //send prize
                                            if (savePendingPurchases()) {
                                                if (productID == null || productID.isEmpty()) {
                                                    //product id error,
                                                } else {
                                                    inventoryLock.lock();
                                                    InventoryInfo inf = inventoryInfos.get(productID);
                                                    inventoryLock.unlock();
                                                    String currencycode = "INVALID";
                                                    if (inf != null)
                                                        currencycode = inf.sku_currencycode;
                                                    sendPurchaseCallback(productID, true, currencycode, tempPurchaseInfo.getString("purchaseinfo"), tempPurchaseInfo.getString("signature"), isRestore);
                                                }
                                            }
                                            else
                                            {
                                            	Log.d("AdPlugInIapLog", "save purchase to file failed");
                                                //save prize failed
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // the lock is only held when parsing failed inside a locked section
                            if (((ReentrantLock) storeLock).isHeldByCurrentThread()) {
                                storeLock.unlock();
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a purchase for server verification and asks the server at once. purchasetype is 1 for
     * in-app and 2 for subscriptions. isReStore is 0 or 1 and becomes the callback's isRestore
     * flag. The entry starts with purchasestate 1, meaning only bit 0 is set.
     */
    private void queuePurchase(Purchase purchase, int purchasetype, int isReStore) {
        // A null purchase is only logged; nothing is queued or reported.
        if( (purchase == null) || (null == storeLock) ){
        	Log.e("AdPlugInIapLog", "helper or purchase is null");
        }else{
            JSONObject orderinfo = new JSONObject();
            try {
                orderinfo.put("purchasestate",1);
                orderinfo.put("purchaseinfo",purchase.getOriginalJson());
                orderinfo.put("signature",purchase.getSignature());
                orderinfo.put("isrestore",isReStore);
                orderinfo.put("purchasetype",purchasetype);
                storeLock.lock();
                String orderid = purchase.getOrderId();
                // An order without an id is keyed by its purchase time, so a time of 123456
                // becomes the key 123456, which the server must echo back as orderid.
                if(orderid.isEmpty()){
                    //no order id,set time stamp
                    long timestamp = purchase.getPurchaseTime();
                    orderid = String.valueOf(timestamp);
                }
                // An order already queued is left untouched and not sent again from here, so
                // repeated restores of the same order neither duplicate the entry nor the request.
                // The checker thread keeps retrying it.
                if(pendingPurchases.containsKey(orderid)){
                    //already has data, do nothing
                    storeLock.unlock();
                }else{
                    pendingPurchases.put(orderid,orderinfo);
                    storeLock.unlock();
                    // A failed save does not stop the request. The entry stays in memory, and the
                    // next successful save writes it.
                    if(!savePendingPurchases()){
                    }
                    // Called after the lock is released; the reply is matched to the entry through
                    // orderid.
                    verifyPurchaseOnServer(purchase.getOriginalJson(),purchase.getSignature(),purchasetype);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //保存补单
    private boolean savePendingPurchases(){
        // Clears the file and rewrites it from a snapshot of the whole map, so it matches
        // pendingPurchases exactly, removals included.
        if(storeLock == null)
            return false;
        //store the data
        SharedPreferences.Editor sp = activity.getSharedPreferences("purchase_incomplete", 0).edit();
        // SharedPreferences applies clear before the puts at commit time, so the snapshot entries
        // written below survive it.
        sp.clear();
        storeLock.lock();
        Set<Map.Entry<String, JSONObject>> rawPendingPurchases = pendingPurchases.entrySet();
        for (Map.Entry<String, JSONObject> onePendingPurchaseRaw : rawPendingPurchases) {
            JSONObject temPurchase = onePendingPurchaseRaw.getValue();
            sp.putString(onePendingPurchaseRaw.getKey(),temPurchase.toString());
        }
        storeLock.unlock();
        // commit writes synchronously and returns false on failure. Callers use that result to
        // hold back callbacks.
        boolean commitsuccess = sp.commit();
        return commitsuccess;
    }

    /**
     * Re-evaluated at every decision point, so a change in AdPlugIn.getFrieBaseCfgLong for
     * openServer_google, or in the debug flag, applies to the next purchase event. Any value above
     * 0 turns verification on; otherwise only the debug flag can.
     */
    private boolean isServerVerificationEnabled(){
        if(AdPlugIn.getFrieBaseCfgLong("openServer_google") > 0)
            return true;
        else if(AdPlugIn.getIsDebugPurchaseWithServer())
            return true;
        return false;
    }
}
