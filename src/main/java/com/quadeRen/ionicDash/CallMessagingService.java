/*
 * Intercepts FCM messages and turns those whose data type is incoming_call into a ringing call. It
 * logs the receipt, posts an ongoing full-screen call notification, starts the ringer, launches
 * the call screen directly when the app is in the foreground, and schedules a timeout. All other
 * messages go to Capacitor's handling unchanged. Static state ties the steps together:
 * activeCallId names the call now ringing and is guarded by the class lock, while a main-thread
 * handler holds the pending timeout. callSettled and the timeout both clear that state, stop the
 * ringer and remove the notification.
 */
package com.quadeRen.ionicDash;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCM bridge for the Android build.
 *
 * Call-only data payloads get the native full-screen IncomingCallActivity;
 * all other messages go through Capacitor's MessagingService.
 */
public class CallMessagingService extends MessagingService {

    private static final String TAG = "CallMessagingService";
    /**
     * The channel id is shared by ensureCallChannel and both notification builders below.
     */
    static final String CHANNEL_CALLS = "quaderen_calls";
    /**
     * A fixed id, so each new call replaces the previous call notification, and cancelling by this
     * id removes whichever is showing.
     */
    static final int NOTIFICATION_ID_CALL = 424242;
    // Default TTL (ms) if the payload omits ttl_seconds.
    private static final long DEFAULT_TTL_MS = 45_000L;

    // On-device auto-terminate: when the TTL elapses with no answer, stop the
    // ringer, dismiss the notification and finish the call UI.
    private static Handler ttlHandler;
    /**
     * The pending timeout of the latest call. A new call or a settle removes it before it runs.
     */
    private static Runnable ttlRunnable;
    // Id of the call this process is currently ringing for (null = none).
    private static String activeCallId;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Non-call messages keep Capacitor's default notification handling.
        if (!"incoming_call".equals(data.get("type"))) {
            super.onMessageReceived(message);
            return;
        }

        Log.i(TAG, "incoming_call received: " + data.keySet());

