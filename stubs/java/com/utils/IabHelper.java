// Stand-in for the Play store's in-app billing helper (com.utils.IabHelper): a store that answers unpaid.
// It has no products and no purchases, and every purchase flow ends cancelled, unless a test's own call
// adds a product (addProduct) or lets a SKU be bought (allowPurchase). Bought items stay owned until consumed.
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IabHelper {
    private static final String TAG = "Billing";

    // the store's state, shared by every helper in the process
    private static final Map<String, SkuDetails> products = new HashMap<>();
    private static final Set<String> buyable = new HashSet<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static int orderCount = 0;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private String asyncOperation;

    // the purchase flow waiting for its activity result
    private OnIabPurchaseFinishedListener flowListener;
    private int flowRequestCode;
    private String flowSku;
    private String flowType;
    private String flowPayload;

    public IabHelper(Context context, String base64PublicKey) {
        this.publicKey = base64PublicKey;
    }

    // test's own calls: the store's catalogue and the SKUs whose payment goes through
    public static void addProduct(String sku, String type, String price, String currencyCode, long priceMicros) {
        products.put(sku, new SkuDetails(type, price, currencyCode, priceMicros));
    }

    public static void allowPurchase(String sku) {
        buyable.add(sku);
    }

    public static void resetStore() {
        products.clear();
        buyable.clear();
        owned.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Log.d(TAG, "startSetup key=" + publicKey);
        // Setup always succeeds with response 0 and binds no service, so no setup failure is ever
        // reported, unlike IabHelper, which reports one when billing is unavailable.
        handler.post(() -> listener.onIabSetupFinished(new IabResult(0, "Setup successful.")));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(true, null, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync("queryInventory");
        Log.d(TAG, "queryInventoryAsync details=" + querySkuDetails + " items=" + moreItemSkus + " subs=" + moreSubsSkus);
        final Inventory inv = new Inventory();
        inv.purchases.putAll(owned);
        if (querySkuDetails) {
            addDetails(inv, new ArrayList<>(owned.keySet()), null);
            addDetails(inv, moreItemSkus, "inapp");
            addDetails(inv, moreSubsSkus, "subs");
        }
        handler.post(() -> {
            asyncOperation = null;
            listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
        });
    }

    private static void addDetails(Inventory inv, List<String> skus, String type) {
        if (skus == null) {
            return;
        }
        for (String sku : skus) {
            SkuDetails d = products.get(sku);
            if (d != null && (type == null || type.equals(d.getType()))) {
                inv.skuDetails.put(sku, d);
            }
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchFlow(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(act, sku, "subs", requestCode, listener, extraData);
    }

    private void launchFlow(Activity act, String sku, String type, int requestCode,
                            OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException {
        // Nothing here checks that startSetup has finished, while IabHelper throws
        // IllegalStateException when setup is not done.
        startAsync("launchPurchaseFlow");
        Log.d(TAG, "launchPurchaseFlow sku=" + sku + " type=" + type + " requestCode=" + requestCode + " payload=" + payload);
        flowListener = listener;
        flowRequestCode = requestCode;
        flowSku = sku;
        flowType = type;
        flowPayload = payload;
        Intent intent = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("type", type).putExtra("developerPayload", payload);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (flowListener == null || requestCode != flowRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = flowListener;
        flowListener = null;
        asyncOperation = null;
        Purchase purchase = owned.get(flowSku);
        // Already owned is reported here, after the store activity returns, whereas IabHelper
        // reports it at launch from the store's buy-intent response; a cancel here also gives 1,
        // not the helper's -1005.
        if (purchase != null) {
            Log.d(TAG, "purchase " + flowSku + ": already owned");
            listener.onIabPurchaseFinished(new IabResult(7, "Item Already Owned"), purchase);
        } else if (resultCode == Activity.RESULT_OK && buyable.contains(flowSku)) {
            purchase = newPurchase();
            owned.put(flowSku, purchase);
            Log.d(TAG, "purchase " + flowSku + ": bought " + purchase.getOriginalJson());
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else {
            Log.d(TAG, "purchase " + flowSku + ": cancelled (resultCode " + resultCode + ")");
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled"), null);
        }
        return true;
    }

    private Purchase newPurchase() {
        Map<String, Object> json = new HashMap<>();
        json.put("orderId", "GPA.0000-0000-0000-" + String.format("%05d", ++orderCount));
        json.put("productId", flowSku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("developerPayload", flowPayload);
        json.put("purchaseToken", UUID.randomUUID().toString());
        try {
            // the stand-in store holds no signing key: purchases come unsigned
            return new Purchase(flowType, new JSONObject(json).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("consume");
        Log.d(TAG, "consumeAsync sku=" + purchase.getSku() + " orderId=" + purchase.getOrderId());
        handler.post(() -> {
            asyncOperation = null;
            // Any purchase is consumed, subscriptions too, and nothing checks that it is owned,
            // whereas IabHelper refuses to consume a subscription.
            owned.remove(purchase.getSku());
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
        });
    }

    private void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            Log.d(TAG, operation + " refused: " + asyncOperation + " in progress");
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }
}
