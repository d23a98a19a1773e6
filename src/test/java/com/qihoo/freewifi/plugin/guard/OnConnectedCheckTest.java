package com.qihoo.freewifi.plugin.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.nb.NBNetCheckTest;
import com.qihoo.freewifi.plugin.statistics.Collect;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.iharder.Base64;
import standin.server.AppServer;

/**
 * Guard probes on connect, as the synced flags say: the portal check (a portal answer is logged as
 * a security event), the traceroute (Debian's, on loopback) and the router detect, which runs only
 * in the evening and uploads the gateway's root page. The wall clock's hour is set through the default time zone, the clock the code
 * reads, so the tests pass at any hour.
 */
@RunWith(RobolectricTestRunner.class)
public class OnConnectedCheckTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void connectWithFlagsOnLogsPortalAnswerAndTracerouteAndUploadsTheRouterPage() throws Exception {
        SdkHost host = CloudHost.start(CloudHost.WIFI);
        Path uploads = AppServer.store().resolve("router_detect.jsonl");
        Files.deleteIfExists(uploads);
        try {
            localHour(21);
            Collect.putControlCode(app, "11,13");
            PreferenceUtils.setString(app, PreferenceUtils.PREF_KEY_TRACEROUTE_HOST, "trace.hotspot.example");
            PreferenceUtils.setBoolean(app, PreferenceUtils.PREF_KEY_TRACEROUTE_ENABLED, true);
            PreferenceUtils.setBoolean(app, PreferenceUtils.PREF_KEY_PORTAL_CHECK_ENABLED, true);
            PreferenceUtils.setBoolean(app, PreferenceUtils.PREF_KEY_ROUTER_DETECT_ENABLED, true);
            // the plugin's post-connect net check tells the server the network the device is on
            NBNetCheckTest.check("Mall Guest", "0a:00:00:00:06:01");
            CloudHost.connectivityChange();
            SdkHost.idleUntil(() -> Collect.queryEvents(app, "11,13", 10).size() == 2);

            List<String> events = Collect.queryEvents(app, "11,13", 10).stream()
                    .map(e -> e.getSrc() + " " + e.getKey()).sorted().collect(Collectors.toList());
            assertEquals(List.of("11 router_table", "13 portal_check"), events);
            assertEquals("http://portal.hotspot.example/login?step=sign-in", param(app, "13").getString("pu"));
            assertTrue(param(app, "11").getString("ta").matches("(?s).*\\n 1 +127\\.0\\.0\\.1 .*"));
            // in the evening the router detect uploads the gateway's root page (the stand-in's 404)
            SdkHost.idleUntil(() -> uploads.toFile().length() > 0);
            JsonObject upload = AppServer.stored("router_detect.jsonl").get(0);
            assertEquals("Mall Guest 0a:00:00:00:06:01 404", upload.get("r_ssid").getAsString() + " "
                    + upload.get("r_mac").getAsString() + " " + upload.get("httpcode").getAsString());
            assertTrue(new String(Base64.decode(upload.get("page").getAsString())).endsWith("\n\nnot found"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void routerDetectRunsFrom20To22OnceADay() {
        RouterDetector detector = RouterDetector.getInstance();
        localHour(19);
        assertFalse(detector.shouldUpload(app));
        localHour(21);
        assertTrue(detector.shouldUpload(app));
        assertFalse(detector.shouldUpload(app));
        localHour(22);
        PreferenceUtils.setString(app, RouterDetector.PREF_KEY_ROUTER_DETECT_DATE, "");
        assertFalse(detector.shouldUpload(app));
    }

    private static JSONObject param(Context app, String src) throws JSONException {
        return new JSONObject(Collect.queryEvents(app, src, 1).get(0).getParam());
    }

    /** Makes the local time's hour the given one, half past, now. */
    private static void localHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutes = (hour * 60 + 30) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE));
        minutes = Math.floorMod(minutes + 12 * 60, 24 * 60) - 12 * 60;
        TimeZone.setDefault(new SimpleTimeZone(minutes * 60 * 1000, "Test"));
    }
}
