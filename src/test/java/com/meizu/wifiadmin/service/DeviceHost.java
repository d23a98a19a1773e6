package com.meizu.wifiadmin.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.SparseArray;

import com.meizu.wifiadmin.callback.DataCallback;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.model.AccessPoint2;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.AppServer;
import standin.server.PluginServer;

/**
 * Test helper: feeds the shadow Wi-Fi device, plays the host (a Launcher) for the services the app
 * starts and binds HandleApService as WifiListActivity does, recording what reaches its
 * DataCallback.
 */
class DeviceHost implements DataCallback {
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final List<Integer> states = new ArrayList<>();
    final List<Object> stateData = new ArrayList<>();
    SparseArray<List<AccessPoint2>> lists;
    final Launcher launcher = new Launcher();
    HandleApService service;

    DeviceHost(ScanResult... scan) throws Exception {
        Launcher.resetSingletons();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AppServer.start();
        PluginServer.start();
        Files.deleteIfExists(AppServer.store().resolve("reports.jsonl"));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(wifi).setScanResults(List.of(scan));
    }

    /** Binds the service as WifiListActivity does: callback, list refresh, scan loop. */
    HandleApService bind() {
        launcher.hostService(HandleApService.class);
        app.bindService(new Intent(app, HandleApService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((HandleApService.LocalBinder) binder).getService();
                service.setResultCallback(DeviceHost.this);
                service.refreshAccessPoints();
                service.startScan();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Override
    public <T> void onData(int type, T data) {
        states.add(type);
        stateData.add(data);
    }

    @Override
    public void onDataList(SparseArray<List<AccessPoint2>> resultLists) {
        SparseArray<List<AccessPoint2>> copy = new SparseArray<>();
        for (int i = 0; resultLists != null && i < resultLists.size(); i++) {
            copy.put(resultLists.keyAt(i), new ArrayList<>(resultLists.valueAt(i)));
        }
        lists = resultLists == null ? null : copy;
    }

    List<AccessPoint2> group(int type) {
        return lists == null || lists.get(type) == null ? List.of() : lists.get(type);
    }

    AccessPoint2 find(int type, String ssid) {
        for (AccessPoint2 ap : group(type)) {
            if (ap.getSsid().equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    /** Runs the main looper and hands the services the app started to them, as the host would. */
    void pump() {
        launcher.idle();
    }

    /** The shadow WifiManager's maps are not thread-safe: a read racing the service's worker is retried. */
    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (ConcurrentModificationException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    void await(BooleanSupplier done) throws InterruptedException {
        await(done, 0);
    }

    /** Waits for the condition, letting the device's clock run on by the given step meanwhile. */
    void await(BooleanSupplier done, long clockStep) throws InterruptedException {
        launcher.await(() -> holds(done), clockStep);
    }

    /** Lets the device's clock run on by the given time, half a second at a time. */
    void advance(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 500) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pump();
        }
    }

    /** The device's Wi-Fi link to the given network reaches the state, as its broadcasts tell. */
    void link(String ssid, String bssid, int networkId, DetailedState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        boolean connected = state == DetailedState.CONNECTED;
        NetworkInfo net = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        shadowOf(net).setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, net));
        if (connected) {
            shadowOf(cm).setActiveNetworkInfo(net);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        }
        pump();
    }

    /** The supplicant drops the association with the given error (1 = authentication). */
    void supplicantDisconnected(int error) {
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, error));
        pump();
    }
}
