/*
 * Builds a small JSON event record (request hash, item id, event name, optional error reason) and
 * posts it through HttpRequest. The callback only logs the returned status or the failure message,
 * so callers get no result back. JSON and request-building errors are caught and logged here too.
 */
package com.bravotra.sdk.reporting;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.bravotra.sdk.network.HttpCallback;
import com.bravotra.sdk.network.HttpRequest;

public class EventLogSender {

    /**
     * For send("h", "i", "click", "") the body holds only request_hash, item_id and event, because
     * an empty or null reason is left out. A JSONException stops the send and is only printed.
     */
    public static void send(String requestHash, String itemID, String event, String errorReason) {
        JSONObject js = new JSONObject();
        try {
            js.put("request_hash", requestHash);
            js.put("item_id", itemID);
            js.put("event", event);
            if (errorReason != null && errorReason.length() > 0) {
                js.put("error_reason", errorReason);
            }
            post(js, new HttpCallback() {
                @Override
                public void onResponse(int status, Object response, Map<String, List<String>> headers) {
                    Log.d("BravoTraBanner", "send custom event log returned status: " + status);
                }

                @Override
                public void onFailure(Exception e) {
                    Log.e("BravoTraBanner", "send custom event log failed: " + e.getMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any Throwable thrown while building or executing the request is caught and logged under a
     * separate tag, so a failure here never reaches send's caller.
     */
    private static void post(JSONObject data, HttpCallback cb) {
        try {
            HttpRequest req = new HttpRequest("http://events.example/sdk-event-log");
            req.setHeader("Content-Length", String.valueOf(data.toString().length()));
            req.setHeader("Content-Type", "application/json");
            req.setBody(data);
            req.execute(cb);
        } catch (Throwable t) {
            Log.d("BravoTraGraylog", t.toString());
        }

    }
}
