/*
 * Finds the saved WifiConfiguration for the connected network or for a given SSID, comparing names
 * case-insensitively after removeDoubleQuotes. Both methods return null when the saved-network
 * list cannot be read or the connection reports no SSID.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.List;

public class DhcpConfigUtils {
	public static WifiConfiguration getWifiConfig(WifiManager w){
		List<WifiConfiguration> configures;
		WifiInfo myWifiInfo = w.getConnectionInfo();
		try {
			configures = w.getConfiguredNetworks();
		} catch (Throwable e) {
			configures = null;
		}
		WifiConfiguration ret = null;
		if (configures != null && myWifiInfo.getSSID() != null){
			// There is no break, so when several saved entries match, the last one in the list is
			// returned.
			for (WifiConfiguration config:configures){
				if(AccessPoint.removeDoubleQuotes(myWifiInfo.getSSID()).equalsIgnoreCase(AccessPoint.removeDoubleQuotes(config.SSID))){
					ret=config;
				}
			}
		}
		return ret;
	}
	
	public static WifiConfiguration getWifiConfig(WifiManager w, String ssid){
		List<WifiConfiguration> configures;
		WifiInfo myWifiInfo = w.getConnectionInfo();
		try {
			configures = w.getConfiguredNetworks();
		} catch (Throwable e) {
			configures = null;
		}
		WifiConfiguration ret = null;
		if (configures != null && myWifiInfo.getSSID() != null){
			for (WifiConfiguration config:configures){
				// ssid is compared as given, without quote stripping; a null ssid throws once any
				// saved network is checked.
				if(ssid.equalsIgnoreCase(AccessPoint.removeDoubleQuotes(config.SSID))){
					ret=config;
				}
			}
		}
		return ret;
	}
}
