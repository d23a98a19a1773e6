/*
 * Handles the oldest API levels through system settings instead of the Wi-Fi configuration: static
 * assignment is read from WIFI_USE_STATIC_IP, and DNS values are written to WIFI_STATIC_DNS1 and
 * WIFI_STATIC_DNS2.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DhcpConfigSDK9 implements IDhcpConfig {

	@Override
	public boolean isIpAssignmentStatic(Context context) {
		// A missing setting defaults to 0, which reads as not static.
		return 1 == Settings.System.getInt(context.getContentResolver(), 
			    			  Settings.System.WIFI_USE_STATIC_IP, 0);
	}
	
	@Override
	public boolean setDns(Context context, String dns1, String dns2) {
		WifiManager ws = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ws.getConnectionInfo();
		List<WifiConfiguration> networks = ws.getConfiguredNetworks();
		// The list is null while Wi-Fi is off.
		Iterator<WifiConfiguration> it = networks == null
				? Collections.<WifiConfiguration>emptyIterator() : networks.iterator();
		while (it.hasNext()){
			WifiConfiguration config = it.next();
			if (config.networkId == info.getNetworkId()){
				break;
			}
		}
		
		ContentResolver resolver = context.getContentResolver();
		// Only non-empty values are written, so a null or empty argument keeps the stored setting;
		// resetDns passes two nulls, writes nothing and returns true.
		if (null != dns1 && dns1.length() > 0) {
			Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS1, dns1);
		}
		if (null != dns2 && dns2.length() > 0) {
			Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS2, dns2);
		}
		return true;
	}
	
	@Override
	public boolean resetDns(Context context, String ssid) {
		return setDns(context, null, null);
	}
}
