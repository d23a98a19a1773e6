/*
 * Watches Wi-Fi broadcasts and relays them to registered listeners, and wraps WifiManager and
 * ConnectivityManager queries about the current Wi-Fi state. init fetches both managers and
 * registers one receiver for seven actions. The receiver hands each intent to doReceive, which
 * picks a dispatch method by action, and every dispatch method walks a copy of the shared listener
 * list. dispose unregisters the receiver and drops that list, and init may run again afterwards.
 * The query and configuration methods read the managers set in init, and several of them catch
 * every Throwable and fall back to false or null.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.log.NbLog;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBWiFiMonitor {

    private static final String TAG = TagUtils.Core.getNBWiFiMonitor();
    /**
     * True between init and dispose; both methods check it first, so a repeated init or dispose
     * does nothing.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);
    private Context mContext;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    /**
     * Created by the first registration and set back to null by dispose; every dispatch method
     * checks for null, so broadcasts that arrive with no listeners are ignored.
     */
    private ArrayList<WifiMonitorListener> mWifiMonitorListeners;

    /**
     * Matched by string equality in doReceive like the WifiManager action constants; each goes to
     * its own callback and no extras are read for them.
     */
    private static final String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    private static final String LINK_CONFIGURATION_CHANGED_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";

    public NBWiFiMonitor(Context context) {
        mContext = context;
    }

    public void init() {
        if (!mIsInit.get()) {
            mIsInit.set(true);
            // The managers are fetched here, not in the constructor, so init must run before
            // getWifiList, setEnabled or disconnect, which use mWifiManager without a null check.
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            intentFilter.addAction(CONFIGURED_NETWORKS_CHANGED_ACTION);
            intentFilter.addAction(LINK_CONFIGURATION_CHANGED_ACTION);
            // One receiver covers all seven actions, so dispose needs a single unregister call.
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receiver and drops all listeners. The context and the managers are kept.
     */
    public void dispose() {
        if (mIsInit.get()) {
            mIsInit.set(false);
            try {
                // If unregistering throws, the clear below is skipped and the Throwable is
                // swallowed, so the listeners stay registered while mIsInit is already false.
                mContext.unregisterReceiver(mBroadcastReceiver);
                if (mWifiMonitorListeners != null) {
                    mWifiMonitorListeners.clear();
                    mWifiMonitorListeners = null;
                }
            } catch (Throwable t) {}
        }
    }

    public void registerWifiMonitorListener(WifiMonitorListener listener) {
        if (null == mWifiMonitorListeners) {
            mWifiMonitorListeners = new ArrayList<WifiMonitorListener>();
        }
        // Listeners equal to one already held are ignored, so each gets an event once. Registering
        // after dispose recreates the list, but no events arrive until init registers the receiver
        // again.
        if (!mWifiMonitorListeners.contains(listener)) {
            mWifiMonitorListeners.add(listener);
        }
    }

    public void unregisterWifiMonitorListener(WifiMonitorListener listener) {
        if (null != mWifiMonitorListeners) {
            // Removes the first equal entry; does nothing before any registration or after
            // dispose.
            mWifiMonitorListeners.remove(listener);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            doReceive(context, intent);
        }

    };

    /**
     * Routes by action to one dispatch method, and an unknown action is ignored. The whole chain
     * runs inside the try, so any Throwable, whether from reading an extra or thrown by a
     * listener, ends handling of that broadcast and the listeners after the failing one are not
     * called.
     */
    private void doReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                final String action = intent.getAction();
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    // Falls back to WIFI_STATE_DISABLED when the intent carries no state extra.
                    int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                    dispatchWifiStateChanged(wifiState);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Only network-state updates of TYPE_WIFI reach listeners; other network types
                    // are dropped.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        dispatchNetworkStateChanged(networkInfo);
                    }
                } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                    dispatchScanResultsAvailable();
                } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    SupplicantState supplicantState = (SupplicantState) intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                    // The error code defaults to 0 when absent; a null new state is filtered out
                    // by dispatchSupplicantStateChanged.
                    int e = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
                    dispatchSupplicantStateChanged(supplicantState, e);
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    dispatchRssiChanged();
                } else if (CONFIGURED_NETWORKS_CHANGED_ACTION.equals(action)) {
                    dispatchConfiguredNetworksChanged();
                } else if (LINK_CONFIGURATION_CHANGED_ACTION.equals(action)) {
                    dispatchLinkConfigurationChanged();
                }
            } catch (Throwable t) {}
        }
    }

    private void dispatchWifiStateChanged(int wifiState) {
        if (null != mWifiMonitorListeners) {
            // Iterating a copy lets a listener register or unregister from inside its callback
            // without a ConcurrentModificationException on the live list.
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onWifiStateChanged(wifiState);
            }
        }
    }

    private void dispatchNetworkStateChanged(NetworkInfo networkInfo) {
        if (null != mWifiMonitorListeners) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onNetworkStateChanged(networkInfo);
            }
        }
    }

    private void dispatchScanResultsAvailable() {
        if (null != mWifiMonitorListeners) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onScanResultAvailable();
            }
        }
    }

    private void dispatchSupplicantStateChanged(SupplicantState supplicantState, int e) {
        // Unlike the other dispatchers, this one also skips every listener when the state is null.
        if (null != mWifiMonitorListeners && supplicantState != null) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onSupplicantStateChanged(supplicantState, e);
            }
        }
    }

    private void dispatchRssiChanged() {
        if (null != mWifiMonitorListeners) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onRSSIChanged();
            }
        }
    }

    private void dispatchConfiguredNetworksChanged() {
        if (null != mWifiMonitorListeners) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onConfiguredNetworksChanged();
            }
        }
    }

    private void dispatchLinkConfigurationChanged() {
        if (null != mWifiMonitorListeners) {
            ArrayList<WifiMonitorListener> list = new ArrayList<WifiMonitorListener>(mWifiMonitorListeners);
            for (WifiMonitorListener listener : list) {
                listener.onLinkConfigurationChanged();
            }
        }
    }

    //wifi列表
    public List<ScanResult> getWifiList() {
        return mWifiManager.getScanResults();
    }

    //关闭、打开wifi
    public boolean setEnabled(boolean enabled) {
        // Returns the WifiManager result directly and, unlike isEnabled, does not catch
        // exceptions.
        return mWifiManager.setWifiEnabled(enabled);
    }

    //是否打开wifi
    public boolean isEnabled() {
        boolean result = false;
        try {
            // Any Throwable, including one raised before init has set mWifiManager, is reported as
            // false.
            result = mWifiManager.isWifiEnabled();
        } catch (Throwable t) {}
        return result;
    }

    public boolean isConnected() {
        boolean result = false;
        // A disabled radio returns false without asking ConnectivityManager; a null NetworkInfo
        // throws inside the try and is logged, which also gives false.
        if (isEnabled()) {
            try {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NbLog.d(TAG, "isConnected networkInfo: " + networkInfo);
                result = networkInfo.isConnected();
            } catch (Throwable t) {
                NbLog.d(TAG, "isConnected: " + t);
            }
        }
        return result;
    }

    public WifiInfo getWifiInfo() {
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = mWifiManager.getConnectionInfo();
        } catch (Throwable t) {
            return null;
        }
        // The info counts as absent when the network id is -1 or the BSSID equals the fixed
        // literal; for example network id 5 with any other BSSID goes on to the SSID check.
        if (wifiInfo == null || -1 == wifiInfo.getNetworkId() || "00:00:00:00:00:00".equals(wifiInfo.getBSSID())) {
            wifiInfo = null;
        } else {
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();
                // The SSID is compared for equality with these placeholder literals.
                if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid) || "0x".equals(ssid)) {
                    wifiInfo = null;
                }
            }
        }
        return wifiInfo;
    }

    public NetworkInfo.DetailedState getDetailedState() {
        NetworkInfo.DetailedState detailedState = null;
        try {
            // Only Exception is caught here, so a null NetworkInfo yields null while an Error
            // still propagates.
            detailedState = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();
        } catch (Exception e) {}

        return detailedState;
    }
    
    /**
     * 目前wifi的状态
     */
    public NBWiFiState getState() {
        // Stays null until a branch below assigns it; null after the ConnectivityManager step
        // sends control to the WifiInfo fallback.
        NBWiFiState nbWiFiState = null;
        if (!isEnabled()) {
            nbWiFiState = NBWiFiState.DISABLED;
        } else {
            try {
                NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();
                    NbLog.d(TAG, "networkInfo getDetailedState: " + detailedState);
                    // The detailed states counted as connected grow with the API level: only
                    // CONNECTED below JELLY_BEAN, plus VERIFYING_POOR_LINK at JELLY_BEAN, plus
                    // CAPTIVE_PORTAL_CHECK above it. For example VERIFYING_POOR_LINK at JELLY_BEAN
                    // yields CONNECTED here, but below it the state stays null and the WifiInfo
                    // check decides.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        switch (detailedState) {
                            case CONNECTED:
                                nbWiFiState = NBWiFiState.CONNECTED;
                                break;
                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                        switch (detailedState) {
                            case CONNECTED:
                            case VERIFYING_POOR_LINK:
                                nbWiFiState = NBWiFiState.CONNECTED;
                                break;
                        }
                    } else {
                        switch (detailedState) {
                            case CONNECTED:
                            case VERIFYING_POOR_LINK:
                            case CAPTIVE_PORTAL_CHECK:
                                nbWiFiState = NBWiFiState.CONNECTED;
                                break;
                        }
                    }
                }
            } catch (Throwable t) {}

            // Any other detailed state, or a failure above, is resolved from getWifiInfo, which
            // returns null for a -1 network id, the fixed BSSID or a placeholder SSID; those cases
            // count as IDLE.
            if (nbWiFiState == null) {
                WifiInfo wifiInfo = getWifiInfo();
                if (wifiInfo == null) {
                    nbWiFiState = NBWiFiState.IDLE;
                } else {
                    NbLog.d(TAG, "getState.wifiInfo: " + wifiInfo);
                    SupplicantState supplicantState = wifiInfo.getSupplicantState();
                    // The platform helper maps the supplicant state to a DetailedState; a result
                    // of AUTHENTICATING gives CONNECTING_AUTH, OBTAINING_IPADDR gives
                    // CONNECTING_IPADDR, and any state not listed in the switch ends as IDLE.
                    NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
                    NbLog.d(TAG, "getState: " + detailedState);
                    switch (detailedState){
                        case CONNECTING:
                            nbWiFiState = NBWiFiState.CONNECTING;
                            break;
                        case AUTHENTICATING:
                            nbWiFiState = NBWiFiState.CONNECTING_AUTH;
                            break;
                        case OBTAINING_IPADDR:
                            nbWiFiState = NBWiFiState.CONNECTING_IPADDR;
                            break;
                        case DISCONNECTED:
                        case DISCONNECTING:
                            nbWiFiState = NBWiFiState.DISCONNECTED;
                            break;
                        default:
                            nbWiFiState = NBWiFiState.IDLE;
                            break;
                    }
                }
            }
        }
        return nbWiFiState;
    }

    public void disconnect() {
        mWifiManager.disconnect();
    }

    public WifiManager getWifiManager() {
        return mWifiManager;
    }

    public void removeNetwork(String ssid) {
        Logger.d("", "cPwd removeNetwork start ssid:" + ssid);
        // Wraps a single name in a list for the list overload; a null name removes nothing.
        if (ssid != null) {
            List<String> ssids = new ArrayList<String>();
            ssids.add(ssid);
            removeNetwork(ssids);
        }
    }

    public void removeNetwork(List<String> ssids) {
        Logger.d("", "cPwd removeNetwork start ssids:" + ssids);
        if (ssids != null && !ssids.isEmpty()) {
            List<WifiConfiguration> wifiConfigurations = null;
            try {
                // A failing getConfiguredNetworks leaves the list null, and then nothing is
                // removed.
                wifiConfigurations = mWifiManager.getConfiguredNetworks();
            } catch (Throwable t) {

            }

            if (wifiConfigurations != null) {
                // Works on a copy so the caller's list is untouched. Each matched name is taken
                // out of the copy, so only the first configuration per name is deleted: with ssids
                // [Cafe] and two entries stored as quoted Cafe, the first is removed and the
                // second no longer matches.
                ssids = new ArrayList<String>(ssids);
                boolean hasRemove = false;
                for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                    if (wifiConfiguration.SSID != null) {
                        // Every double quote is stripped before comparing, since configured SSIDs
                        // can be stored quoted.
                        String ssid = wifiConfiguration.SSID.replaceAll("\"", "");
                        if (ssids.contains(ssid)) {
                            mWifiManager.removeNetwork(wifiConfiguration.networkId);
                            ssids.remove(ssid);
                            hasRemove = true;
                        }
                    }
                }
                // saveConfiguration runs once, and only when at least one network was removed.
                if (hasRemove) {
                    mWifiManager.saveConfiguration();
                }
            }
        }
    }

    public boolean isConfiged(String ssid) {
        boolean result = false;
        // A null or empty name returns false without querying WifiManager.
        if (TextUtils.isEmpty(ssid)) {
            result = false;
        } else {
            List<WifiConfiguration> wifiConfigurations = null;
            try {
                wifiConfigurations = mWifiManager.getConfiguredNetworks();
            } catch (Throwable t) {

            }

            if (wifiConfigurations != null) {
                for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                    // Uses the same quote stripping as removeNetwork and stops at the first match.
                    if (wifiConfiguration.SSID != null && ssid.equals(wifiConfiguration.SSID.replaceAll("\"", ""))) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * A base class with empty callbacks, so a subclass overrides only the events it needs.
     */
    public static class WifiMonitorListener {
        public void onWifiStateChanged(int wifiState) {}
        public void onNetworkStateChanged(NetworkInfo networkInfo) {}
        public void onScanResultAvailable() {}
        public void onSupplicantStateChanged(SupplicantState supplicantState, int e) {}
        public void onRSSIChanged() {}
        public void onConfiguredNetworksChanged() {}
        public void onLinkConfigurationChanged() {}
    }
}
