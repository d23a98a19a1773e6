package com.qihoo.freewifi.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.nb.NBListManager;
import com.qihoo.freewifi.plugin.nb.NBWiFiMonitor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SDK lifecycle: initialize hands out its managers and Wi-Fi events reach them; dispose stops it. */
@RunWith(RobolectricTestRunner.class)
public class FreeHQWifiSDKTest {

    @Test
    public void wifiEventsReachManagersUntilDispose() throws Exception {
        SdkHost host = new SdkHost("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Office', bssid: '02:00:00:00:01:03', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -55, frequency: 2437}]}");
        AtomicBoolean scanned = new AtomicBoolean();
        host.list().registerWifiListListener(new NBListManager.ListListener() {
            public void onScanned() {
                scanned.set(true);
            }

            public void onRSSIChanged() {
            }

            public void onInnerDataChanged() {
            }
        });
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SdkHost.idleUntil(scanned::get);

        FreeHQWifiSDK.dispose();
        try {
            assertNull(FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_LIST));
            assertNull(FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_CONN));
            assertFalse(shadowOf(host.app).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver.getClass().getEnclosingClass() == NBWiFiMonitor.class));
        } finally {
            host.stop();
        }
    }
}
