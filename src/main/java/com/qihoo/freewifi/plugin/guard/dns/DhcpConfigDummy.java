/*
 * Reports whether the connected Wi-Fi network uses static IP assignment by reflectively calling
 * getIpAssignment on its saved configuration; DNS changes are not supported here, so setDns and
 * resetDns always return false.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class DhcpConfigDummy implements IDhcpConfig {

	@Override
	public boolean isIpAssignmentStatic(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration config = DhcpConfigUtils.getWifiConfig(wifi);

			// If no configuration is found or the call fails, value is null and toString throws,
			// which the catch turns into false.
			Object value = callMethod(config,
					"android.net.wifi.WifiConfiguration", "getIpAssignment",
					new Class[] {}, new Object[] {});
			if ("STATIC".equals(value.toString())) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean setDns(Context context, String dns1, String dns2) {
		return false;
	}

	@Override
	public boolean resetDns(Context context, String ssid) {
		return false;
	}

	/**
	 * Looks up a method declared on the named class itself and invokes it on object; a null object
	 * or any lookup or invocation failure yields null.
	 */
	private static Object callMethod(Object object, String className,
			String methodName, Class<?>[] parameterTypes, Object[] parameterValues) {
		Object o = null;
		if (object != null) {
			try {
				Class<?> class1 = Class.forName(className);
				Method method = class1.getDeclaredMethod(methodName,
						parameterTypes);
				o = method.invoke(object, parameterValues);
			} catch (Exception e) {

			}
		}
		return o;
	}
}
