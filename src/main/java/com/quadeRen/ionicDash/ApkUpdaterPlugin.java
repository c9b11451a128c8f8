/*
 * Exposes three methods to the web layer: reporting the installed app's version, downloading an
 * APK over HTTP into the app-specific external files directory with progress events, and handing a
 * local APK to the system package installer. The path that download resolves with can be passed
 * straight to install, which only checks that the file exists. Download works on its own thread
 * and settles the call from there, while getInfo and install settle synchronously. Every failure
 * rejects the call with a message rather than throwing.
 */
package com.quadeRen.ionicDash;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * ApkUpdaterPlugin — downloads the release APK to the app's external files
 * dir and launches Android's installer via FileProvider intent.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            long vc;
            // getLongVersionCode exists from API 28 on; older devices fall back to the int
            // versionCode field, so the value is returned as a long either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                vc = pi.getLongVersionCode();
            } else {
                vc = pi.versionCode;
            }
            JSObject ret = new JSObject();
            ret.put("versionName", pi.versionName);
            ret.put("versionCode", vc);
            call.resolve(ret);
        } catch (Exception e) {
            // Covers a failed package lookup; the exception message is passed back to the caller.
            call.reject("getInfo failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void download(final PluginCall call) {
        final String url = call.getString("url");
        // The url is validated on the calling thread, so a missing url is rejected at once, before
        // any thread is started.
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }

        // Network I/O cannot run on the main thread, so the whole transfer happens on a new
        // thread, and the call is resolved or rejected from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    File dir = getContext().getExternalFilesDir(null);
                    // The file name is always the same, so each download replaces the previous
                    // one. The old file is deleted before connecting, even if this download then
                    // fails.
                    File target = new File(dir, "update.apk");
                    if (target.exists()) target.delete();

                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    conn.connect();

                    int code = conn.getResponseCode();
                    // Only 2xx counts as success. For example, a 404 rejects with "download
                    // failed: HTTP 404", and the finally block still disconnects.
                    if (code < 200 || code >= 300) {
                        call.reject("download failed: HTTP " + code);
                        return;
                    }

                    // This is -1 when the server sends no length or the length does not fit an
                    // int. In that case no progress events are sent, but the file is still
                    // written.
                    int total = conn.getContentLength();
                    in = conn.getInputStream();
                    out = new FileOutputStream(target);

                    byte[] buf = new byte[8192];
                    long read = 0;
                    int n;
                    int lastPercent = -1;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        read += n;
                        if (total > 0) {
                            // The multiplication is done in long, so large files do not overflow.
                            // With total 1,000,000 and read 8,192 the result is 0; at 505,000 it
                            // is 50. An event fires only when the integer percent changes, so at
                            // most 101 are sent however many chunks arrive.
                            int percent = (int) (read * 100 / total);
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                JSObject prog = new JSObject();
                                prog.put("percent", percent);
                                notifyListeners("downloadProgress", prog);
                            }
                        }
                    }
                    out.flush();

                    JSObject result = new JSObject();
                    result.put("path", target.getAbsolutePath());
                    call.resolve(result);
                } catch (Exception e) {
                    call.reject("download failed: " + e.getMessage());
                } finally {
                    // Streams are closed before disconnecting. Close errors are swallowed so they
                    // cannot replace the result already sent.
                    try { if (out != null) out.close(); } catch (Exception ignored) {}
                    try { if (in != null) in.close(); } catch (Exception ignored) {}
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    @PluginMethod
    public void install(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("path is required");
            return;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                call.reject("apk not found: " + path);
                return;
            }

            // From API 26, installing APKs needs this app's per-app unknown-sources permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean canInstall = getContext().getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    Intent perm = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getContext().getPackageName()));
                    perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(perm);
                    // The settings screen is opened and the call is rejected with a fixed code
                    // instead of waiting. The install must be called again after the user grants
                    // access.
                    call.reject("permission_required");
                    return;
                }
            }

            // The authority must match a FileProvider declared for this package whose paths cover
            // the external files directory. Otherwise getUriForFile throws, and the catch rejects
            // the call.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer reads the APK through the content URI, so it needs this temporary read
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            // Resolves as soon as the installer is launched; whether the installation succeeds is
            // not reported.
            call.resolve();
        } catch (Exception e) {
            call.reject("install failed: " + e.getMessage());
        }
    }
}
