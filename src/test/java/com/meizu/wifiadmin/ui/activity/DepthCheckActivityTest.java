package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.host.ShadowLinkByType;
import com.meizu.wifiadmin.service.DepthCheckService;
import com.meizu.wifiadmin.service.DepthCheckServiceTest;
import com.meizu.wifiadmin.service.HandleApService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.AppServer;
import standin.server.ProbeServer;
import standin.server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLinkByType.class)
public class DepthCheckActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Launcher launcher = new Launcher();

    @After
    public void tearDown() {
        SpeedTestServer.stop();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listEntryChecksToScoreTipAndViewDevicesListsThisDeviceFirst() throws Exception {
        AppServer.start();
        ProbeServer.start();
        SpeedTestServer.start();
        DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_read_protocol", true).commit();
        launcher.hostService(HandleApService.class);
        DepthCheckService service = launcher.hostService(DepthCheckService.class);
        Activity list = launcher.launch(new Intent("com.meizu.wifiadmin.action.FREE_WIFI_PICKER"));
        assertEquals(app.getString(R.string.wa_depth_check), text(list, R.id.wa_depth_page_entrance_text));

        list.findViewById(R.id.wa_depth_page_entrance_layout).performClick();
        Activity check = launcher.launchStarted();
        assertTrue(check instanceof DepthCheckActivity);
        ListView items = check.findViewById(R.id.depth_check_list);
        launcher.await(() -> items.getVisibility() == View.VISIBLE);
        launcher.await(() -> check.findViewById(R.id.marks_text_layout).getAlpha() == 1f);

        assertEquals("Home", text(check, R.id.ssid_main_text));
        assertEquals("100", text(check, R.id.progress_text));
        // marks, and the safe scan leaves the diagnosis' own tip (its levels, like the speed, follow
        // the machine's timing); the speed row shows the measured speed
        assertTrue(text(check, R.id.marks_text).matches("\\d+"));
        assertEquals(DepthCheckServiceTest.diagnosis(service).getTip(), text(check, R.id.tip_text));
        TextView speed = items.getAdapter().getView(0, null, items).findViewById(R.id.name_text);
        assertTrue(speed.getText().toString(), speed.getText().toString().matches(".* [\\d.]+[KM]B/s.*"));

        items.getAdapter().getView(1, null, items).findViewById(R.id.view_device_button).performClick();
        Activity devices = launcher.launchStarted();
        assertTrue(devices instanceof OnlineDevicesActivity);
        ListView rows = devices.findViewById(R.id.online_devices_list);
        assertEquals(app.getString(R.string.wa_online_devices_num, rows.getCount()), text(devices, R.id.online_devices_num_text));
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals(app.getString(R.string.wa_online_devices_local_device),
                ((TextView) first.findViewById(R.id.flags_text)).getText().toString());
        assertEquals("IP: 127.0.0.2", ((TextView) first.findViewById(R.id.ip_text)).getText().toString());
    }

    /** The background the result view takes for this score and tip. */
    private int background(DepthCheckActivity check, int score, String tip) throws InterruptedException {
        check.onError(score, tip);
        launcher.await(() -> check.findViewById(R.id.depth_check_list).getVisibility() == View.VISIBLE);
        // a result already shown is redrawn on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(check.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void resultBackgroundIsDangerousForThatTipElseUnavailableBelowSixtyElseDefault() throws Exception {
        DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        DepthCheckService service = launcher.hostService(DepthCheckService.class);
        DepthCheckActivity check = (DepthCheckActivity) launcher.launch(
                new Intent("com.meizu.wifiadmin.action.DEPTH_CHECK_ACTIVITY"));
        // the service's own run reports nothing more; the results below are the test's
        service.clearCallback();

        assertEquals(R.drawable.wa_wifi_layout_default_color, background(check, 85, "Tip"));
        assertEquals(R.drawable.wa_check_background_dangerous,
                background(check, 85, app.getString(R.string.na_detect_result_dangerous)));
        assertEquals(R.drawable.wa_check_background_unavailable, background(check, 59, "Tip"));
    }
}
