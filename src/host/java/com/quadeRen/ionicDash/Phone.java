package com.quadeRen.ionicDash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, not a test: runs the app on its host here, Robolectric playing the phone.
 * {@code mvn -q test -Dtest=Phone [-Dpush=payload.json [-Danswer=accept]]}. With a payload of FCM data fields it then
 * hands them to CallMessagingService as Firebase would, opens what the app starts, and keeps the main
 * looper running until the call settles or its TTL passes.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** The phone's part: a WebView package, which Capacitor's Bridge checks for, and a media player that can
     *  play what it is given (the bundled ringtone and video). The long duration keeps Robolectric's player from
     *  looping a short clip over and over while the looper idles. */
    static void installHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(Intent extras) throws Exception {
        installHost();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launcher.putExtras(extras);
        Class<? extends Activity> type =
            Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityController<MainActivity>) Robolectric.buildActivity(type, launcher).setup();
    }

    /** Hands FCM data fields to the app's messaging service, as Firebase delivers a data message. */
    static void push(Map<String, String> data) {
        installHost();
        CallMessagingService service = Robolectric.setupService(CallMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com").setData(data).build());
    }

    @Test
    public void start() throws Exception {
        MainActivity app = launch(null).get();
        Bridge bridge = app.getBridge();
        System.out.println("started " + app.getComponentName().flattenToShortString()
            + ", bridge " + bridge.getAppUrl()
            + ", plugins ApkUpdater=" + (bridge.getPlugin("ApkUpdater") != null)
            + " PushNotifications=" + (bridge.getPlugin("PushNotifications") != null));
        String payload = System.getProperty("push");
        if (payload == null) return;

        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(payload))));
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        push(data);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        if ("accept".equals(System.getProperty("answer"))) {
            // The user taps the call notification's "open order" action.
            shadowOf(nm).getNotification(CallMessagingService.NOTIFICATION_ID_CALL).actions[0].actionIntent.send();
        }
        System.out.println("notifications: " + shadowOf(nm).getAllNotifications().size());
        // Whatever the app starts (the call screen) is opened, as the phone would.
        long deadline = System.currentTimeMillis() + 120_000;
        while (shadowOf(nm).getNotification(CallMessagingService.NOTIFICATION_ID_CALL) != null
            && System.currentTimeMillis() < deadline) {
            Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                System.out.println("opened " + started.getComponent().getShortClassName() + " " + started.getExtras());
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup();
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("call settled; missed-call notification: "
            + (shadowOf(nm).getNotification(424243) != null));
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("call-")) t.join(10_000);
        }
    }
}
