package com.alnovia.netadmin.diagnose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.ShadowLinkByType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.ProbeServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkByType.class)
public class DiagnoseHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ui = new ArrayList<>();
    private HandlerThread thread;
    private DiagnoseHandler diagnose;
    private WifiManager wifi;
    private Handler uiHandler; // held here: the handler under test holds it weakly

    @Before
    public void setUp() throws Exception {
        DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ProbeServer.start();
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ui.add(msg.what + "," + msg.arg1 + "," + msg.arg2);
            }
        };
        thread = new HandlerThread("Diagnose");
        thread.start();
        diagnose = new DiagnoseHandler(thread.getLooper(), new WeakReference<>(uiHandler), new WeakReference<Context>(app));
    }

    @After
    public void tearDown() {
        thread.quit();
    }

    private void awaitDone() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!ui.isEmpty() && ui.get(ui.size() - 1).startsWith("8,")) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("diagnosis did not end: " + ui);
    }

    /** Steps 2 on from a gateway ping whose summary says 45 ms (router level 2). */
    private void runFromSlowRouter() throws Exception {
        File output = File.createTempFile("ping", ".txt");
        output.deleteOnExit();
        Files.write(output.toPath(), ("10 packets transmitted, 10 received, 0% packet loss, time 1803ms\n"
                + "rtt min/avg/max/mdev = 40.1/45.2/50.3/3.1 ms\n").getBytes());
        diagnose.post(() -> diagnose.runCommand("cat " + output.getPath(), 2));
        awaitDone();
    }

    /** The device's neighbour table without the gateway (the access point never answered). */
    private static void gatewayGoneFromTheNeighbourTable() throws Exception {
        Files.write(Paths.get("proc/net/arp"), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.3        0x1         0x2         02:00:00:00:00:03     *        wlan0\n").getBytes());
    }

    @Test
    public void diagnosisOnLoopbackPassesEachTestAndRecordsItsPings() throws Exception {
        diagnose.start();
        awaitDone();
        // the host check passes, or passes slow past 500 ms (3) on a loaded machine
        assertTrue(ui.toString(), ui.get(3).matches("37,4,[13]"));
        ui.remove(3);
        assertEquals(List.of("37,1,1", "37,2,1", "37,3,1", "37,5,4", "8,0,0"), ui);
        // both pings' averages are recorded; their levels, and so the tip, follow the machine's
        // timing (the tests below grade a fixed ping summary)
        assertTrue(diagnose.getResultMap().get("diagn_router_status").matches("\\d+"));
        assertTrue(diagnose.getResultMap().get("diagn_network_connect").matches("\\d+"));
        assertFalse(diagnose.getTip().isEmpty());
    }

    @Test
    public void gatewayMissingFromTheNeighbourTableFailsEveryTestWithTheInternetTip() throws Exception {
        gatewayGoneFromTheNeighbourTable();
        diagnose.start();
        awaitDone();
        assertEquals(List.of("37,1,2", "37,2,2", "37,3,2", "37,4,2", "37,5,2", "8,1,2"), ui);
        assertEquals(app.getString(R.string.na_diagn_tip_internet_error), diagnose.getTip());
    }

    @Test
    public void failedGatewayWithStaticIpBlamesTheIpSettings() throws Exception {
        gatewayGoneFromTheNeighbourTable();
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        config.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
        wifi.updateNetwork(config);
        diagnose.start();
        awaitDone();
        assertEquals(app.getString(R.string.na_diagn_tip_wifi_config_error), diagnose.getTip());
    }

    @Test
    public void slowRouterWithGoodSignalTipsSlowResponse() throws Exception {
        runFromSlowRouter();
        assertEquals(app.getString(R.string.na_diagn_tip_slow_response), diagnose.getTip());
    }

    @Test
    public void slowRouterWithWeakSignalTipsWeakSignal() throws Exception {
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setRssi(-90);
        runFromSlowRouter();
        assertEquals(app.getString(R.string.na_diagn_tip_signal_weak), diagnose.getTip());
    }

    @Test
    public void secondRunGivesItsOwnTip() throws Exception {
        runFromSlowRouter();
        ui.clear();
        gatewayGoneFromTheNeighbourTable();
        diagnose.start();
        awaitDone();
        assertEquals(app.getString(R.string.na_diagn_tip_internet_error), diagnose.getTip());
    }

    @Test
    public void gatewayPingThatPrintsNoSummaryIsDecidedByTheLatencyCheck() throws Exception {
        diagnose.post(() -> diagnose.runCommand("true", 2));
        awaitDone();
        assertTrue(ui.toString(), ui.get(0).startsWith("37,2,"));
    }

    @Test
    public void scoreTakesEachMeasuredLevelAndTheDeviceCount() throws Exception {
        runFromSlowRouter();
        Map<String, String> r = diagnose.getResultMap();
        int levels = 5 * (NetworkGrades.gradeRouterLatency(Integer.parseInt(r.get("diagn_router_status")))
                + NetworkGrades.gradeLatency(Float.parseFloat(r.get("diagn_network_connect")))
                + NetworkGrades.gradeLatency(Float.parseFloat(r.get("diagn_network_latency"))));
        float signal = 2.5f * (NetworkGrades.gradeChannelCongestion(Integer.parseInt(r.get("diagn_ap_count")))
                + NetworkGrades.gradeSignalStrength(Integer.parseInt(r.get("diagn_signal_value"))));
        assertEquals("45", r.get("diagn_router_status"));
        assertEquals(100 - (int) (signal + levels), diagnose.getScore(3));
        assertEquals(100 - (int) (signal + levels + 2.5f * 4), diagnose.getScore(0));
    }
}
