package com.quadeRen.ionicDash;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Rings the phone + vibrates continuously while a call is ringing.
 *
 * <p>Both the ringtone and the vibration loop until {@link #stop()} is called.
 */
final class CallRinger {

    private static final String TAG = "CallRinger";

    private static MediaPlayer player;
    private static Vibrator vibrator;

    private CallRinger() {}

    /** Start ringtone (if any) + pattern vibration. Idempotent — restarts cleanly. */
    static synchronized void start(Context ctx) {
        // Stopping first releases any earlier player and cancels vibration, so calling start twice
        // never leaves two players or two vibration loops running. Both methods lock the class, so
        // start and stop never interleave.
        stop();

        try {
            player = new MediaPlayer();
            // Prefer the bundled call ring (res/raw/call_ring) over the system default;
            // the default ringtone is used when no descriptor is available.
            AssetFileDescriptor afd = ctx.getResources().openRawResourceFd(R.raw.call_ring);
            if (afd != null) {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            player.setLooping(true);
            // prepare() is synchronous and must run before start().
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "ringtone failed: " + e.getMessage());
            // The failed player is released, and a null player makes stop() skip the media part.
            // Vibration below still starts, because it has its own try block.
            if (player != null) player.release();
            player = null;
        }

        // Continuous strong pattern vibration: buzz, pause, repeat from index 0.
        try {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The waveform is {delay, on, off}. A repeat index of 0 loops the whole 2 s cycle
                // until cancel() is called.
                long[] pattern = {0, 1000, 1000}; // wait 0ms, on 1s, off 1s → loop
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "vibration failed: " + e.getMessage());
        }
    }

    /** Stop ringtone + vibration immediately. Safe to call repeatedly / when not ringing. */
    static synchronized void stop() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
    }
}
