package com.qihoo.freewifi.plugin.nb;

import static org.junit.Assert.assertEquals;

import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Free list: the server's passwords for the scanned networks it knows, and the list's order. */
@RunWith(RobolectricTestRunner.class)
public class NBListManagerTest {
    private SdkHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void queryFreeListGivesKnownNetworksWithPasswords() throws Exception {
        host = new SdkHost("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Office', bssid: '02:00:00:00:01:03', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -55, frequency: 2437},"
                + "{ssid: 'Library', bssid: '02:00:00:00:02:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -60, frequency: 2412},"
                + "{ssid: 'Neighbour', bssid: '02:00:00:00:03:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -50, frequency: 2462}]}");
        List<AccessPoint> free = host.queryFreeList(2).getFreeList();
        assertEquals(List.of("Library=library-2024", "Office=office-pass-3"),
                free.stream().map(ap -> ap.ssid() + "=" + ap.password()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void freeListOrdersStrongByPriorityThenWeakThenOpen() throws Exception {
        host = new SdkHost("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Cafe Guest', bssid: '02:00:00:00:01:02', capabilities: '[ESS]', level: -45, frequency: 2412},"
                + "{ssid: 'Garage', bssid: '02:00:00:00:02:04', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -90, frequency: 2412},"
                + "{ssid: 'Library', bssid: '02:00:00:00:02:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -50, frequency: 2412},"
                + "{ssid: 'Station Lounge', bssid: '02:00:00:00:02:02', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -60, frequency: 2437}]}");
        List<AccessPoint> free = host.queryFreeList(3).getFreeList();
        assertEquals(List.of("Station Lounge", "Library", "Garage", "Cafe Guest"),
                free.stream().map(AccessPoint::ssid).collect(Collectors.toList()));
    }
}
