package com.alnovia.netadmin.securelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.ShadowLinkByType;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;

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
public class SecureDetectHandlerTest {
    /** A BSSID that stubs/tmsdk/wifidetect.txt lists as phishing. */
    static final String BAD_BSSID = "02:00:00:0b:ad:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private HandlerThread thread;
    private SecureDetectHandler detector;
    private Message done;
    private Handler ui; // held here: the handler under test holds it weakly

    @Before
    public void setUp() throws Exception {
        ProbeServer.start();
    }

    @After
    public void tearDown() {
        if (thread != null) {
            thread.quit();
        }
    }

    /** Feeds stubs/device/wifi.json with the connection's BSSID replaced. */
    static void feed(Context context, String bssid) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/device/wifi.json")), "UTF-8");
        DeviceWifi.feed(context, new StringReader(json.replace("02:00:00:00:01:01", bssid)));
    }

    /** Runs start(mode) and returns arg2 of MSG_DETECT_DONE, the result flags. */
    private int detect(int mode) throws Exception {
        ui = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == SecureDetectHandler.MSG_DETECT_DONE) {
                    done = Message.obtain(msg);
                }
            }
        };
        thread = new HandlerThread("SecureDetect");
        thread.start();
        detector = new SecureDetectHandler(thread.getLooper(), new WeakReference<>(ui), new WeakReference<Context>(app));
        detector.start(mode);
        for (long end = System.currentTimeMillis() + 30000; done == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.arg2;
    }

    private String text() {
        StringBuffer sb = new StringBuffer();
        return detector.appendResultText(sb) + " " + sb;
    }

    @Test
    public void badNetworkEndsWithPhishingBit() throws Exception {
        feed(app, BAD_BSSID);
        assertEquals(SecureDetectHandler.RESULT_PHISHING, detect(0));
        assertEquals("50 " + app.getString(R.string.na_detect_result_dangerous), text());
    }

    @Test
    public void cleanNetworkEndsWithNoFlags() throws Exception {
        feed(app, "02:00:00:00:01:01");
        assertEquals(0, detect(0));
        assertEquals("100 ", text());
    }

    @Test
    public void openNetworkIsARisk() throws Exception {
        feed(app, "02:00:00:00:01:01");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.updateNetwork(config);
        assertEquals(SecureDetectHandler.RESULT_ENCRYPT_RISK, detect(0));
        assertEquals("80 " + app.getString(R.string.na_detect_result_risk), text());
    }

    @Test
    public void connectedNetworkWithoutASavedConfigurationEndsAsUnknown() throws Exception {
        feed(app, "02:00:00:00:01:01");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.removeNetwork(wifi.getConfiguredNetworks().get(0).networkId);
        assertEquals(SecureDetectHandler.RESULT_UNKNOWN, detect(0));
    }

    @Test
    public void modeTwoStopsBeforeTheCloudCheckAsUnknown() throws Exception {
        feed(app, BAD_BSSID);
        assertEquals(SecureDetectHandler.RESULT_UNKNOWN, detect(2));
        assertEquals("0 " + app.getString(R.string.na_detect_result_unknown), text());
    }
}
