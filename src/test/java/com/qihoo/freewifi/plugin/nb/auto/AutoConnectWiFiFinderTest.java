package com.qihoo.freewifi.plugin.nb.auto;

import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Recognition by the synced rules: a partner by SSID pattern (type 1) or by BSSID prefix and its
 * filter (type 0), open networks only; HQ by BSSID and SSID together in the HQ filter (type 2).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectWiFiFinderTest {

    @Test
    public void partnerAndHqMatchTypes() throws Exception {
        SdkHost host = CloudHost.start(CloudHost.WIFI);
        try {
            CloudHost.connectivityChange();
            AutoConnectWiFiFinder finder = FreeHQWifiSDKBase.getInstance().getWifiFinder();
            SdkHost.idleUntil(() -> finder.find(SdkHost.scan("Book Nook", "0a:00:00:00:04:02", "[ESS]")) != null
                    && finder.find(SdkHost.scan("Metro Free", "0a:00:00:00:05:01", "[ESS]")) != null);
            // the HQ network found again in a later scan
            assertEquals(List.of("Cafe Aroma", "-", "-", "-", "-", "-", "HQ", "HQ"), List.of(
                    found(finder, SdkHost.scan("Cafe Aroma 5G", "0a:00:00:00:03:07", "[ESS]")),
                    found(finder, SdkHost.scan("The Cafe Aroma", "0a:00:00:00:03:08", "[ESS]")),
                    found(finder, SdkHost.scan("Cafe Aroma", "0a:00:00:00:03:09", "[WPA2-PSK-CCMP][ESS]")),
                    found(finder, SdkHost.scan("Book Corner", "0a:00:00:00:04:09", "[ESS]")),
                    found(finder, SdkHost.scan("Book Nook", "0b:00:00:00:04:01", "[ESS]")),
                    found(finder, SdkHost.scan("Metro Free", "0a:00:00:00:05:02", "[ESS]")),
                    found(finder, SdkHost.scan("Harbor Plaza", "0a:00:00:00:05:02", "[WPA2-PSK-CCMP][ESS]")),
                    found(finder, SdkHost.scan("Harbor Plaza", "0a:00:00:00:05:02", "[WPA2-PSK-CCMP][ESS]"))));
        } finally {
            host.stop();
        }
    }

    /** The partner's brand, "HQ" or "-". */
    private static String found(AutoConnectWiFiFinder finder, ScanResult scan) {
        AccessPoint ap = finder.find(scan);
        return ap == null ? "-" : ap.apInfo() == null ? "HQ" : ap.apInfo().shopBrandName;
    }
}
