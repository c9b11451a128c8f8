package com.quadeRen.ionicDash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTheBridgeWithApkUpdaterAndAsksForBluetooth() throws Exception {
        MainActivity app = Phone.launch(null);

        assertNotNull(app.getBridge().getWebView());
        assertNotNull(app.getBridge().getPlugin("ApkUpdater"));
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
            shadowOf(app).getLastRequestedPermission().requestedPermissions);
    }
}
