/*
 * Drives the ApkUpdater plugin through the Capacitor bridge as the web view would, using WebSide
 * on an app started by Phone.launch. Each test sends a plugin call and then reads the answer
 * WebSide has queued, so calls and reads must pair up in order. The download test serves random
 * bytes from a loopback HttpServer and reads progress events before the final result. The install
 * test checks the activities the plugin starts through Robolectric's started-activity queue.
 */
package com.quadeRen.ionicDash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterPluginTest {
    private MainActivity app;
    private WebSide web;

    @Before
    public void start() throws Exception {
        app = Phone.launch(null).get();
        web = new WebSide(app.getBridge());
        // Drains the activities the launch itself started, so getNextStartedActivity in a test
        // returns only what a plugin call started.
        while (shadowOf(app).getNextStartedActivity() != null) { /* the start's own prompts */ }
    }

    /**
     * Sends one call and takes the first queued answer, so it is only right when no listener
     * events can arrive ahead of the result.
     */
    private JSObject call(String method, JSObject data) throws Exception {
        web.call("ApkUpdater", method, data);
        return web.next();
    }

    @Test
    public void getInfoGivesTheInstalledVersion() throws Exception {
        JSObject info = call("getInfo", new JSObject());
        assertEquals("4.0.9", info.getString("versionName"));
        assertEquals(40009, info.getInt("versionCode"));
    }

    @Test
    public void downloadSavesTheApkWithProgress() throws Exception {
        byte[] apk = new byte[100_000];
        new Random(1).nextBytes(apk);
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(apk); }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // Progress events carry the listener's callback id, while the download's own result
            // carries the download call's id. The loop reads events until an answer with another
            // id arrives, which leaves that final result in answer.
            String listener = web.call("ApkUpdater", "addListener", new JSObject().put("eventName", "downloadProgress"));
            web.call("ApkUpdater", "download", new JSObject().put("url", base + "/app.apk"));
            JSObject answer;
            int lastPercent = -1;
            while (listener.equals((answer = web.next()).getString("callbackId"))) {
                // Percent must strictly rise, so a repeated value fails the test, and the last
                // event must reach 100.
                assertTrue(answer.getInt("percent") > lastPercent);
                lastPercent = answer.getInt("percent");
            }
            assertEquals(100, lastPercent);
            File target = new File(app.getExternalFilesDir(null), "update.apk");
            assertEquals(target.getAbsolutePath(), answer.getString("path"));
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));

            // Both failures come back as error answers, which WebSide marks with success false,
            // and only their message text is compared.
            assertEquals("download failed: HTTP 404", call("download", new JSObject().put("url", base + "/none")).getString("message"));
            assertEquals("url is required", call("download", new JSObject()).getString("message"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void installNeedsAnApkAndThePermissionThenStartsTheInstaller() throws Exception {
        assertEquals("path is required", call("install", new JSObject()).getString("message"));
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        assertEquals("apk not found: " + apk, call("install", new JSObject().put("path", apk.getPath())).getString("message"));

        // Once the file exists, the refusal moves from the missing file to the missing install
        // permission.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        JSObject refused = call("install", new JSObject().put("path", apk.getPath()));
        assertFalse(refused.getBoolean("success"));
        assertEquals("permission_required", refused.getString("message"));
        // The refusal also opens the unknown-sources settings page for this package's dev id.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.quadeRen.ionicDash.dev", settings.getDataString());

        // Granting the permission on the shadow package manager lets the same call succeed and
        // start the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call("install", new JSObject().put("path", apk.getPath())).getBoolean("success"));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is handed a content URI from the app's file provider, with read permission
        // granted, rather than a file path.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("com.quadeRen.ionicDash.dev.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
