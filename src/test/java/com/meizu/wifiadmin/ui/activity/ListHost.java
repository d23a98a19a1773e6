package com.meizu.wifiadmin.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.adapter.MultiGroupAdapter;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.service.HandleApService;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;
import standin.server.PluginServer;

/**
 * Test helper: the device of the start (stubs/device/wifi.json, or the Wi-Fi given), the
 * protocol already agreed to, HandleApService hosted, and the list screen opened from the
 * launcher; waits as the app's threads and the stand-in servers answer.
 */
class ListHost {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final Launcher launcher = new Launcher();
    HandleApService service;
    WifiListActivity list;

    ListHost() throws Exception {
        this(null);
    }

    ListHost(String wifiJson) throws Exception {
        Launcher.resetSingletons();
        AppServer.start();
        PluginServer.start();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_read_protocol", true).commit();
        if (wifiJson == null) {
            DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        } else {
            try (Reader json = new StringReader(wifiJson)) {
                DeviceWifi.feed(app, json);
            }
        }
        service = launcher.hostService(HandleApService.class);
        list = (WifiListActivity) launcher.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Lets the app run, the device's clock keeping pace, until {@code done}. */
    void await(BooleanSupplier done) throws InterruptedException {
        await(done, 50);
    }

    /** Lets the app run until {@code done}, the device's clock moving on by clockStep ms each turn. */
    void await(BooleanSupplier done, long clockStep) throws InterruptedException {
        launcher.await(done, clockStep);
    }

    /** Waits until the list shows the free networks of the start's device. */
    ListHost listed() throws InterruptedException {
        await(() -> ((MultiGroupAdapter) listView().getAdapter()).getFreeCount() == 4);
        return this;
    }

    ListView listView() {
        return list.findViewById(R.id.wa_free_wifi_list);
    }

    /** List position of the network's row, -1 when it is not listed. */
    int position(String ssid) {
        ListView lv = listView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            if (item instanceof AccessPoint2 && ((AccessPoint2) item).getSsid().equals(ssid)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the network's row. */
    void tap(String ssid) {
        ListView lv = listView();
        // A list as tall as all its rows, so that every row has its view.
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getTop() + 4000);
        int position = position(ssid);
        lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, position);
        launcher.idle();
    }

    WifiConfiguration configured(String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                return c;
            }
        }
        return null;
    }

    Activity top() {
        return launcher.launchStarted();
    }
}
