/*
 * Checks that a scan-results broadcast reaches the WifiReceiver registered from the manifest, and
 * that its onReceive keeps the system Wi-Fi manager in its wifiManager field.
 */
package com.oblazo.android.receivers;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    @Test
    public void scanResultsBroadcastReachesTheManifestReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        // Takes the first receiver that matches the intent, so WifiReceiver must be the first one
        // registered for this action.
        WifiReceiver receiver = (WifiReceiver) shadowOf(app).getReceiversForIntent(scan).get(0);

        app.sendBroadcast(scan);
        // Robolectric delivers the broadcast on the main looper; without idling it, onReceive
        // would not yet have run when the assertion reads the field.
        shadowOf(Looper.getMainLooper()).idle();

        // onReceive keeps the Wi-Fi manager it reads the scan results from
        assertSame(app.getSystemService(Context.WIFI_SERVICE), ReflectionHelpers.getField(receiver, "wifiManager"));
    }
}
