package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.service.HandleApService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;
import standin.server.PluginServer;

@RunWith(RobolectricTestRunner.class)
public class PortalLoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Launcher launcher = new Launcher();

    @Test
    public void portalEntryOpensLoginWhichReturnsOkOnceTheProbeFindsNoPortal() throws Exception {
        // The network's portal answers the probe address (on the HTTP stand-in's port 80) with a
        // redirect to its sign-in page.
        PluginServer.start();
        PluginServer.on("127.0.0.1", "/", request -> new PluginServer.Reply(302, "text/html",
                "<html>sign in</html>", "http://127.0.0.1/login"));
        try {
            AppServer.start();
            DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_read_protocol", true).commit();
            launcher.hostService(HandleApService.class);
            Activity list = launcher.launch(new Intent("com.meizu.wifiadmin.action.FREE_WIFI_PICKER"));
            TextView entry = list.findViewById(R.id.wa_depth_page_entrance_text);
            launcher.await(() -> app.getString(R.string.wa_wifi_goto_authenticate).equals(entry.getText().toString()));

            list.findViewById(R.id.wa_depth_page_entrance_layout).performClick();
            Activity login = launcher.launchStarted();
            assertTrue(login instanceof PortalLoginActivity);
            WebView page = (WebView) ((ViewGroup) login.findViewById(R.id.captive_portal_login_layout)).getChildAt(0);
            assertEquals("http://127.0.0.1", shadowOf(page).getLastLoadedUrl());

            // Signed in, the portal lets the probe through to an address that serves no page; the
            // next page starts.
            PluginServer.on("127.0.0.1", "/", null);
            shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1/welcome", null);
            launcher.await(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        } finally {
            PluginServer.on("127.0.0.1", "/", null);
        }
    }
}
