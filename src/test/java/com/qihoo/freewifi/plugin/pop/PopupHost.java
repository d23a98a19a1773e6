package com.qihoo.freewifi.plugin.pop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.example.hqcaller.PopupChooser;
import com.example.hqcaller.ShownPopWindow;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.avoid.AvoidChooser;
import com.qihoo.freewifi.plugin.nb.FreeWiFiPopupService;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.server.PluginServer;

/**
 * The popup's caller and device in tests: the plugin's servers up, the plugin started by the
 * example caller with its window, the config and partner rules synced while the device was on
 * Mall Guest, then the device disconnected with the partner network Cafe Aroma in its scan.
 */
class PopupHost {
    static final String CAFE = "0a:00:00:00:03:01";
    final Application app = RuntimeEnvironment.getApplication();
    final ShownPopWindow window = new ShownPopWindow(app);
    final PopupChooser chooser = new PopupChooser(app, window, Collections.singletonList("com.example.peer"));
    final PopHSMNotifManager machine;

    PopupHost() throws Exception {
        CloudHost.newDevice();
        PluginServer.start();
        DeviceWifi.feed(app, new StringReader(CloudHost.WIFI));
        chooser.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AvoidChooser.TIME_DECISION));
        CloudHost.connectivityChange();
        ScanResult cafe = SdkHost.scan("Cafe Aroma", CAFE, "[ESS]");
        SdkHost.idleUntil(() -> PreferenceUtils.getLong(app, "last_sync_wifi_time") != 0
                && FreeHQWifiSDKBase.getInstance().getWifiFinder().find(cafe) != null);
        DeviceWifi.feed(app, new StringReader("{wifiEnabled: true, scanResults: ["
                + "{ssid: 'Cafe Aroma', bssid: '" + CAFE + "', capabilities: '[ESS]', level: -50, frequency: 2412},"
                + "{ssid: 'Mall Guest', bssid: '0a:00:00:00:06:01', capabilities: '[ESS]', level: -45, frequency: 2412}]}"));
        Field field = FreeWiFiPopupService.class.getDeclaredField("mNBNotificationManager");
        field.setAccessible(true);
        machine = (PopHSMNotifManager) field.get(FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_POP));
    }

    void stop() {
        chooser.dispose();
        FreeHQWifiSDKBase.mInstance = null;
    }

    WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** Sets a synced notice field as a sync stores it and reloads the config. */
    void notice(String key, Object value) {
        if (value instanceof Integer) {
            PreferenceUtils.setInt(app, key, (Integer) value);
        } else {
            PreferenceUtils.setString(app, key, (String) value);
        }
        FreeHQWifiSDKBase.getInstance().getConfig().initData();
    }

    /** When the last popup closed and how many popped that day, as the machine stores them. */
    void lastClose(long time, int popsThatDay) {
        PreferenceUtils.setLong(app, "pref_key_last_notification_time", time);
        PreferenceUtils.setInt(app, "pref_pop_time", popsThatDay);
    }

    /**
     * The screen turns on, on which the plugin rescans (not throttled, unlike scans it did not
     * ask for); returns the machine's state once it has taken the results in.
     */
    String scan() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        return settle();
    }

    /** Runs what is queued on the main, list and machine threads, without moving the clock. */
    String settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Thread thread = looper.getThread();
                if (thread.isAlive() && (thread.getName().equals("WL") || thread.getName().equals("PopHSMNotifManager"))) {
                    shadowOf(looper).idle();
                }
            }
        }
        return machine.getCurrentState().getName();
    }

    /** Scans and waits, letting the clock run, until the window shows a network. */
    void pop() {
        scan();
        SdkHost.idleUntil(() -> window.shown != null);
    }
}
