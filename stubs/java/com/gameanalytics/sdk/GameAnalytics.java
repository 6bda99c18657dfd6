// Stand-in for the GameAnalytics SDK: what it is sent is only logged under the tag "GameAnalytics".
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void configureBuild(String build) {
        Log.i(TAG, "configureBuild " + build);
    }

    public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey) {
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addBusinessEventWithCurrency(String currency, long amount, String itemType, String itemId,
                                                    String cartType, String receipt, String store, String signature) {
        // cartType, receipt and signature are dropped; the SDK's business event carries them.
        Log.i(TAG, "businessEvent " + itemId + " " + currency + " " + amount + " " + store);
    }
}
