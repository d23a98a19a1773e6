package com.meizu.wifiadmin.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.diagnose.DiagnoseHandler;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.ResultCallback;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.ShadowLinkByType;
import com.meizu.wifiadmin.model.CheckInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.ProbeServer;
import standin.server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkByType.class)
public class DepthCheckServiceTest implements ResultCallback {
    private DepthCheckService service;
    private List<CheckInfo> items;
    private String ssid;
    private final List<int[]> messages = new ArrayList<>();
    private Integer marks;
    private String tip;

    @Before
    public void setUp() throws Exception {
        DeviceWifi.feed(RuntimeEnvironment.getApplication(), new File("stubs/device/wifi.json"));
        ProbeServer.start();
        // the host binds: onBind's binder gives the service itself
        service = ((DepthCheckService.LocalBinder) Robolectric.setupService(DepthCheckService.class)
                .onBind(new Intent())).getService();
        service.setCallback(this);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        SpeedTestServer.stop();
    }

    @Override public void onResult(String result) { ssid = result; }
    @Override public void onListReady(List<CheckInfo> list) { items = list; }
    @Override public void onFinish() { }

    @Override
    public void onMessage(Message m) {
        messages.add(new int[] {m.what, m.arg1, m.arg2});
    }

    @Override
    public void onError(int code, String message) {
        marks = code;
        tip = message;
    }

    private void awaitReport() throws InterruptedException {
        marks = null;
        for (long end = System.currentTimeMillis() + 30000; marks == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no marks reported", marks);
    }

    private int count(int what) {
        int n = 0;
        for (int[] m : messages) {
            n += m[0] == what ? 1 : 0;
        }
        return n;
    }

    /** The diagnosis the service runs; its levels follow the pings' and the host check's times. */
    public static DiagnoseHandler diagnosis(DepthCheckService service) throws Exception {
        Field diagnosis = DepthCheckService.class.getDeclaredField("diagnoseHandler");
        diagnosis.setAccessible(true);
        return (DiagnoseHandler) diagnosis.get(service);
    }

    /**
     * The marks for a safe network and these speed marks: 0.3 of the diagnosis' own score, 0.5 of
     * the scan's 100.
     */
    private int marksFor(int speedMarks) throws Exception {
        int score = diagnosis(service).getScore(items.get(1).getNum());
        return (int) (0.3f * score + 0.5f * 100 + 0.2f * speedMarks);
    }

    @Test
    public void depthCheckOnLoopbackDiagnosesScansAndMeasuresSpeedToMarksAndTip() throws Exception {
        SpeedTestServer.start();
        service.startDepthCheck();
        awaitReport();

        assertEquals(13, items.size());
        assertEquals("Home", ssid);
        // router and connection pass, the response too (or slow, past 500 ms on a loaded
        // machine); a strong signal on a free channel grades good
        assertEquals(1, items.get(3).getStatus());
        assertEquals(1, items.get(4).getStatus());
        assertTrue(items.get(5).getStatus() == 1 || items.get(5).getStatus() == 3);
        assertEquals(4, items.get(6).getStatus());
        for (int i = 8; i <= 12; i++) {
            assertEquals(8, items.get(i).getStatus());
        }
        assertEquals(1, count(26));
        assertEquals(1, count(27));
        // a speed is measured: 0.08 marks per KB/s, capped at 100
        assertTrue(items.get(0).getValue() > 0);
        assertEquals(marksFor(Math.min(100, (int) (0.08f * items.get(0).getValue()))), marks.intValue());
        // a safe scan leaves no text: the diagnosis' own tip
        assertEquals(diagnosis(service).getTip(), tip);

        ArrayList<ArpCacheEntry> devices = service.getSecureResults();
        assertEquals(devices.size(), items.get(1).getNum());
        assertEquals("127.0.0.2", devices.get(0).getIp());
        assertEquals("Google, Inc.", devices.get(0).getVendor());
    }

    @Test
    public void gatewayMissingFromTheNeighbourTableEndsAtNoMarksWithTheDiagnosisTip() throws Exception {
        Files.write(Paths.get("proc/net/arp"),
                "IP address       HW type     Flags       HW address            Mask     Device\n".getBytes());
        SpeedTestServer.start();
        service.startDepthCheck();
        awaitReport();

        for (int i = 3; i <= 6; i++) {
            assertEquals(2, items.get(i).getStatus());
        }
        // the failed connection test skips the speed test and cuts the scan short of the DNS checks
        assertEquals(0, count(24) + count(26));
        for (int i = 10; i <= 12; i++) {
            assertEquals(12, items.get(i).getStatus());
        }
        assertEquals(0, marks.intValue());
        assertEquals(service.getString(R.string.na_diagn_tip_internet_error), tip);
    }

    @Test
    public void speedServerErrorsAreRetriedThriceThenReportedAsNoSpeed() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // a speed-test server that is out of service
        try (ServerSocket refusing = new ServerSocket(SpeedTestServer.PORT, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket s = refusing.accept()) {
                            attempts.incrementAndGet();
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            while (!in.readLine().isEmpty()) {
                                // the request's header lines
                            }
                            s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            accept.start();
            service.startDepthCheck();
            awaitReport();
        }
        assertEquals(4, attempts.get());
        assertEquals(1, count(25));
        assertEquals(0, count(27));
        assertEquals(marksFor(0), marks.intValue());
    }
}
