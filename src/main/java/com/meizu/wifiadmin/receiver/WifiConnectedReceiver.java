/*
 * Turns three system Wi-Fi broadcasts into numeric codes for a CodeCallback: 1 when Wi-Fi is
 * connected, 2 when it is fully disconnected, and 3 on a supplicant authentication error. The
 * receiver registers itself in its constructor, so it is live from creation until unregister is
 * called. After unregister, onReceive ignores everything.
 */
package com.meizu.wifiadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.meizu.wifiadmin.callback.CodeCallback;
import com.meizu.wifiadmin.util.Logger2;

public class WifiConnectedReceiver extends BroadcastReceiver {
    private CodeCallback listener;

    /**
     * Registration happens here, so there is no separate register call; each instance needs one
     * matching unregister on the same context.
     */
    public WifiConnectedReceiver(Context context, CodeCallback listener) {
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        // Clearing the listener first makes any broadcast still being delivered during teardown
        // return at the null check.
        listener = null;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) return;
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // This broadcast fires for every network type. The -1 default, used when the extra is
            // absent, never equals TYPE_WIFI, so such intents are skipped.
            int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
            if (ConnectivityManager.TYPE_WIFI != networkType) return;
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The state is read from ConnectivityManager at delivery time rather than from the
            // intent, so code 1 reflects the current Wi-Fi state.
            NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = networkInfo.getState();
            Logger2.debug("WifiConnectedReceiver", "CONNECTIVITY_ACTION State : " + state);
            if (state == NetworkInfo.State.CONNECTED) listener.onCode(1);//WiFi Connected
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (networkInfo == null) return;
            NetworkInfo.DetailedState state = networkInfo.getDetailedState();
            Logger2.debug("WifiConnectedReceiver", "NETWORK_STATE_CHANGED_ACTION : " + state);
            // Only the fully disconnected detailed state yields code 2; intermediate states such
            // as DISCONNECTING are logged and ignored.
            if (state == NetworkInfo.DetailedState.DISCONNECTED) listener.onCode(2);//WiFi Disconnected
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            // The -1 default, used when the intent has no error extra, never matches
            // ERROR_AUTHENTICATING.
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            Logger2.debug("WifiConnectedReceiver", "SUPPLICANT_STATE_CHANGED_ACTION code : " + error);
            if (error == WifiManager.ERROR_AUTHENTICATING) listener.onCode(3);
        }
    }
}
