package com.quadeRen.ionicDash;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * The flag is static, so it lasts for one process. A new process may prompt again.
     */
    private static boolean fsiPrompted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the APK updater plugin.
        registerPlugin(ApkUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
        // This also runs from onNewIntent, because a call intent can arrive at an already-running
        // instance.
        maybeShowOverLock(getIntent());
        maybeOpenOrder(getIntent());

        // Android 12+ requires the BLUETOOTH_CONNECT / BLUETOOTH_SCAN runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                }, 1001);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        maybeShowOverLock(intent);
        maybeOpenOrder(intent);
    }

    /** When launched from an answered incoming call, navigate the app to the order bill. */
    private void maybeOpenOrder(Intent intent) {
        if (intent == null || !intent.getBooleanExtra("from_call", false)) return;
        String orderId = intent.getStringExtra("order_id");
        if (orderId == null || orderId.isEmpty()) return;
        // Only word characters and '-' are kept, so the id cannot close the quoted JS string. For
        // example, "12'3;x" becomes "123x". An id with nothing left is ignored.
        final String safe = orderId.replaceAll("[^\\w-]", "");
        if (safe.isEmpty()) return;
        final String js = "window.location.hash = '#/home/bill/" + safe + "'";
        try {
            final WebView wv = getBridge().getWebView();
            // Change the route after a 1.2 s delay.
            wv.postDelayed(() -> {
                try { wv.evaluateJavascript(js, null); } catch (Exception ignored) { }
            }, 1200);
        } catch (Exception ignored) { }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On Android 14+, once per process, open the settings page for the Full-Screen
        // Intent permission if it is not granted (used by the full-screen call UI).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !fsiPrompted) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent()) {
                // The flag is set before launching, so a failing settings screen is not retried in
                // this process.
                fsiPrompted = true;
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName())));
                } catch (Exception ignored) { /* settings unavailable on this device */ }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Showing over the lock screen lasts until the activity leaves the screen, so a later lock
        // covers it again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false);
            setTurnScreenOn(false);
        } else {
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** When launched from an (answered) call, show + turn on over the lock screen. */
    private void maybeShowOverLock(Intent intent) {
        // onStop clears these settings again.
        if (intent != null && intent.getBooleanExtra("from_call", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }
    }
}
