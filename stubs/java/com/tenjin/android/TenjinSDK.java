// Stand-in for the Tenjin attribution SDK: what it is sent is only logged under the tag "Tenjin".
package com.tenjin.android;

import android.content.Context;
import android.util.Log;

public class TenjinSDK {
    private static final String TAG = "Tenjin";
    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static TenjinSDK getInstance(Context context, String apiKey) {
        // Each call makes a new object, unlike Tenjin, whose getInstance hands back one shared
        // instance.
        return new TenjinSDK(apiKey);
    }

    public void connect() {
        Log.i(TAG, "connect " + apiKey);
    }

    public void eventWithName(String name) {
        Log.i(TAG, "event " + name);
    }

    public void transaction(String productId, String currencyCode, int quantity, double unitPrice,
                            String purchaseData, String dataSignature) {
        Log.i(TAG, "transaction " + productId + " " + currencyCode + " " + quantity + " " + unitPrice);
    }
}
