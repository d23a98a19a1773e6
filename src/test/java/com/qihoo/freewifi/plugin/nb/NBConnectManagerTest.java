package com.qihoo.freewifi.plugin.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect: the device gets a quoted, keyed configuration; its events drive the states. */
@RunWith(RobolectricTestRunner.class)
public class NBConnectManagerTest {
    private static final String OFFICE = "02:00:00:00:01:03";
    private SdkHost host;
    private final List<NBWiFiState> states = new ArrayList<>();
    private final List<NBFailReason> fails = new ArrayList<>();
    private AccessPoint office;

    @Before
    public void setUp() throws Exception {
        host = new SdkHost("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Office', bssid: '" + OFFICE + "', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -55, frequency: 2437},"
                + "{ssid: 'Library', bssid: '02:00:00:00:02:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -60, frequency: 2412},"
                + "{ssid: 'Neighbour', bssid: '02:00:00:00:03:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -50, frequency: 2462}]}");
        office = host.queryFreeList(2).getAccessPointByBssid(OFFICE);
        host.conn().registerWifiConnectListener(new NBConnectManager.NBConnectListener() {
            public void onWifiStateChange(int wifiState) {
            }

            public void onWifiConnChange(NBWiFiState state) {
                states.add(state);
            }

            public void onFail(AccessPoint accessPoint, NBFailReason reason) {
                fails.add(reason);
            }
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectAddsQuotedKeyedConfigAndEndsCheckedWithPassingNetCheck() {
        host.conn().connect(office);
        WifiConfiguration config = host.wifi().getConfiguredNetworks().get(0);
        assertEquals("\"Office\"", config.SSID);
        assertEquals("\"office-pass-3\"", config.preSharedKey);

        SdkHost.deviceConnected(host.app, "Office", OFFICE, -55, config.networkId);
        SdkHost.idleUntil(() -> states.contains(NBWiFiState.CHECKED));
        assertEquals(List.of(NBWiFiState.CONNECTING, NBWiFiState.CONNECTED, NBWiFiState.CHECKING, NBWiFiState.CHECKED),
                states);
        assertEquals(NBNetCheckResult.STATUS_PASS, host.conn().getCurrentCheckResult().resConnectivity);
    }

    @Test
    public void connectRejectedByTheDeviceFailsWithReason() {
        host.conn().connect(office);
        for (int i = 0; i < 2; i++) {
            host.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                    .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        }
        SdkHost.idleUntil(() -> !fails.isEmpty());
        assertEquals(15, fails.get(0).errnoDetail);
        assertFalse(fails.get(0).getErrmsg().isEmpty());
        assertEquals(1, host.list().getFailedTimes("Office"));
    }
}
