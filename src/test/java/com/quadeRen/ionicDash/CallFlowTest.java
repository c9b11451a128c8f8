/*
 * Tests the incoming-call path. Phone.push hands FCM data to CallMessagingService, which posts a
 * call notification, plays a tone, vibrates, reports events to the CallServers endpoints and
 * starts IncomingCallActivity. The tests then open that screen, answer or reject the call, or let
 * time run on the main looper. Posts arrive on the servers' own threads, so tests take them from
 * servers.received with a timeout and sort them before comparing. The servers must be up before a
 * push, because call() puts their base URL into the payload.
 */
package com.quadeRen.ionicDash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.CallServers;

/** The incoming-call flow from the push on, against the call servers' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    /**
     * Started on port 0 in start and stopped in stop, so each test gets fresh servers and an empty
     * received queue.
     */
    private CallServers servers;
    private MainActivity app;
    private NotificationManager notifications;
    /**
     * Filled by the create listener registered in start, so the last entry is always the newest
     * player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void start() throws Exception {
        servers = new CallServers(0);
        app = Phone.launch(null).get();
        notifications = app.getSystemService(NotificationManager.class);
        // Registered after the launch, so any players the launch created are not recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Clears the activities the launch started, so callScreen sees the call screen first.
        while (shadowOf(app.getApplication()).getNextStartedActivity() != null) { /* the start's own prompts */ }
    }

    @After
    public void stop() {
        servers.stop();
    }

    /**
     * Builds an incoming_call payload from defaults, then applies name/value pairs in which a null
     * value removes the field. For example, call("ttl_seconds", "2") adds a TTL, and
     * call("caller_name", null) drops the flat caller name.
     */
    private Map<String, String> call(String... fields) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "incoming_call");
        data.put("call_id", "c-1");
        data.put("order_id", "123");
        data.put("restaurant_id", "7");
        data.put("caller_name", "Table 4");
        data.put("caller_token", "tok");
        data.put("caller_app", "waiter");
        data.put("api_base", servers.base());
        data.put("log_url", servers.base() + CallServers.LOG_PATH);
        // Fields must come in pairs; an odd count throws on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] == null) data.remove(fields[i]); else data.put(fields[i], fields[i + 1]);
        }
        return data;
    }

    /** The next POSTs the servers took, as "path body" lines in sorted order (each comes from its own thread). */
    private List<String> posted(int count) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Waits up to ten seconds for each line and fails the test if one doesn't come.
            String line = servers.received.poll(10, TimeUnit.SECONDS);
            assertNotNull("nothing posted", line);
            lines.add(line);
        }
        // Sorting makes the order independent of thread timing. LOG_PATH lines sort before
        // EVENT_PATH lines because "/api" precedes "/fcm".
        Collections.sort(lines);
        return lines;
    }

    private List<String> loggedEvents(int count) throws Exception {
        List<String> events = new ArrayList<>();
        // Each line is "path body"; the substring from the first space is the JSON body, and its
        // event field is taken.
        for (String line : posted(count)) events.add(new JSONObject(line.substring(line.indexOf(' '))).getString("event"));
        return events;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** CallRinger's newest tone plays, and the phone vibrates; or neither. */
    private void assertRinging(boolean ringing) {
        // A ringing call must vibrate and keep the newest player STARTED. A settled call must have
        // stopped vibrating and left that player in END, the state a released player is in.
        assertEquals(ringing, shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(ringing ? ShadowMediaPlayer.State.STARTED : ShadowMediaPlayer.State.END,
            shadowOf(players.get(players.size() - 1)).getState());
    }

    /** The call screen the service opened, started as the phone would. */
    private ActivityController<IncomingCallActivity> callScreen() {
        // The next started activity must be IncomingCallActivity, and it is set up with exactly
        // the intent the service sent.
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IncomingCallActivity.class, started).setup();
    }

    /** The views of a type on a screen, in layout order. */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        // Depth-first with the parent before its children, so results follow layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        // Buttons extend TextView, so button labels appear in this list too.
        for (TextView view : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    @Test
    public void incomingCallPushRingsAndShowsTheCall() throws Exception {
        Phone.push(call());

        Notification n = shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL);
        assertEquals("quaderen_calls", n.getChannelId());
        assertNotNull(notifications.getNotificationChannel("quaderen_calls"));
        assertNotNull(n.fullScreenIntent);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("فتح الطلب", n.actions[0].title.toString());
        // getSavedIntent reads the intent wrapped by the action's PendingIntent, so its extra can
        // be checked without sending it.
        Intent open = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals("accept", open.getStringExtra("action"));
        assertRinging(true);
        assertTrue(players.get(0).isLooping());
        // The received and ringing log posts are compared sorted, so their order doesn't depend on
        // which thread finished first.
        assertEquals(List.of("received", "ringing"), loggedEvents(2));
        assertEquals("Table 4", callScreen().get().getIntent().getStringExtra("caller_name"));
    }

    @Test
    public void unansweredCallTimesOutAfterItsTtlOfAtLeastFiveSeconds() throws Exception {
        // A TTL of 2 is raised to five seconds: the call still rings at 4900 ms and times out at
        // 5000 ms.
        Phone.push(call("ttl_seconds", "2"));
        ActivityController<IncomingCallActivity> screen = callScreen();
        // Consumes the received and ringing posts, so the later read sees only the timeout.
        loggedEvents(2);
        idle(4900);
        assertNotNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));

        idle(100);
        assertEquals(List.of("timeout"), loggedEvents(1));
        assertRinging(false);
        assertNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
        assertTrue(screen.get().isFinishing());
        // After the timeout, notification 424243 carries the caller's name as its text.
        assertEquals("Table 4", shadowOf(shadowOf(notifications).getNotification(424243)).getContentText());
    }

    @Test
    public void callWithoutTtlTimesOutAfter45Seconds() throws Exception {
        Phone.push(call());
        // Without ttl_seconds the call lasts 45 seconds: it is still present at 44 900 ms, and
        // notification 424243 is up at 45 000 ms.
        idle(44_900);
        assertNotNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
        idle(100);
        assertNotNull(shadowOf(notifications).getNotification(424243));
    }

    @Test
    public void nestedCallerIsUsedWhenFlatFieldsAreAbsent() throws Exception {
        // The flat caller fields are removed and a nested caller JSON string is given instead. The
        // screen's extras must carry that object's name, token and app.
        Phone.push(call("caller_name", null, "caller_token", null, "caller_app", null,
            "caller", "{\"name\":\"Bar\",\"token\":\"t2\",\"app\":\"kitchen\"}"));
        Intent screen = callScreen().get().getIntent();
        assertEquals("Bar", screen.getStringExtra("caller_name"));
        assertEquals("t2", screen.getStringExtra("caller_token"));
        assertEquals("kitchen", screen.getStringExtra("caller_app"));
    }

    @Test
    public void otherPushesReachThePushNotificationsPlugin() throws Exception {
        WebSide web = new WebSide(app.getBridge());
        // The listener lets a push whose type isn't incoming_call come back through WebSide as a
        // pushNotificationReceived event.
        web.call("PushNotifications", "addListener", new JSObject().put("eventName", "pushNotificationReceived"));
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat");
        data.put("text", "hello");
        Phone.push(data);

        JSObject received = web.next();
        assertEquals("chat", received.getJSObject("data").getString("type"));
        assertEquals("hello", received.getJSObject("data").getString("text"));
        // Such a push must start no call handling.
        assertNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
    }

    @Test
    public void callScreenShowsTheCallerOverTheLockScreenAndIgnoresBack() throws Exception {
        Phone.push(call());
        IncomingCallActivity screen = callScreen().get();
        assertTrue(shadowOf(screen).getShowWhenLocked());
        // Lists every TextView in layout order, including the single button's label.
        assertEquals(List.of("مكالمة واردة — QuadeRen", "Table 4", "فتح الطلب"), texts(screen));
        VideoView video = views(screen.getWindow().getDecorView(), VideoView.class, new ArrayList<>()).get(0);
        assertEquals(View.VISIBLE, video.getVisibility());
        // Back must not finish the call screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // An empty caller_name falls back to the app name in the second text.
        Intent unnamed = new Intent(app, IncomingCallActivity.class).putExtra("caller_name", "");
        assertEquals("QuadeRen", texts(Robolectric.buildActivity(IncomingCallActivity.class, unnamed).setup().get()).get(1));
    }

    @Test
    public void acceptSettlesTheCallReportsItAndOpensTheOrder() throws Exception {
        Phone.push(call());
        // Consumes the two push-time posts, so posted(2) below sees only the accept's posts.
        loggedEvents(2);
        IncomingCallActivity screen = callScreen().get();
        List<Button> buttons = views(screen.getWindow().getDecorView(), Button.class, new ArrayList<>());
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();

        assertRinging(false);
        assertNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
        Intent open = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("from_call", false));
        assertEquals("c-1", open.getStringExtra("call_id"));
        assertEquals("123", open.getStringExtra("order_id"));
        assertTrue(screen.isFinishing());
        // bill_id and restaurant_id are sent as numbers taken from order_id 123 and restaurant_id
        // 7. The log line sorts before the event line.
        assertEquals(List.of(CallServers.LOG_PATH + " {\"bill_id\":123,\"restaurant_id\":7,\"call_id\":\"c-1\","
                + "\"event\":\"opened\",\"platform\":\"android\",\"app_version\":\"4.0.9\"}",
            CallServers.EVENT_PATH + " {\"app\":\"waiter\",\"token\":\"tok\",\"call_id\":\"c-1\",\"event\":\"accepted\"}"),
            posted(2));
        // Running past the 45-second TTL after accepting must not raise notification 424243.
        idle(45_000);
        assertNull(shadowOf(notifications).getNotification(424243));
    }

    @Test
    public void acceptingAnEarlierCallLeavesTheNewerOneRinging() throws Exception {
        Phone.push(call());
        IncomingCallActivity first = callScreen().get();
        // A second call, c-2, arrives while c-1's screen is open. Accepting through c-1's button
        // must leave c-2 ringing and still timing out.
        Phone.push(call("call_id", "c-2"));
        views(first.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();

        assertRinging(true);
        assertNotNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
        idle(45_000);
        assertNotNull(shadowOf(notifications).getNotification(424243));
    }

    @Test
    public void notificationActionAcceptsTheCall() throws Exception {
        Phone.push(call());
        loggedEvents(2);
        // Sending the action's PendingIntent starts the call screen with action accept, and that
        // screen finishes as soon as it is set up.
        shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL).actions[0].actionIntent.send();
        assertTrue(callScreen().get().isFinishing());
        // The accepted event sorts after the opened log post, so it is at index 1.
        assertEquals(CallServers.EVENT_PATH + " {\"app\":\"waiter\",\"token\":\"tok\",\"call_id\":\"c-1\",\"event\":\"accepted\"}",
            posted(2).get(1));
        assertNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
    }

    @Test
    public void rejectByANewIntentSettlesTheUpdatedCall() throws Exception {
        Phone.push(call());
        ActivityController<IncomingCallActivity> screen = callScreen();
        // The second push targets the already open screen; its token t2 must be the one used for
        // the rejection.
        Phone.push(call("call_id", "c-2", "caller_token", "t2"));
        // Four posts in all: received and ringing for each push.
        loggedEvents(4);
        // The second push's started intent, with action reject added, is delivered to the same
        // screen as a new intent.
        screen.newIntent(shadowOf(app.getApplication()).getNextStartedActivity().putExtra("action", "reject"));

        assertTrue(screen.get().isFinishing());
        assertEquals(List.of(CallServers.EVENT_PATH + " {\"app\":\"waiter\",\"token\":\"t2\",\"call_id\":\"c-2\",\"event\":\"rejected\"}"),
            posted(1));
        assertRinging(false);
        assertNull(shadowOf(notifications).getNotification(CallMessagingService.NOTIFICATION_ID_CALL));
    }

    @Test
    public void callLogNeedsNumericOrderAndRestaurantIds() throws Exception {
        String url = servers.base() + CallServers.LOG_PATH;
        // Sends directly without a push. The non-numeric order id A-1 and the empty restaurant id
        // each post nothing, while the third call posts with details. The one-second poll
        // afterwards confirms that nothing else came.
        CallLogSender.send(url, "A-1", "7", "c-1", "received", null);
        CallLogSender.send(url, "123", "", "c-1", "received", null);
        CallLogSender.send(url, "123", "7", "c-1", "opened", "d");
        assertEquals(List.of(CallServers.LOG_PATH + " {\"bill_id\":123,\"restaurant_id\":7,\"call_id\":\"c-1\",\"event\":\"opened\","
            + "\"platform\":\"android\",\"app_version\":\"4.0.9\",\"details\":\"d\"}"), posted(1));
        assertNull(servers.received.poll(1, TimeUnit.SECONDS));
    }
}
