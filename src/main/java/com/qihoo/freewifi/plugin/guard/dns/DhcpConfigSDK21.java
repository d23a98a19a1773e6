/*
 * Applies an IP assignment and a newly built static IP configuration to a saved Wi-Fi network
 * through reflection on IpConfiguration$IpAssignment, StaticIpConfiguration and LinkAddress.
 * _setDns takes the address, gateway, netmask and both DNS servers from the current DHCP lease,
 * and caller-supplied DNS strings override the lease values. setStaticIpConfiguration then sets
 * the assignment, fills a new StaticIpConfiguration, attaches it, and updates and saves the
 * network. The small helpers at the end wrap each reflective step and return null or do nothing on
 * failure instead of throwing.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.guard.SecGuardUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class DhcpConfigSDK21 implements IDhcpConfig {

	@Override
	public boolean isIpAssignmentStatic(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration config = DhcpConfigUtils.getWifiConfig(wifi);

			// A missing configuration or a failed call leaves value null, and toString then throws
			// into the catch, giving false.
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
		WifiConfiguration config = DhcpConfigUtils.getWifiConfig(ws, ssid);
		if (config != null) {
			// Passes "DHCP" for the configuration matching ssid, but setStaticIpConfiguration
			// still builds and attaches a static configuration from the current lease.
			return _setDns(context, null, null, "DHCP", config);
		} else {
			return false;
		}
	}

	public boolean _setDns(Context context, String dns1, String dns2,
			String proxySetting, WifiConfiguration config) {
		boolean ok;
		try {
			WifiManager ws = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			DhcpInfo info = ws.getDhcpInfo();

			// The lease stores addresses as ints, so intToIP converts them first; netmask_int2len
			// turns the mask into the prefix length that LinkAddress needs.
			InetAddress addr = InetAddress.getByName(SecGuardUtil
					.intToIP(info.ipAddress));
			InetAddress gateway = InetAddress.getByName(SecGuardUtil
					.intToIP(info.gateway));
			InetAddress[] dns = new InetAddress[2];
			// A null or empty argument falls back to the lease's server, so dns always holds two
			// entries.
			if (null == dns1 || dns1.length() <= 0) {
				dns[0] = InetAddress.getByName(SecGuardUtil
						.intToIP(info.dns1));
			} else {
				dns[0] = InetAddress.getByName(dns1);
			}
			if (null == dns2 || dns2.length() <= 0) {
				dns[1] = InetAddress.getByName(SecGuardUtil
						.intToIP(info.dns2));
			} else {
				dns[1] = InetAddress.getByName(dns2);
			}
			
			setStaticIpConfiguration(ws, config, addr,
					SecGuardUtil.netmask_int2len(info.netmask), gateway, dns, proxySetting);

			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	public static void setStaticIpConfiguration(WifiManager manager,
			WifiConfiguration config, InetAddress ipAddress, int prefixLength,
			InetAddress gateway, InetAddress[] dns, String proxySetting)
			throws ClassNotFoundException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException,
			NoSuchMethodException, NoSuchFieldException, InstantiationException {
		// Constants are matched by toString, so proxySetting must equal a constant name exactly,
		// for example "STATIC"; an unknown name yields null.
		Object ipAssignment = getEnumValue(
				"android.net.IpConfiguration$IpAssignment", proxySetting);

		callMethod(config, "android.net.wifi.WifiConfiguration",
				"setIpAssignment", new Class<?>[] { Class
						.forName("android.net.IpConfiguration$IpAssignment") },
				new Object[] { ipAssignment });
		// If either constructor fails, newInstance returns null, setField skips silently, and the
		// later getField returns null, so clear throws NullPointerException into _setDns, which
		// returns false.
		Object staticIpConfig = newInstance("android.net.StaticIpConfiguration");
		Object linkAddress = newInstance("android.net.LinkAddress",
				new Class<?>[] { InetAddress.class, int.class }, new Object[] {
						ipAddress, prefixLength });

		setField(staticIpConfig, "ipAddress",
				"android.net.StaticIpConfiguration", linkAddress);
		// The dnsServers list belongs to the new object and is cleared and refilled in place, not
		// replaced.
		setField(staticIpConfig, "gateway",
				"android.net.StaticIpConfiguration", gateway);
		((ArrayList<InetAddress>) getField(staticIpConfig, "dnsServers",
				"android.net.StaticIpConfiguration")).clear();
		// Servers are added in array order, so dns[0] becomes the first server in the list.
		for (int i = 0; i < dns.length; i++) {
			((ArrayList<InetAddress>) getField(staticIpConfig, "dnsServers",
					"android.net.StaticIpConfiguration")).add(dns[i]);
		}
		// callMethod swallows its own failures, so if this method is missing the configuration
		// keeps its old settings while updateNetwork and saveConfiguration still run.
		callMethod(config, "android.net.wifi.WifiConfiguration",
				"setStaticIpConfiguration", new Class<?>[] { Class
						.forName("android.net.StaticIpConfiguration") },
				new Object[] { staticIpConfig });
		manager.updateNetwork(config); // apply the setting
		manager.saveConfiguration(); // Save it
	}

	/**
	 * Resolves the field on the class named by type rather than on obj's runtime class; a null obj
	 * or any failure returns null.
	 */
	private static Object getField(Object obj, String name, String type) {
        Object out = null;
        if (obj != null) {
            try {
                Class<?> cls = Class.forName(type);
                if (cls != null) {
                    Field f = cls.getField(name);
                    if (f != null) {
                        out = f.get(obj);
                    }
                }
            } catch (Exception e) {
            }
        }
        return out;
    }
	
	/**
	 * Sets a public field resolved on the class named by type; a null object or any failure is
	 * skipped without an error.
	 */
	private static void setField(Object object, String name, String type, Object value) {
		if (object != null) {
			try {
				Class<?> clazz = Class.forName(type);
				if (clazz != null) {
					Field field = clazz.getField(name);
					if (field != null) {
						field.set(object, value);
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Uses the public no-argument constructor; returns null if the class or constructor is missing
	 * or construction throws.
	 */
	@SuppressWarnings("rawtypes")
	private static Object newInstance(String className) {
		Object retObject = null;
		Class[] parameterTypes = new Class[] {};
		Object[] parameterValues = new Object[] {};

		try {
			Class clazz = Class.forName(className);
			Constructor con = clazz.getConstructor(parameterTypes);
			retObject = con.newInstance(parameterValues);
		} catch (Exception e) {

		}

		return retObject;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object newInstance(String className, Class<?>[] parameterTypes,
			Object[] parameterValues) {
		Object retObject = null;
		try {
			Class clazz = Class.forName(className);
			Constructor con = clazz.getConstructor(parameterTypes);
			retObject = con.newInstance(parameterValues);
		} catch (Exception e) {

		}

		return retObject;
	}
	
	/**
	 * getDeclaredMethod searches only the named class, not its superclasses; a null object or any
	 * failure returns null.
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

	/**
	 * Scans the enum's constants in declaration order and returns the first whose toString equals
	 * key; a missing class or no match gives null.
	 */
	private static Object getEnumValue(String enumFullName, String key) {
		Object obj = null;
		try {
			Class<?> clazz = Class.forName(enumFullName);
			if (clazz != null) {
				Object[] objs = clazz.getEnumConstants();
				if (objs != null) {
					for (Object t : objs) {
						if (key.equals(t.toString())) {
							obj = t;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return obj;
	}
}
