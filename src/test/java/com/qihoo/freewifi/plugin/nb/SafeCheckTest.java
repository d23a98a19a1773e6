package com.qihoo.freewifi.plugin.nb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 18: doSafeCheck on the connected network reports start, one progress per check and a
 * finish whose flags follow the server's DNS verdict (stand-in data dns.json), the ARP guard's
 * flag and the network's encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeCheckTest {
    private SdkHost host;
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void dangerousDnsArpAndOpenNetworkAreFlagged() throws Exception {
        NBNetCheckResult result = check("[ESS]", "127.0.0.53", true);
        assertEquals(List.of("start", "progress 1", "progress 2", "progress 4", "progress 8", "progress 16", "finish 0"), calls);
        assertEquals(NBNetCheckResult.WIFI_TEST_ON_PROGRESS_DNS_BLACK | NBNetCheckResult.WIFI_TEST_ON_PROGRESS_ARP
                | NBNetCheckResult.WIFI_TEST_ON_PROGRESS_ENCRYPTION, result.resSecurityDetail);
    }

    @Test
    public void riskyDnsOnAKeyedNetworkIsAHijackOnly() throws Exception {
        NBNetCheckResult result = check("[WPA2-PSK-CCMP][ESS]", "127.0.0.54", false);
        assertEquals(NBNetCheckResult.WIFI_TEST_ON_PROGRESS_DNS_HIJACK, result.resSecurityDetail);
    }

    @Test
    public void knownGoodDnsOnAKeyedNetworkIsClean() throws Exception {
        NBNetCheckResult result = check("[WPA2-PSK-CCMP][ESS]", "127.0.0.1", false);
        assertEquals(0, result.resSecurityDetail);
        assertTrue(result.isSafe());
    }

    /** Connected to Cafe, whose gateway is its DNS server; returns the finished result. */
    private NBNetCheckResult check(String capabilities, String dns, boolean arpSpoofed) throws Exception {
        host = new SdkHost("{wifiEnabled: true, scanResults: [{ssid: 'Cafe', bssid: '02:00:00:00:04:01', capabilities: '"
                + capabilities + "', level: -50, frequency: 2412}], configuredNetworks: [{ssid: 'Cafe'}],"
                + " connection: {ssid: 'Cafe', bssid: '02:00:00:00:04:01', rssi: -50, frequency: 2412,"
                + " ip: '127.0.0.2', gateway: '" + dns + "', mac: '00:1a:11:00:00:02'}}");
        PreferenceUtils.setBoolean(host.app, "pref_key_arp_guard_detected", arpSpoofed);
        AccessPoint cafe = AccessPoint.getAccessPoint(host.wifi().getScanResults().get(0));
        List<NBNetCheckResult> finished = new ArrayList<>();
        FreeHQWifiSDK.doSafeCheck(host.app, cafe, new NBNetCheckSecurityTask.OnSafeCheckListener() {
            public void onCheckSecurityStart(NBNetCheckResult r) {
                calls.add("start");
            }

            public void onCheckSecurityProgress(NBNetCheckResult r) {
                calls.add("progress " + r.resRunSecutiry);
            }

            public void onCheckSecurityFinish(NBNetCheckResult r) {
                calls.add("finish " + r.resRunSecutiry);
                finished.add(r);
            }
        });
        SdkHost.idleUntil(() -> !finished.isEmpty());
        return finished.get(0);
    }
}
