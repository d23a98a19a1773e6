package com.qihoo.freewifi.plugin.nb;

import static org.junit.Assert.assertEquals;

import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.PluginServer;

/** The post-connect net check: Wifi.info answered, redirected to a portal, or unreachable. */
@RunWith(RobolectricTestRunner.class)
public class NBNetCheckTest {

    @Test
    public void answeredInfoPasses() throws Exception {
        assertEquals(NBNetCheckResult.STATUS_PASS, check("Office", "02:00:00:00:01:03"));
    }

    @Test
    public void portalRedirectNeedsLogin() throws Exception {
        assertEquals(NBNetCheckResult.STATUS_FAIL_NEED_LOGIN, check("Hotel Lobby", "02:00:00:00:02:03"));
    }

    @Test
    public void unreachableServerAndFailingProbesFail() throws Exception {
        assertEquals(NBNetCheckResult.STATUS_FAIL, check("Garage", "02:00:00:00:02:04"));
    }

    /** The first result the check reports for the network the device is on. */
    public static int check(String ssid, String bssid) throws Exception {
        PluginServer.start();
        List<Integer> results = new ArrayList<>();
        NBNetCheck check = new NBNetCheck(RuntimeEnvironment.getApplication(),
                AccessPoint.getAccessPoint(SdkHost.scan(ssid, bssid, "[WPA2-PSK-CCMP][ESS]")),
                result -> results.add(result.resConnectivity));
        check.start();
        SdkHost.idleUntil(() -> !results.isEmpty());
        check.stop();
        return results.get(0);
    }
}
