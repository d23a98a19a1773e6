package com.qihoo.freewifi.plugin;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.statistics.StatisticsDBHelper;
import com.qihoo.freewifi.plugin.statistics.StatisticsDBManager;
import com.qihoo.freewifi.plugin.statistics.StatisticsUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's side of the plugin's cloud jobs in tests: the plugin's stores start empty (its
 * database and statistics singletons outlive a test in the sandbox), the SD card is mounted, the
 * device has an android id, and the system announces connectivity changes.
 */
public class CloudHost {
    /** The device: on the open network Mall Guest (gateway 127.0.0.1), partner, HQ and other networks around. */
    public static final String WIFI = "{wifiEnabled: true, scanResults: ["
            + "{ssid: 'Cafe Aroma', bssid: '0a:00:00:00:03:01', capabilities: '[ESS]', level: -50, frequency: 2412},"
            + "{ssid: 'Book Nook', bssid: '0a:00:00:00:04:01', capabilities: '[ESS]', level: -52, frequency: 2437},"
            + "{ssid: 'Book Corner', bssid: '0a:00:00:00:04:09', capabilities: '[ESS]', level: -58, frequency: 2437},"
            + "{ssid: 'Metro Free', bssid: '0a:00:00:00:05:01', capabilities: '[ESS]', level: -60, frequency: 2462},"
            + "{ssid: 'Mall Guest', bssid: '0a:00:00:00:06:01', capabilities: '[ESS]', level: -45, frequency: 2412}],"
            + "configuredNetworks: [{ssid: 'Mall Guest'}],"
            + "connection: {ssid: 'Mall Guest', bssid: '0a:00:00:00:06:01', ip: '127.0.0.5', gateway: '127.0.0.1', rssi: -45, frequency: 2412}}";

    public static final String ANDROID_ID = "5f3a9c21d04e7b18";

    public static SdkHost start(String wifiJson) throws Exception {
        newDevice();
        return new SdkHost(wifiJson);
    }

    /** A new device for the plugin: its stores empty, the SD card mounted, the android id set. */
    public static void newDevice() {
        emptyStores();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.ANDROID_ID, ANDROID_ID);
    }

    /** The plugin's partner and statistics stores as on a new device. */
    public static void emptyStores() {
        ReflectionHelpers.setStaticField(BusinessInfoDBHelper.class, "mHelper", null);
        ReflectionHelpers.setStaticField(BusinessInfoDBHelper.class, "mDatabase", null);
        ReflectionHelpers.<List<?>>getStaticField(BusinessInfoDBHelper.class, "mListCache").clear();
        ReflectionHelpers.setStaticField(StatisticsUtil.class, "mInstance", null);
        ReflectionHelpers.<AtomicBoolean>getStaticField(StatisticsUtil.class, "isRunning").set(false);
        ReflectionHelpers.setStaticField(StatisticsDBManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(StatisticsDBHelper.class, "mHelper", null);
    }

    /** The system's CONNECTIVITY_ACTION for the network the device is on now. */
    public static void connectivityChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
