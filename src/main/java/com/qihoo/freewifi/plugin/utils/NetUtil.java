package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.pop.PopHSMNotifManager;

import java.util.List;

/**
 * Network and Wi-Fi state. isConnected and isConnectedOrConnecting look at the Wi-Fi network
 * whether or not it is the active one; the others look at the active network.
 */
public class NetUtil {

	public static boolean isWifiEnabled(Context context) {
		return PopHSMNotifManager.isWifiEnabled(context);
	}

	/** Wi-Fi is connected. */
	public static boolean isConnected(Context context) {
		NetworkInfo wifi = PopHSMNotifManager.getNetworkInfo(context);
		return wifi != null && wifi.isConnected();
	}

	/** Wi-Fi is connected or on its way to it. */
	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo wifi = PopHSMNotifManager.getNetworkInfo(context);
		return wifi != null && wifi.isConnectedOrConnecting();
	}

	/** The active network, null when there is none. */
	public static NetworkInfo getNetworkInfo(Context context) {
		return AppUtilsPop.getNetworkInfo(context);
	}

	/** Any network is connected. */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo ni = getNetworkInfo(context);
		return ni != null && ni.isConnected();
	}

	/** The active network is Wi-Fi and connected. */
	public static boolean isConnectedWifi(Context context) {
		return AppUtilsPop.isConnectedWifi(context);
	}

	/** Same as {@link #isConnectedWifi(Context)}. */
	public static boolean isWiFiConnected(Context context) {
		return AppUtilsPop.isConnectedWifi(context);
	}

	/** The active network is mobile data and connected. */
	public static boolean isConnectedMobile(Context context) {
		NetworkInfo ni = getNetworkInfo(context);
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** The last Wi-Fi scan, null when it cannot be read. */
	public static List<ScanResult> getScanResults(Context context) {
		try {
			return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
		} catch (Throwable e) {
			return null;
		}
	}
}