        handleIncomingCall(data);
    }

    private void handleIncomingCall(Map<String, String> data) {
        Context context = getApplicationContext();
        // callId is never null because of the final fallback, and the timeout relies on this when
        // it calls equals on it. restaurantId has no fallback and may be null.
        String callId = firstNonEmpty(data.get("call_id"), data.get("id"), "unknown");
        String apiBase = data.get("api_base");
        String orderId = data.get("order_id");
        String restaurantId = firstNonEmpty(data.get("restaurant_id"), data.get("caller_id"));
        String logUrl = data.get("log_url");

        // The FCM data message reached the native handler: log it as received.
        CallLogSender.send(logUrl, orderId, restaurantId, callId, "received", "fcm data message");

        String callerName = data.get("caller_name");
        String callerToken = data.get("caller_token");
        String callerApp = data.get("caller_app");
        String callerObj = data.get("caller");
        // Fallback: nested caller object.
        if (callerObj != null && !callerObj.isEmpty()) {
            try {
                JSONObject c = new JSONObject(callerObj);
                // Top-level fields take precedence; the nested object only fills fields that are
                // still null. optString with a null fallback gives null for a missing key.
                if (callerName == null) callerName = c.optString("name", null);
                if (callerToken == null) callerToken = c.optString("token", null);
                if (callerApp == null) callerApp = c.optString("app", null);
            } catch (Exception e) {
                Log.w(TAG, "caller json parse failed: " + e.getMessage());
            }
        }
        // An empty or missing name is replaced by a fixed default, both in the notification text
        // and in the call-screen extras.
        String caller = (callerName == null || callerName.isEmpty()) ? "Orderly" : callerName;

        long ttlMs = DEFAULT_TTL_MS;
        try {
            String ttl = data.get("ttl_seconds");
            // Seconds are clamped to at least 5 and converted to ms: "2" gives 5000 and "60" gives
            // 60000. A non-numeric value keeps the 45 s default.
            if (ttl != null) ttlMs = Math.max(5, Long.parseLong(ttl)) * 1000L;
        } catch (NumberFormatException ignored) {}

        synchronized (CallMessagingService.class) {
            // Marks this call as the one ringing. From here on, a timeout for any other id is
            // ignored, and so is a settle that names a different non-null id.
            activeCallId = callId;
        }

        // On API 26+ the channel must exist before notifying on it, or the notification is not
        // shown.
        ensureCallChannel(context);

        Intent fullScreen = callIntent(context, callId, caller, callerToken, callerApp, apiBase, orderId, restaurantId, logUrl, null);
        // Request codes 1 and 2, together with the different intent actions, keep the two
        // PendingIntents distinct. FLAG_UPDATE_CURRENT lets a repeat call refresh the extras of an
        // existing one, and from API 31 an explicit mutability flag is required.
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            context,
            1,
            fullScreen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent openPi = PendingIntent.getActivity(
            context,
            2,
            callIntent(context, callId, caller, callerToken, callerApp, apiBase, orderId, restaurantId, logUrl, "accept"),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The notification is ongoing and not auto-cancelled, so it stays until cancelled by id in
        // callSettled or the timeout. Tapping its body opens the same screen as the full-screen
        // intent, while the action button adds accept as the "action" extra.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle("مكالمة واردة")
            .setContentText(caller)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .addAction(0, "فتح الطلب", openPi);

        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The check only logs; the notification is posted regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && nm != null && !nm.canUseFullScreenIntent()) {
            // Without it the call shows only a heads-up banner and never
            // launches the full-screen ringing screen.
            Log.w(TAG, "full-screen intent permission not granted — heads-up only");
        }

        if (nm != null) {
            nm.notify(NOTIFICATION_ID_CALL, nb.build());
        }

        // Ring/vibrate continuously for the call.
        CallRinger.start(context);
        CallLogSender.send(logUrl, orderId, restaurantId, callId, "ringing", "call notification posted + ringer started");

        // Fills proc with this process's state. Only when its importance is foreground is the call
        // screen also started directly, in addition to the notification.
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(proc);
        if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // In the foreground, launch the call screen directly.
            try {
                context.startActivity(fullScreen);
            } catch (Exception e) {
                Log.w(TAG, "direct call-screen launch failed: " + e.getMessage());
            }
        }

        // Auto-terminate at TTL so nothing lingers after the call expired.
        if (ttlHandler == null) ttlHandler = new Handler(Looper.getMainLooper());
        // Only one timeout is pending at a time: a new call cancels the previous call's timer
        // before posting its own.
        if (ttlRunnable != null) ttlHandler.removeCallbacks(ttlRunnable);
        ttlRunnable = () -> {
            synchronized (CallMessagingService.class) {
                // Compares against the id captured for this call, so a timer whose call has been
                // settled or replaced does nothing.
                if (!callId.equals(activeCallId)) return; // settled meanwhile
                activeCallId = null;
            }
            Log.i(TAG, "call TTL expired: " + callId);
            CallLogSender.send(logUrl, orderId, restaurantId, callId, "timeout", "ttl expired without answer");
            CallRinger.stop();
            if (nm != null) nm.cancel(NOTIFICATION_ID_CALL);
            IncomingCallActivity.finishIfShowing();
            // The missed-call notice uses its own id, 424243, so cancelling the call notification
            // does not remove it. Auto-cancel clears it when tapped.
            nm.notify(424243, new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle("مكالمة فائتة")
                .setContentText(caller)
                .setAutoCancel(true)
                .build());
        };
        // Runs on the main looper after ttlMs, for example 45,000 ms when the payload has no
        // ttl_seconds.
        ttlHandler.postDelayed(ttlRunnable, ttlMs);
    }

    /** Stop ringing and dismiss the call notification for a settled call. */
    static void callSettled(Context context, String settledCallId) {
        // A null settledCallId, or no active call, always goes on to clear the state and stop the
        // ringer. Only two non-null ids that differ cause the early return.
        synchronized (CallMessagingService.class) {
            // A settle for an earlier call leaves a newer ringing call alone.
            if (settledCallId != null && activeCallId != null && !settledCallId.equals(activeCallId)) return;
            activeCallId = null;
        }
        // Removing the pending timeout keeps a settled call from also being logged as timed out
        // and from producing a missed-call notice.
        if (ttlHandler != null && ttlRunnable != null) {
            ttlHandler.removeCallbacks(ttlRunnable);
        }
        CallRinger.stop();
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFICATION_ID_CALL);
    }

    private static Intent callIntent(Context context, String callId, String caller, String callerToken,
                                     String callerApp, String apiBase, String orderId, String restaurantId,
                                     String logUrl, String action) {
        // Every variant targets the call screen. NEW_TASK is needed because the activity is
        // started from a non-activity context. CLEAR_TOP with SINGLE_TOP delivers the intent to an
        // existing instance on top instead of stacking a second one.
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        intent.putExtra("call_id", callId);
        intent.putExtra("caller_name", caller);
        intent.putExtra("caller_token", callerToken);
        intent.putExtra("caller_app", callerApp);
        intent.putExtra("api_base", apiBase);
        intent.putExtra("order_id", orderId);
        intent.putExtra("restaurant_id", restaurantId);
        intent.putExtra("log_url", logUrl);
        if (action != null) intent.putExtra("action", action);
        // Distinct intent action per variant so the accept and show pending
        // intents are not collapsed into one PendingIntent.
        intent.setAction("call_" + (action == null ? "show" : action));
        return intent;
    }

    /**
     * Returns the first argument that is neither null nor empty, or null if none qualifies. An
     * empty call_id therefore falls through to id.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) return value;
        }
        return null;
    }

    static void ensureCallChannel(Context context) {
        // Notification channels exist only from API 26; on older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, so settings changed below do not reach
        // devices that already created it.
        if (nm == null || nm.getNotificationChannel(CHANNEL_CALLS) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_CALLS,
            "Orderly Calls",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Incoming call alerts");
        // The channel itself neither plays a sound nor vibrates, so the notification makes no
        // sound of its own.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
}
