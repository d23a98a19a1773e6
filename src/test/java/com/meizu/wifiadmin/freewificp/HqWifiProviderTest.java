package com.meizu.wifiadmin.freewificp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.meizu.wifiadmin.callback.ListCallback;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.qihoo.freewifi.plugin.SdkHost;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** cp 16: the plugin's free networks reach the provider's ListCallback as AccessPoint2s. */
@RunWith(RobolectricTestRunner.class)
public class HqWifiProviderTest {

    @Test
    public void queryDeliversFreeNetworksAsAccessPoint2s() throws Exception {
        SdkHost host = new SdkHost("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Office', bssid: '02:00:00:00:01:03', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -55, frequency: 2437},"
                + "{ssid: 'Library', bssid: '02:00:00:00:02:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -60, frequency: 2412},"
                + "{ssid: 'Neighbour', bssid: '02:00:00:00:03:01', capabilities: '[WPA2-PSK-CCMP][ESS]', level: -50, frequency: 2462}]}");
        List<AccessPoint2> delivered = new ArrayList<>();
        HqWifiProvider provider = HqWifiProvider.getInstance(host.app);
        provider.setListener(new ListCallback() {
            public void onList(int type, List<AccessPoint2> resultList) {
                if (type == 16 && resultList.size() > delivered.size()) {
                    delivered.clear();
                    delivered.addAll(resultList);
                }
            }

            public void onFlag(int type, boolean isUnused) {
            }
        });
        try {
            provider.query(((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getScanResults());
            SdkHost.idleUntil(() -> delivered.size() == 2);
            assertEquals(List.of("Library=library-2024 cp16", "Office=office-pass-3 cp16"), delivered.stream()
                    .map(ap -> ap.getSsid() + "=" + ap.getPassword() + " cp" + ap.getCpCode())
                    .sorted().collect(Collectors.toList()));
        } finally {
            provider.release();
            host.stop();
        }
    }
}
