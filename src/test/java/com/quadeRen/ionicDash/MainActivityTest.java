/*
 * Tests what MainActivity does at start and on call intents, using activities launched through
 * Phone.launch. It reads the permission request and the started-activity queue, and resets the
 * private static fsiPrompted flag through reflection to act as a new process. It checks routing by
 * the last JavaScript the shadow WebView evaluated after running the main looper for set times.
 */
package com.quadeRen.ionicDash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheBridgeWithApkUpdaterAndAsksForBluetooth() throws Exception {
        MainActivity app = Phone.launch(null).get();

        assertNotNull(app.getBridge().getWebView());
        assertNotNull(app.getBridge().getPlugin("ApkUpdater"));
        // Bluetooth connect and scan are requested together, in this order.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
            shadowOf(app).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void fullScreenIntentSettingsOpenOncePerProcess() throws Exception {
        // fsiPrompted is static, so its value carries between tests in one process. Setting it
        // false makes the launch behave as in a fresh process.
        Field prompted = MainActivity.class.getDeclaredField("fsiPrompted");
        prompted.setAccessible(true);
        prompted.set(null, false); // a new process

        ActivityController<MainActivity> app = Phone.launch(null);
        // The first launch opens the full-screen-intent settings for this package; a pause and
        // resume must not open them again.
        assertEquals("package:com.quadeRen.ionicDash.dev", fullScreenIntentSettings(app.get()).getDataString());

        app.pause().resume();
        assertNull(fullScreenIntentSettings(app.get()));
    }

    @Test
    public void answeredCallOpensTheCleanedOrderAfterADelay() throws Exception {
        // The order id contains a quote and a semicolon; routing must strip them, giving 123x.
        Intent call = new Intent().putExtra("from_call", true).putExtra("order_id", "12'3;x");
        ActivityController<MainActivity> controller = Phone.launch(call);
        MainActivity app = controller.get();
        assertTrue(shadowOf(app).getShowWhenLocked() && shadowOf(app).getTurnScreenOn());
        ShadowWebView web = shadowOf(app.getBridge().getWebView());
        // At 1100 ms the bill route is not yet set, and by 1200 ms it is, so the navigation waits
        // somewhere between those times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String before = web.getLastEvaluatedJavascript();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("window.location.hash = '#/home/bill/123x'", web.getLastEvaluatedJavascript());
        // No earlier script may already have routed to the bill.
        assertTrue(before == null || !before.contains("home/bill"));

        // deliver waits past that delay; the hyphen in 77-a is kept.
        deliver(controller, new Intent().putExtra("from_call", true).putExtra("order_id", "77-a"));
        assertEquals("window.location.hash = '#/home/bill/77-a'", web.getLastEvaluatedJavascript());
        // Nothing left of the id, or no call: the route stays.
        deliver(controller, new Intent().putExtra("from_call", true).putExtra("order_id", "';"));
        deliver(controller, new Intent().putExtra("order_id", "5"));
        assertEquals("window.location.hash = '#/home/bill/77-a'", web.getLastEvaluatedJavascript());
        // Once it leaves the screen, a later lock covers it again.
        controller.pause().stop();
        // Leaving the screen clears both show-when-locked and turn-screen-on.
        assertFalse(shadowOf(app).getShowWhenLocked() || shadowOf(app).getTurnScreenOn());
    }

    private static Intent fullScreenIntentSettings(MainActivity app) {
        // Drains started activities until the full-screen-intent settings one turns up, discarding
        // others such as the Bluetooth prompt; returns null if none.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT.equals(started.getAction())) return started;
        }
        return null;
    }

    private static void deliver(ActivityController<MainActivity> app, Intent intent) {
        app.newIntent(intent);
        // 1200 ms covers the routing delay seen in the launch case.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }
}
