/*
 * Sends one JSON POST that reports an event for a call id to a base URL plus a fixed path. It runs
 * on a new named thread, so the caller returns at once. The outcome is only logged: the status
 * code is written to the log, and any exception is caught and logged, never rethrown.
 */
package com.quadeRen.ionicDash;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Thin POST to the socket server's /fcm/v2/call/event, reporting a call event
 * against its call_id. Fire-and-forget on a background thread; never blocks
 * the UI. api_base comes from the FCM payload.
 */
final class CallEventSender {
    private static final String TAG = "CallEventSender";
    static final String DEFAULT_BASE = "https://socket.example";

    private CallEventSender() {}

    static void send(String apiBase, String app, String token, String callId, String event) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // A null or empty base falls back to the default. One trailing slash is dropped,
                // so the joined URL does not contain a double slash before the path.
                String base = (apiBase == null || apiBase.isEmpty()) ? DEFAULT_BASE : apiBase;
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                URL url = new URL(base + "/fcm/v2/call/event");
                JSONObject body = new JSONObject();
                // Null ids are sent as empty strings, so these keys are always present in the
                // body.
                body.put("app", app == null ? "" : app);
                body.put("token", token == null ? "" : token);
                body.put("call_id", callId == null ? "" : callId);
                body.put("event", event);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status completes the exchange; the response body is never read.
                int code = conn.getResponseCode();
                Log.i(TAG, "call/event '" + event + "' -> HTTP " + code);
            } catch (Exception e) {
                Log.w(TAG, "call/event '" + event + "' failed: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "call-event").start();
    }
}
