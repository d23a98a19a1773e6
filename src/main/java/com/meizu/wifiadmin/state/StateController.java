/*
 * Keeps one process-wide snapshot of Wi-Fi, connectivity, mobile-data and location state, and
 * turns system broadcasts into bit-coded events for registered observers. onBroadcast queues each
 * Intent on a single-thread executor, so handlers run one at a time in arrival order. Each handler
 * updates the WifiStateHolder through accessors and, when a value really changed, calls
 * markPending and then notifyObservers with one EventNames bit. notifyObservers delivers only
 * while the pending flag is set, and it clears that flag, so every event needs a markPending
 * first. Session slot 0 carries the WifiManager state and detailed states, slot 1 the mobile-data
 * flag, and slot 2 the location flag.
 */
package com.meizu.wifiadmin.state;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnovia.netadmin.common.reflect.TelephonyReflect;
import com.meizu.wifiadmin.callback.StateObserver;
import com.meizu.wifiadmin.util.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StateController {

    private static final String TAG = "StateController";

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile StateController instance;
    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private WifiStateHolder stateHolder;
    /**
     * Maps each observer to its event bitmask and is guarded by this object's monitor; each
     * observer appears once, with the mask it was first registered with.
     */
    private Map<StateObserver, Integer> observers = new HashMap<>();
    /**
     * Single worker thread, so broadcast handlers never overlap and run in submission order.
     */
    private ExecutorService executor;
    boolean isAndroidM;
    /**
     * Set by markPending and cleared by notifyObservers; a dispatch happens only while it is true.
     */
    boolean pending = false;

    private StateController(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        isAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        stateHolder = new WifiStateHolder();
        // Runs before the executor exists; if this calls notifyObservers, the observer map is
        // still empty, so only the pending flag is consumed.
        initSessionState();
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * Only the first call's Context is kept; later calls return the same instance whatever Context
     * they pass.
     */
    public static StateController getInstance(Context context) {
        if (instance == null) {
            synchronized (StateController.class) {
                if (instance == null) {
                    instance = new StateController(context);
                }
            }
        }
        return instance;
    }

    /**
     * The index must be 0, 1 or 2, the slots of sessionStates; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private WifiStateHolder.SessionState getSessionState(int index) {
        return stateHolder.sessionStates[index];
    }

    /**
     * Seeds the holder from the current system state: the active network type, the Wi-Fi
     * NetworkInfo, the connection WifiInfo, the WifiManager state in slot 0, the data-enabled flag
     * in slot 1 and the location flag in slot 2. Being public, it can be rerun, and each run
     * overwrites these values.
     */
    public void initSessionState() {
        Logger2.info(TAG, "initSessionState !!!");
        NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
        if (activeNet != null) {
            stateHolder.updateWifiState(activeNet.getType());
        }
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Logger2.debug(TAG, "The initial NetworkInfo is : " + networkInfo);
        if (networkInfo != null) {
            DetailedState detailedState = networkInfo.getDetailedState();
            // The current and previous detailed states start equal, so a connectivity broadcast
            // repeating the same state raises no event 8.
            setDetailedState(0, detailedState);
            updateDetailedState(0, detailedState);
        }
        // Stored even when null or invalid; validity only decides whether event 4 is raised below.
        setNetworkInfo(networkInfo);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A WifiInfo whose SSID is empty, '<unknown ssid>' or '0x' is not stored, so the earlier
        // one stays.
        if (isWifiInfoValid(wifiInfo)) {
            setWifiInfo(wifiInfo);
        }
        setSessionState(0, wifiManager.getWifiState());

        setSessionFlag(1, TelephonyReflect.isDataEnabled(telephonyManager));

        if (isAndroidM) {
            setSessionFlag(2, isLocationEnabled(context));
        } else {
            // Below Android M the flag is fixed to true, and updateLocationState never changes it.
            setSessionFlag(2, true);
        }

        // A DISCONNECTED NetworkInfo, or one with a usable SSID in its extra info, counts as valid
        // and raises event 4.
        if (isNetworkInfoValid(stateHolder.getNetworkInfo())) {
            Logger2.debug(TAG, "notify EVENT_NETWORK_STATE_CHANGED in initSessionState !!!");
            markPending();
            notifyObservers(4);
        }
    }

    /**
     * The Intent is handled later on the executor thread, so the handlers and observer calls run
     * there, not on the caller's thread; actions not listed are ignored.
     */
    public void onBroadcast(final Intent intent) {
        postTask(new Runnable() {

            @Override
            public void run() {
                String action = intent.getAction();
                Logger2.info(TAG, "The action is : " + action);
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                    updateLocationState(context);
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    handleWifiStateChanged(intent);
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    handleScanResults();
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    handleNetworkStateChanged(intent);
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    handleConnectivityChanged(intent);
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    handleRssiChanged(intent);
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    handleSupplicantStateChanged(intent);
                }
            }
        });
    }

    /**
     * Stores the connectivity network type in the holder's wifiState field and returns true only
     * when it differs from the stored value.
     */
    private synchronized boolean setNetworkType(int networkType) {
        return stateHolder.updateWifiState(networkType);
    }

    /**
     * Returns the last network type saved by setNetworkType or initSessionState; the WifiManager
     * state lives in session slot 0 and is read with getSessionValue(0).
     */
    public synchronized int getWifiState() {
        return stateHolder.getWifiState();
    }

    public synchronized int getRssi() {
        return stateHolder.getRssi();
    }

    public synchronized WifiInfo getWifiInfo() {
        return stateHolder.getWifiInfo();
    }

    private synchronized void setWifiInfo(WifiInfo wifiInfo) {
        stateHolder.setWifiInfo(wifiInfo);
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return stateHolder.getNetworkInfo();
    }

    private synchronized void setNetworkInfo(NetworkInfo networkInfo) {
        stateHolder.setNetworkInfo(networkInfo);
    }

    private synchronized void setRssi(int rssi) {
        stateHolder.setRssi(rssi);
    }

    // Control accessors.
    private synchronized void setSessionFlag(int index, boolean active) {
        getSessionState(index).setActive(active);
    }

    public synchronized boolean getSessionFlag(int index) {
        return getSessionState(index).isActive();
    }

    private synchronized void setSessionState(int index, int value) {
        getSessionState(index).setState(value);
    }

    /**
     * Only slot 0 keeps a value; slots 1 and 2 always return 0.
     */
    public synchronized int getSessionValue(int index) {
        return getSessionState(index).getState();
    }

    /**
     * Returns true only when the stored detailed state changed; slots 1 and 2 ignore the call and
     * return false.
     */
    public synchronized boolean setDetailedState(int index, DetailedState detailedState) {
        return getSessionState(index).updateDetailedState(detailedState);
    }

    public synchronized DetailedState getDetailedState(int index) {
        return getSessionState(index).getDetailedState();
    }

    /**
     * Stores the given value as the slot's previous detailed state and returns true only if it
     * differed from the stored one.
     */
    public synchronized boolean updateDetailedState(int index, DetailedState previousState) {
        return getSessionState(index).updatePreviousDetailedState(previousState);
    }

    public synchronized DetailedState getPreviousDetailedState(int index) {
        return getSessionState(index).getPreviousDetailedState();
    }

    public synchronized int getSupplicantError() {
        return stateHolder.getSupplicantError();
    }

    /**
     * Raises event 256 at once but leaves the pending flag as it found it. If pending was false,
     * markPending sets it, the dispatch clears it, and it ends false. If pending was true, the
     * dispatch clears it and it is set again. Because the method is synchronized, observers run
     * while this monitor is held.
     */
    public synchronized void setSupplicantError(int supplicantError) {
        stateHolder.setSupplicantError(supplicantError);
        boolean wasPending = isPending();
        markPending();
        notifyObservers(256);
        if (wasPending) {
            markPending();
        }
    }

    public synchronized void setSupplicantState(SupplicantState state) {
        stateHolder.setSupplicantState(state);
    }

    public synchronized int getAuthError() {
        return stateHolder.getAuthError();
    }

    public synchronized void setAuthError(int authError) {
        stateHolder.setAuthError(authError);
    }

    /**
     * Event 16 fires only when the location flag actually flips, and nothing happens below Android
     * M.
     */
    private void updateLocationState(Context context) {
        if (!isAndroidM) {
            Logger2.debug(TAG, "The target Android system version is below 6.0");
            return;
        }
        boolean locationEnable = isLocationEnabled(context);
        if (getSessionFlag(2) != locationEnable) {
            setSessionFlag(2, locationEnable);
            markPending();
            notifyObservers(16);
        }
    }

    /**
     * A missing setting reads as LOCATION_MODE_OFF, so it counts as disabled.
     */
    private boolean isLocationEnabled(Context context) {
        int mode = android.provider.Settings.Secure.getInt(
                context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
                android.provider.Settings.Secure.LOCATION_MODE_OFF);
        return mode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * A missing extra stores WIFI_STATE_UNKNOWN, which leaves slot 0's active flag unchanged;
     * event 1 fires on every broadcast, even when the state repeats.
     */
    private void handleWifiStateChanged(Intent intent) {
        setSessionState(0, intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                WifiManager.WIFI_STATE_UNKNOWN));
        markPending();
        notifyObservers(1);
    }

    /**
     * Only raises event 2; no scan data is stored here.
     */
    private void handleScanResults() {
        markPending();
        notifyObservers(2);
    }

    /**
     * Stores the new NetworkInfo and WifiInfo, then raises event 4 only for a valid NetworkInfo
     * whose detailed state differs from the stored one.
     */
    private void handleNetworkStateChanged(Intent intent) {
        NetworkInfo networkInfo =
                (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        Logger2.debug(TAG, "handleNetworkStateChanged : " + networkInfo.toString());
        updateNetworkInfo(networkInfo);
        if (isNetworkInfoValid(networkInfo)) {
            DetailedState previousState = getDetailedState(0);
            boolean hasChanged = setDetailedState(0, networkInfo.getDetailedState());
            DetailedState newState = getDetailedState(0);
            Logger2.debug(TAG, "previousState -> " + previousState);
            Logger2.debug(TAG, "newState      -> " + newState);
            Logger2.debug(TAG, "hasChanged    -> " + hasChanged);
            if (hasChanged) {
                // Recording CONNECTING as the previous state arms handleConnectivityChanged. For
                // example, CONNECTING here sets the previous state to CONNECTING; a later
                // connectivity broadcast with CONNECTED changes it and fires event 8, while a
                // repeated CONNECTED returns false and fires nothing.
                if (getDetailedState(0) == DetailedState.CONNECTING) {
                    updateDetailedState(0, DetailedState.CONNECTING);
                }
                markPending();
                notifyObservers(4);
            }
        }
    }

    private void updateNetworkInfo(NetworkInfo networkInfo) {
        setNetworkInfo(networkInfo);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (isWifiInfoValid(wifiInfo)) {
            setWifiInfo(wifiInfo);
        }
    }

    /**
     * Null is invalid, and DISCONNECTED is valid whatever the extra info. Any other state needs
     * extra info that is not empty, '<unknown ssid>' or '0x'.
     */
    private boolean isNetworkInfoValid(NetworkInfo info) {
        boolean ret = false;
        if (info == null) {
            Logger2.error(TAG, "The networkInfo is null !!!");
        } else if (info.getDetailedState() == DetailedState.DISCONNECTED) {
            Logger2.debug(TAG, "The DetailedState is : " + info.getDetailedState());
            ret = true;
        } else {
            String extraInfo = info.getExtraInfo();
            if (TextUtils.isEmpty(extraInfo) || "<unknown ssid>".equals(extraInfo)
                    || "0x".equals(extraInfo)) {
                Logger2.info(TAG, "The NetworkInfo ssid is invalid : " + extraInfo);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Applies the same SSID test as isNetworkInfoValid, but to WifiInfo.getSSID(); null is
     * invalid.
     */
    private boolean isWifiInfoValid(WifiInfo info) {
        boolean ret = false;
        Logger2.info(TAG, "The new wifiInfo is : " + info);
        if (info == null) {
            Logger2.error(TAG, "The wifiInfo is null !!!");
        } else {
            String ssid = info.getSSID();
            if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid)
                    || "0x".equals(ssid)) {
                Logger2.info(TAG, "The WifiInfo ssid is invalid : " + ssid);
            } else {
                ret = true;
            }
        }
        return ret;
    }

    private void handleConnectivityChanged(Intent intent) {
        // The Wi-Fi NetworkInfo comes from ConnectivityManager, not from the Intent, so it is read
        // even when the broadcast concerns another network.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        Logger2.debug(TAG, "handleConnectivityStateChanged : " + networkInfo);
        updateNetworkInfo(networkInfo);
        if (networkInfo != null) {
            // Event 8 fires only when the previous detailed state changes to CONNECTED, so
            // repeated CONNECTED broadcasts stay silent.
            boolean updateDetail = updateDetailedState(0, networkInfo.getDetailedState());
            if (updateDetail && getPreviousDetailedState(0) == DetailedState.CONNECTED) {
                markPending();
                notifyObservers(8);
            }
        }

        // A missing extra gives -1, which counts as a change when a real type was stored before.
        // For example, stored 1 then broadcast 0 raises event 32, and a second 0 raises nothing.
        int currentNetType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        Logger2.debug(TAG, "currentNetType  --->>> " + currentNetType);
        Logger2.debug(TAG, "previousNetType --->>> " + getWifiState());
        boolean networkTypeChanged = setNetworkType(currentNetType);
        Logger2.debug(TAG, "networkTypeChanged ->> " + networkTypeChanged);
        if (networkTypeChanged) {
            markPending();
            notifyObservers(32);
        }
    }

    /**
     * The RSSI is stored and event 64 raised only while slot 0 is CONNECTED; otherwise the old
     * RSSI stays. A missing extra stores -1.
     */
    private void handleRssiChanged(Intent intent) {
        if (getDetailedState(0) == NetworkInfo.DetailedState.CONNECTED) {
            setRssi(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1));
            markPending();
            notifyObservers(64);
        }
    }

    private void handleSupplicantStateChanged(Intent intent) {
        // The supplicant error extra is saved as the auth error on every broadcast, or -1 when
        // absent; event 128 fires only for a DISCONNECTED supplicant state.
        int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
        Logger2.debug(TAG, "errorCode = " + errorCode);
        setAuthError(errorCode);

        SupplicantState supplicantState =
                (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        Logger2.debug(TAG, "The new supplicantState : " + supplicantState);
        setSupplicantState(supplicantState);
        if (supplicantState == SupplicantState.DISCONNECTED) {
            markPending();
            notifyObservers(128);
        }
    }

    private void postTask(Runnable task) {
        // A shut-down executor is replaced with a new single-thread one, so later broadcasts are
        // still handled.
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        executor.execute(task);
    }

    /**
     * A second registration of the same observer is ignored and its first mask stays, so changing
     * a mask needs unregisterObserver first. Masks OR EventNames bits, for example 4 | 64 = 68 for
     * network-state and RSSI events.
     */
    public void registerObserver(StateObserver observer, int eventMask) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.containsKey(observer)) {
                observers.put(observer, eventMask);
            }
        }
    }

    public void unregisterObserver(StateObserver observer) {
        synchronized (this) {
            observers.remove(observer);
        }
    }

    /**
     * Takes the pending flag and a copy of the observer keys under the lock, then loops over the
     * copy after releasing it. Only one call per markPending delivers; a second call finds pending
     * false and does nothing.
     */
    private void notifyObservers(int event) {
        StateObserver[] eventObservers = null;
        synchronized (this) {
            if (isPending()) {
                clearPending();
                eventObservers = new StateObserver[observers.size()];
                observers.keySet().toArray(eventObservers);
            }
        }

        if (eventObservers != null) {
            for (StateObserver observer : eventObservers) {
                // The map is read here under the lock. An observer removed after the copy
                // returns null and is skipped.
                Integer eventMask;
                synchronized (this) {
                    eventMask = observers.get(observer);
                }
                // For example, with mask 68 and event 64, 68 & 64 = 64, so the observer is called;
                // with event 8, 68 & 8 = 0, so it is skipped.
                if (eventMask != null && (eventMask & event) != 0) {
                    observer.onStateChanged(event);
                }
            }
        }
    }

    /**
     * Not synchronized itself; notifyObservers calls it inside its synchronized block.
     */
    protected void clearPending() {
        this.pending = false;
    }

    protected synchronized void markPending() {
        this.pending = true;
    }

    public boolean isPending() {
        return this.pending;
    }
}
