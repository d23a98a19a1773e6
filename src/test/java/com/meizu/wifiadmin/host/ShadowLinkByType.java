package com.meizu.wifiadmin.host;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

/**
 * The device's hidden ConnectivityManager.getLinkProperties(int), which netadmin calls by
 * reflection and Robolectric leaves to a service it lacks: the link properties set for the active
 * network when that network is of the type asked, else null. Given to the tests that read the link
 * by their @Config.
 */
@Implements(ConnectivityManager.class)
public class ShadowLinkByType extends ShadowConnectivityManager {
    @Implementation
    protected LinkProperties getLinkProperties(int networkType) {
        NetworkInfo active = getActiveNetworkInfo();
        return active != null && active.getType() == networkType ? getLinkProperties(getActiveNetwork()) : null;
    }
}
