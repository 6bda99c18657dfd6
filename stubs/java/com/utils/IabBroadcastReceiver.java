// Stand-in for the store billing helper's receiver (com.utils.IabBroadcastReceiver): hands the store's
// purchases-updated broadcast to its listener.
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Billing", "broadcast " + intent.getAction());
        listener.receivedBroadcast();
    }
}
