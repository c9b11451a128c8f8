package com.quadeRen.ionicDash;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

/**
 * Full-screen incoming-call UI with an autoplaying (muted, looping) video background.
 *
 * Shown over the lock screen. It plays a <b>bundled</b> asset (res/raw/call_bg), so it
 * works fully offline.
 *
 *   • Accept → send "accepted" call-event, log the "opened" event, open the app on the order.
 *   • Reject → send "rejected" call-event and close.
 *   • A media error / missing asset falls back to the gradient background so the
 *     screen never goes black.
 */
public class IncomingCallActivity extends Activity {

    private static final String TAG = "IncomingCallActivity";
    /** Weak ref to the live instance, so a destroyed activity is never pinned. */
    private static WeakReference<IncomingCallActivity> sShowing;

    private String callId;
    private String callerName;
    private String callerToken;
    private String callerApp;
    private String apiBase;
    private String orderId;
    private String restaurantId;
    private String logUrl;
    private VideoView videoBg;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The newest instance always overwrites the reference, so finishIfShowing() closes the
        // call that is on screen now.
        sShowing = new WeakReference<>(this);

        // Turn the screen on and show over the lock screen so the call is unmissable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27+ uses the activity methods. Older versions need the equivalent window flags.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Extras must be read before buildUi, because the UI uses callerName.
        readExtras(getIntent());
        buildUi();

