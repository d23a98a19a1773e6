package com.qihoo.freewifi.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.meizu.wifiadmin.host.DeviceWifi;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.nb.NBConnectManager;
import com.qihoo.freewifi.plugin.nb.NBListManager;

import java.io.StringReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.server.PluginServer;

/**
 * The host's side of the plugin in tests: the server stand-in up, the device's Wi-Fi fed from
 * JSON (as stubs/device/wifi.json), the SDK initialized as its caller does and disposed after.
 */
public class SdkHost {
    public final Application app = RuntimeEnvironment.getApplication();

    public SdkHost(String wifiJson) throws Exception {
        PluginServer.start();
        DeviceWifi.feed(app, new StringReader(wifiJson));
        FreeHQWifiSDK.initialize(app, "test", true);
    }

    public NBListManager list() {
        return (NBListManager) FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_LIST);
    }

    public NBConnectManager conn() {
        return (NBConnectManager) FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_CONN);
    }

    public WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /** queryFreeList on the device's scan; returns once the server's passwords are in the list. */
    public NBListManager queryFreeList(int withPasswords) {
        NBListManager list = list();
        list.queryFreeList(wifi().getScanResults());
        idleUntil(() -> list.getFreeList().stream().filter(AccessPoint::hasPwd).count() >= withPasswords);
        return list;
    }

    /** Disposes the SDK and drops its kept instance, so the next test starts on its own device. */
    public void stop() {
        FreeHQWifiSDK.dispose();
        FreeHQWifiSDKBase.mInstance = null;
    }

    /** A network the device's scan sees, at -55 dBm on channel 1. */
    public static ScanResult scan(String ssid, String bssid, String capabilities) {
        return DeviceWifi.scan(ssid, bssid, capabilities, -55, 2412);
    }

    /** The device's part of a connect: associated with the network, address obtained, then its broadcasts. */
    public static void deviceConnected(Context app, String ssid, String bssid, int rssi, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Runs the main looper, letting the fake clock move in 100 ms steps, until done (30 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
