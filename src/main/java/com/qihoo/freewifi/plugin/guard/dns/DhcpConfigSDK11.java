/*
 * Reads and rewrites the IP assignment and DNS servers of a saved Wi-Fi configuration through
 * reflection on its public ipAssignment and linkProperties fields. setDns and resetDns each find a
 * configuration and hand it to _setDns with "STATIC" or "DHCP". _setDns sets the assignment enum,
 * fills blank DNS entries from the current DHCP lease, replaces the DNS list and pushes the edited
 * configuration with updateNetwork. Reflection failures are caught and reported as false.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.guard.SecGuardUtil;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;

public class DhcpConfigSDK11 implements IDhcpConfig {

	@Override
	public boolean isIpAssignmentStatic(Context context) {
		// Is IP assignment static?
		boolean isStaticAssignment;
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration config = DhcpConfigUtils.getWifiConfig(wifi);

			Object assign = getEnumField(config, "ipAssignment");
			// With no matching configuration, config is null and the field read throws, so the
			// catch reports false.
			isStaticAssignment = "STATIC".equals(assign.toString());
			
		} catch (Exception e) {
			isStaticAssignment = false;
			e.printStackTrace();
		}
		return isStaticAssignment;
	}

	@Override
	public boolean setDns(Context context, String dns1, String dns2) {
		WifiManager ws = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration config = DhcpConfigUtils.getWifiConfig(ws);
		if (config != null) {
			return _setDns(context, dns1, dns2, "STATIC", config);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean resetDns(Context context, String ssid) {
		WifiManager ws = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Matches the given ssid rather than the connected network, then switches to DHCP while
		// keeping the DNS servers from the current lease.
		WifiConfiguration config = DhcpConfigUtils.getWifiConfig(ws, ssid);
		if (config != null) {
			return _setDns(context, null, null, "DHCP", config);
		} else {
			return false;
		}
	}
	
	public boolean _setDns(Context context, String dns1, String dns2,
			String proxySetting, WifiConfiguration config) {
		boolean ok = false;
		WifiManager ws = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			// IP address
			setIpAssignment(proxySetting, config);

			// DNS
			InetAddress inetDns1;
			InetAddress inetDns2;
			// A null or empty entry falls back to the server the current DHCP lease reports,
			// converted from its int form by intToIP, so both list slots are always filled.
			if (null == dns1 || dns1.length() <= 0) {
				inetDns1 = InetAddress.getByName(SecGuardUtil.intToIP(ws.getDhcpInfo().dns1));
			} else {
				inetDns1 = InetAddress.getByName(dns1);
			}
			if (null == dns2 || dns2.length() <= 0) {
				inetDns2 = InetAddress.getByName(SecGuardUtil.intToIP(ws.getDhcpInfo().dns2));
			} else {
				inetDns2 = InetAddress.getByName(dns2);
			}
			_setDNS(inetDns1, inetDns2, config);
			
			// Runs only after both edits succeed; if an exception is thrown earlier, the system is
			// not updated, although the local config object may already have its new assignment.
			ws.updateNetwork(config);
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ok;
	}
	
	private static void _setDNS(InetAddress dns1, InetAddress dns2,
			WifiConfiguration wifiConf) throws SecurityException,
			IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException {
		// If linkProperties holds null, the DNS list is left untouched, yet the caller still calls
		// updateNetwork and returns true.
		Object linkProperties = getField(wifiConf, "linkProperties");
		if (linkProperties == null)
			return;

		// mDnses is private, so getDeclaredField makes it accessible; the list is edited in place,
		// which changes the configuration object directly.
		ArrayList<InetAddress> mDnses = (ArrayList<InetAddress>) getDeclaredField(
				linkProperties, "mDnses");
		mDnses.clear();
		mDnses.add(dns1);
		mDnses.add(dns2);
	}
	
	private static void setIpAssignment(String assign,
			WifiConfiguration wifiConf) throws SecurityException,
			IllegalArgumentException, NoSuchFieldException,
			IllegalAccessException {
		setEnumField(wifiConf, assign, "ipAssignment");

	}
	
	private static Object getField(Object outerObj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = outerObj.getClass().getField(name);
		Object out = f.get(outerObj);
		return out;
	}

	private static Object getDeclaredField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		Object out = f.get(obj);
		return out;
	}

	private static void setEnumField(Object obj, String value, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getField(name);
		// Enum.valueOf converts the string into the field's own enum type; a name that is not a
		// constant of that enum throws IllegalArgumentException, which _setDns catches.
		f.set(obj, Enum.valueOf((Class<Enum>) f.getType(), value));
	}
	
	private static Object getEnumField(Object wifiConf, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = wifiConf.getClass().getField(name);
		Object out = f.get(wifiConf);
		return out;
	}
}