        // If launched directly with an action (e.g. a notification tap), honor it.
        String action = getIntent().getStringExtra("action");
        // The auto-action runs after the UI is built. Both accept() and reject() finish this
        // activity.
        if ("accept".equals(action)) accept();
        else if ("reject".equals(action)) reject();
        // "show" (or no action) → just display the call and wait for the user.
    }

    /** A new intent for the running activity updates the call/order/caller extras and
        re-handles any auto-action. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this intent, not the launch intent.
        setIntent(intent);
        // Every field is overwritten, so an extra missing from the new intent becomes null.
        // buildUi is not rerun, so the name label is set here.
        readExtras(intent);
        nameView.setText(callerName);
        String action = intent.getStringExtra("action");
        if ("accept".equals(action)) accept();
        else if ("reject".equals(action)) reject();
    }

    private void readExtras(Intent intent) {
        callId = intent.getStringExtra("call_id");
        callerName = intent.getStringExtra("caller_name");
        callerToken = intent.getStringExtra("caller_token");
        callerApp = intent.getStringExtra("caller_app");
        apiBase = intent.getStringExtra("api_base");
        orderId = intent.getStringExtra("order_id");
        restaurantId = intent.getStringExtra("restaurant_id");
        logUrl = intent.getStringExtra("log_url");
        // A null or empty name falls back to a fixed label, so the name view is never blank.
        if (callerName == null || callerName.isEmpty()) callerName = "QuadeRen";
    }

    private void buildUi() {
        // Full-bleed container.
        FrameLayout root = new FrameLayout(this);

        // Gradient fallback background (always present), visible only if the
        // video can't play.
        int[] colors = {Color.parseColor("#F89B62"), Color.parseColor("#F3793B"), Color.parseColor("#C2571F")};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // The gradient sits on the root, behind every child, so any GONE video reveals it.
        root.setBackground(gradient);

        // Autoplaying, muted, looping video background — plays a bundled asset
        // (res/raw/call_bg), so it works fully offline.
        videoBg = new VideoView(this);
        root.addView(videoBg, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER));
        try {
            videoBg.setVideoURI(Uri.parse(
                "android.resource://" + getPackageName() + "/" + R.raw.call_bg));
            videoBg.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                mp.setVolume(0f, 0f);   // always muted
                // Center-crop: scale to cover the screen without distorting aspect.
                int vw = mp.getVideoWidth(), vh = mp.getVideoHeight();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // The size can be 0 when there is no video track. Skipping it avoids division by
                // zero, and the view keeps MATCH_PARENT.
                if (vw > 0 && vh > 0) {
                    // Center-crop takes the larger of the two scale factors. For example, a
                    // 720x1280 video on a 1080x2400 screen gives s = max(1.5, 1.875) = 1.875, so
                    // the view is 1350x2400. It is centered, and 135 px spill off each side.
                    float s = Math.max((float) dm.widthPixels / vw, (float) dm.heightPixels / vh);
                    videoBg.setLayoutParams(new FrameLayout.LayoutParams(
                        Math.round(vw * s), Math.round(vh * s), Gravity.CENTER));
                }
                try { mp.setVideoScalingMode(
                    android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); }
                catch (Exception ignored) { }
                videoBg.start();
            });
            videoBg.setOnErrorListener((mp, what, extra) -> {
                Log.w(TAG, "call_bg video failed (" + what + "/" + extra + ") — gradient fallback");
                videoBg.setVisibility(View.GONE);
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own. The hidden video leaves the root's gradient visible.
                return true; // handled — keep showing the gradient
            });
        } catch (Exception e) {
            Log.w(TAG, "call_bg video unavailable: " + e.getMessage());
            videoBg.setVisibility(View.GONE);
        }
        // Dim overlay so the UI text stays legible over the video.
        View dim = new View(this);
        // The alpha 0x66 is about 40% black.
        dim.setBackgroundColor(Color.parseColor("#66000000"));
        root.addView(dim, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(24);
        content.setPadding(pad, dp(56), pad, dp(56));

        // App label header.
        TextView header = new TextView(this);
        header.setText("مكالمة واردة — QuadeRen");
        header.setTextColor(Color.parseColor("#FFE8DC"));
        header.setTextSize(16f);
        header.setGravity(Gravity.CENTER);

        // Caller name.
        TextView name = new TextView(this);
        name.setText(callerName);
        name.setTextColor(Color.WHITE);
        name.setTextSize(30f);
        name.setTypeface(null, Typeface.BOLD);
        name.setGravity(Gravity.CENTER);
        name.setPadding(0, dp(12), 0, 0);
        nameView = name;

        View spacer = new View(this);
        // A zero-size spacer with weight 1 takes the free height, which pushes the button to the
        // bottom.
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(0, 0, 1f);

        // Accept button only.
        Button accept = pillButton("فتح الطلب", Color.WHITE);
        accept.setTextColor(Color.parseColor("#F3793B"));
        accept.setTypeface(null, Typeface.BOLD);
        accept.setOnClickListener(v -> accept());

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(dp(190), ViewGroup.LayoutParams.WRAP_CONTENT);
        btnLp.gravity = Gravity.CENTER_HORIZONTAL;

        content.addView(header);
        content.addView(name);
        content.addView(spacer, spLp);
        content.addView(accept, btnLp);

        root.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    private Button pillButton(String text, int bgColor) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(18f);
        b.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(28));
        b.setBackground(bg);
        b.setPadding(0, dp(14), 0, dp(14));
        return b;
    }

    // ── Actions ────────────────────────────────────────────────────────────────

    private void accept() {
        Log.i(TAG, "call accepted: " + callId);
        CallMessagingService.callSettled(this, callId);
        CallEventSender.send(apiBase, callerApp, callerToken, callId, "accepted");
        CallLogSender.send(logUrl, orderId, restaurantId, callId, "opened", null);
        // Dismiss the lock screen + open the app on the order.
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is only dismissed when it is locked and has no PIN, pattern or password. A
        // secure lock stays in place, and MainActivity then shows over it because of the from_call
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null
                && km.isKeyguardLocked() && !km.isKeyguardSecure()) {
            km.requestDismissKeyguard(this, null);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and delivers this intent to
        // its onNewIntent, rather than stacking a new copy.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // from_call makes MainActivity show over the lock screen and route to the order.
        open.putExtra("from_call", true);
        open.putExtra("call_id", callId);
        open.putExtra("order_id", orderId);
        startActivity(open);
        finish();
    }

    private void reject() {
        Log.i(TAG, "call rejected: " + callId);
        CallMessagingService.callSettled(this, callId);
        CallEventSender.send(apiBase, callerApp, callerToken, callId, "rejected");
        finish();
    }

    /** Disable the back button — the call must be answered or rejected explicitly. */
    @Override
    public void onBackPressed() { /* no-op */ }

    /** Closes the call screen if it is still showing. */
    static void finishIfShowing() {
        IncomingCallActivity act = sShowing != null ? sShowing.get() : null;
        // Already-finishing instances are skipped, so finish() is not called twice.
        if (act != null && !act.isFinishing()) act.finish();
    }

    @Override
    protected void onDestroy() {
        if (videoBg != null) { try { videoBg.stopPlayback(); } catch (Exception ignored) { } }
        // Only clear the reference if it still points at THIS instance, so a newer
        // activity is never cleared.
        if (sShowing != null && sShowing.get() == this) sShowing = null;
        super.onDestroy();
    }

    private int dp(int v) {
        // The cast truncates. For example, at density 2.75, dp(24) = 66 px and dp(28) = 77 px.
        return (int) (v * getResources().getDisplayMetrics().density);
    }
}
