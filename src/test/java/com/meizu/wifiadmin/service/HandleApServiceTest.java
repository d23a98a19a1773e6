package com.meizu.wifiadmin.service;

import static com.meizu.wifiadmin.host.DeviceWifi.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.model.AccessPoint2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.server.AppServer;

/** The jobs of HandleApService, bound as the list screen binds it, on the shadow device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForgettingWifiManager.class)
public class HandleApServiceTest {

    static final String[] ALL_FREE = {"Cafe-Free:1", "Lemon-Tea:8", "Lemon-WEP:8", "Dream-Net:2", "Station Lounge:16"};

    /** Binds with the scan below and waits for the free group to hold exactly "ssid:cp" each. */
    static DeviceHost listed(String... free) throws Exception {
        DeviceHost host = new DeviceHost(
                scan("Cafe-Free", "02:00:00:00:01:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                scan("Lemon-Tea", "02:00:00:00:08:01", "[WPA2-PSK-CCMP][ESS]", -55, 2412),
                scan("Lemon-WEP", "02:00:00:00:08:02", "[WEP][ESS]", -60, 2412),
                scan("Dream-Net", "02:00:00:00:02:01", "[WPA2-PSK-CCMP][ESS]", -58, 2412),
                scan("Station Lounge", "02:00:00:00:02:02", "[WPA2-PSK-CCMP][ESS]", -64, 2412),
                scan("Library", "02:00:00:00:01:02", "[WPA2-PSK-CCMP][ESS]", -62, 2412),
                scan("Open-Cafe", "02:00:00:00:00:10", "[ESS]", -50, 2412),
                scan("Home", "02:00:00:00:00:20", "[WPA2-PSK-CCMP][ESS]", -70, 2412));
        host.bind().startFreeWifiQuery(true);
        host.await(() -> {
            for (String entry : free) {
                String[] ssidCp = entry.split(":");
                AccessPoint2 ap = host.find(3, ssidCp[0]);
                if (ap == null || ap.getCpCode() != Integer.parseInt(ssidCp[1])) {
                    return false;
                }
            }
            return host.group(3).size() == free.length;
        });
        return host;
    }

    /** As the list screen does on a tap: connect timeout, current ap, then the service's connect. */
    private static WifiConfiguration connect(DeviceHost host, String ssid) throws Exception {
        AccessPoint2 ap = host.find(3, ssid);
        host.service.startConnectTimeout();
        host.service.setCurrentAp(ap);
        host.service.setConnecting(true);
        host.service.setRemoveOnDisconnect(true);
        host.service.resetNetworkState();
        host.service.connectToAp(ap);
        host.await(() -> !host.wifi.getConfiguredNetworks().isEmpty());
        return host.wifi.getConfiguredNetworks().get(0);
    }

    private static WifiConfiguration connected(DeviceHost host, String ssid, String bssid) throws Exception {
        WifiConfiguration config = connect(host, ssid);
        host.link(ssid, bssid, config.networkId, DetailedState.CONNECTING);
        host.link(ssid, bssid, config.networkId, DetailedState.CONNECTED);
        host.await(() -> host.states.contains(9));
        return config;
    }

    @Test
    public void listsFreeOpenAndOtherNetworks() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        AccessPoint2 cafe = host.find(3, "Cafe-Free");
        assertEquals(5, cafe.getScore());
        assertEquals(1200, cafe.getCount());
        // cp 16, the plugin: the password its server knows
        assertEquals("lounge-7788", host.find(3, "Station Lounge").getPassword());
        assertNotNull(host.find(4, "Open-Cafe"));
        // Library's known password is too short for WPA, so it is not offered as free.
        assertEquals(List.of("Library", "Home"), List.of(host.group(5).get(0).getSsid(),
                host.group(5).get(1).getSsid()));
    }

    @Test
    public void connectsFreeNetworkThenReportsStatesAndDetection() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        WifiConfiguration config = connected(host, "Lemon-Tea", "02:00:00:00:08:01");
        assertEquals("\"Lemon-Tea\"", config.SSID);
        assertEquals("\"lemon-pass\"", config.preSharedKey);
        int connecting = host.states.indexOf(4);
        int connected = host.states.indexOf(5);
        int detecting = host.states.indexOf(10);
        assertTrue(connecting >= 0 && connecting < connected && connected < detecting
                && detecting < host.states.indexOf(9));
        assertEquals(8, ((AccessPoint2) host.stateData.get(connected)).getCpCode());
    }

    @Test
    public void connectsShareDreamNetworkWithPasswordFetchedOnConnect() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        WifiConfiguration config = connect(host, "Dream-Net");
        assertEquals("\"dream-pass-1\"", config.preSharedKey);
    }

    @Test
    public void reportsWrongPassword() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        AccessPoint2 home = host.find(5, "Home");
        host.service.setCurrentAp(home);
        host.service.setRemoveOnDisconnect(true);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"Home\"";
        config.preSharedKey = "\"not-the-password\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int netId = host.wifi.addNetwork(config);
        host.service.sendMessageWithArg(100, netId, true);
        host.pump();
        host.link("Home", "02:00:00:00:00:20", netId, DetailedState.CONNECTING);
        host.supplicantDisconnected(1);
        host.await(() -> host.states.contains(6) && !host.find(5, "Home").isEnabled(), 100);
        assertEquals(host.app.getString(R.string.wa_wifi_password_error),
                host.find(5, "Home").getDescription());
    }

    @Test
    public void forgetsCurrentNetwork() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        WifiConfiguration config = connected(host, "Lemon-Tea", "02:00:00:00:08:01");
        host.service.forgetCurrentNetwork();
        host.await(() -> host.wifi.getConfiguredNetworks().isEmpty());
        assertFalse(shadowOf(host.wifi).isNetworkEnabled(config.networkId));
    }

    @Test
    public void uploadsValidNetworkAndConnectInfo() throws Exception {
        DeviceHost host = listed(ALL_FREE);
        int before = stored().size();
        connected(host, "Lemon-Tea", "02:00:00:00:08:01");
        host.await(() -> stored().size() == before + 2);
        List<JsonObject> arrived = stored().subList(before, before + 2);
        JsonObject network = field(arrived, "/upload/valid_network", "network_info");
        assertEquals("Lemon-Tea", network.get("ssid").getAsString());
        assertEquals("lemon-pass", network.get("pwd").getAsString());
        assertEquals(8, network.get("cp_orig").getAsInt());
        JsonObject info = field(arrived, "/upload/connect_info", "connect_info");
        assertEquals(0, info.get("conn_state").getAsInt());
        assertEquals(801, info.get("unique_id").getAsInt());
    }

    private static List<JsonObject> stored() {
        try {
            return AppServer.stored("reports.jsonl");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JsonObject field(List<JsonObject> reports, String path, String name) {
        for (JsonObject report : reports) {
            if (report.get("path").getAsString().equals(path)) {
                return JsonParser.parseString(report.getAsJsonObject("fields").get(name).getAsString())
                        .getAsJsonObject();
            }
        }
        throw new AssertionError("no " + path + " in " + reports);
    }
}
