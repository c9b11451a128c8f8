/*
 * Posts one call-lifecycle record as JSON to a log URL on a new named thread. The record carries
 * the order and restaurant ids, the call id, an event name, the platform and the build's version
 * name. Both ids must parse as longs before anything is sent; otherwise the record is dropped
 * silently. Status codes and failures are only written to the log.
 */
package com.quadeRen.ionicDash;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Silent native call-lifecycle logger → POST /api/call-notification/log.
 *
 * Fire-and-forget on a background thread; needs only ids + base url, so it
 * works from an FCM service with zero WebView involvement.
 */
final class CallLogSender {
    private static final String TAG = "CallLogSender";
    static final String DEFAULT_URL = "https://core-v2.example/api/call-notification/log";
    /**
     * Taken from the generated build constants, so every record carries the version name of the
     * running build.
     */
    private static final String APP_VERSION = BuildConfig.VERSION_NAME;

    private CallLogSender() {}

    static void send(String logUrl, String orderId, String restaurantId,
                     String callId, String event, String details) {
        final long bill;
        final long restId;
        try {
            // Long.parseLong throws on null, empty or non-numeric text, for example an order id of
            // "A12" or a missing restaurant id, so this catch also covers absent ids. Parsing
            // happens before the thread starts, so invalid input never creates a thread.
            bill = Long.parseLong(orderId);
            restId = Long.parseLong(restaurantId);
        } catch (Exception e) {
            return; // missing/invalid correlation ids — nothing to attach to
        }
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // Unlike in CallEventSender, this value is used as the full URL, with no path
                // appended.
                String url = (logUrl == null || logUrl.isEmpty()) ? DEFAULT_URL : logUrl;
                URL u = new URL(url);
                JSONObject body = new JSONObject();
                body.put("bill_id", bill);
                body.put("restaurant_id", restId);
                // A null call id is reported as "unknown", and details is left out of the body
                // entirely when it is null.
                body.put("call_id", callId == null ? "unknown" : callId);
                body.put("event", event);
                body.put("platform", "android");
                body.put("app_version", APP_VERSION);
                if (details != null) body.put("details", details);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                Log.i(TAG, "call-log '" + event + "' -> HTTP " + code);
            } catch (Exception e) {
                Log.w(TAG, "call-log '" + event + "' failed: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "call-log").start();
    }
}
