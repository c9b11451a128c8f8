package com.quadeRen.ionicDash;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The web view's side of the Capacitor bridge: calls plugin methods and takes what Capacitor answers. */
final class WebSide extends MessageHandler {
    private final Bridge bridge;
    private final BlockingQueue<JSObject> answers = new LinkedBlockingQueue<>();
    private int calls;

    WebSide(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            PluginResult result = error != null ? error : success;
            JSObject answer = new JSObject(result == null ? "{}" : result.toString());
            answers.add(answer.put("callbackId", call.getCallbackId()).put("success", error == null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a plugin method as the web view does; returns the call's callback id. */
    String call(String plugin, String method, JSObject data) {
        String callbackId = "cb" + ++calls;
        bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, callbackId, method, data));
        return callbackId;
    }

    /** The next answer, with the main looper running meanwhile. */
    JSObject next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            JSObject answer = answers.poll();
            if (answer != null) return answer;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        throw new AssertionError("no answer from the plugin");
    }
}
