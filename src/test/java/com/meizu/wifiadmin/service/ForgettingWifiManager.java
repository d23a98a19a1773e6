package com.meizu.wifiadmin.service;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** The shadow device, which also carries out the hidden forget as a device does. */
@Implements(WifiManager.class)
public class ForgettingWifiManager extends ShadowWifiManager {
    @Implementation
    protected void forget(int netId, WifiManager.ActionListener listener) {
        removeNetwork(netId);
    }
}
