/*
 * Static helpers over WifiManager: reading saved networks and DHCP-derived addresses, reading the
 * frequency band by reflection, choosing the next network priority, turning connection and
 * supplicant states into numeric codes, adjusting a password by security type, and removing or
 * disabling saved networks. No state is held; the address helpers look up WIFI_SERVICE from the
 * given Context on each call. Failures are mostly caught and reported as null, -1 or 0 rather than
 * thrown.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * wifi worker
 *
 */
public class WifiUtils {
	
	/**
	 * Values compared with getFrequencyBand's result; only the 5 GHz one is checked in this class.
	 */
	public static final int WIFI_FREQUENCY_BAND_AUTO = 0;
	public static final int WIFI_FREQUENCY_BAND_5GHZ = 1;
	public static final int WIFI_FREQUENCY_BAND_2GHZ = 2;
	
	private WifiUtils() {

	}
	
	/**
	 * Any Throwable from the service call yields null, so callers must null-check the list.
	 */
	public static List<WifiConfiguration> getConfiguredNetworks (Context context) {
		List<WifiConfiguration> ret = null;
		try {
			ret = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		} catch (Throwable e) {
		}
		return ret;
	}

	/**
	 * Returns null when Wi-Fi is disabled; if reading DHCP info throws, the two-slot array is
	 * still returned with null entries.
	 */
	public static String[] getDNS(Context context) {
		String[] dns = null;
		WifiManager w = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!w.isWifiEnabled()) {
			return null;
		}

		dns = new String[2];
		try {
			DhcpInfo d = w.getDhcpInfo();
			dns[0] = integerToIpString(d.dns1);
			dns[1] = integerToIpString(d.dns2);
		} catch (Throwable e) {
			Logger.e("WifiUtils", "get dns Throwable:"+ e.getMessage());
		}

		return dns;
	}

	public static String integerToIpString(int ip) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip & 0x000000FF).append('.');
		sb.append((ip >> 8) & 0x000000FF).append('.');
		sb.append((ip >> 16) & 0x000000FF).append('.');
		sb.append((ip >> 24) & 0x000000FF);
		return sb.toString();
	}
	
	/**
	 * True only on SDK 21 or later and when Build.BRAND equals one of the two listed brands,
	 * ignoring case.
	 */
	public static boolean isSystem50() {
		return Build.VERSION.SDK_INT > 20&&(Build.BRAND.equalsIgnoreCase("google")||Build.BRAND.equalsIgnoreCase("samsung"));
	}
	
	public static int getFrequencyBand (Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			// The method is looked up by reflection, and any lookup or invocation failure ends in
			// the -1 return, which matches none of the band constants.
			Method method = WifiManager.class.getMethod("getFrequencyBand");
			try {
				// The result goes through its string form so any numeric return type parses; a
				// null result becomes "null" and fails parsing, giving -1.
				return  Integer.valueOf(String.valueOf(method.invoke(wm)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			
		}
		return -1;
	}
	
	/**
	 * AUTO, 2 GHz and the -1 failure value all give false.
	 */
	public static boolean isOnly5GWifi (Context context) {
		int b = getFrequencyBand(context);
		if (WIFI_FREQUENCY_BAND_5GHZ == b) {
			return true;
		}
		return false;
	}

	/**
	 * Returns one above the largest saved priority, with negatives counted as 0: priorities 3, 7
	 * and -2 give 8, and an empty list gives 1. A null manager, a throwing call or a null list
	 * gives -1.
	 */
	public static int genHighestPriority(WifiManager wifiManager) {
		if (null == wifiManager) {
			return -1;
		}
		int priority = -1;

		List<WifiConfiguration> wifiConfigurations = null;
		try {
			wifiConfigurations = wifiManager.getConfiguredNetworks();
		} catch (Throwable e) {
			
		}
		if (null == wifiConfigurations) {
			return -1;
		}
		priority = 0;
		for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
			if (null != wifiConfiguration && wifiConfiguration.priority > priority) {
				priority = wifiConfiguration.priority;
			}
		}
		priority++;
		return priority;
	}

	/**
	 * Obtain the 5-digit connection state info.
	 * @param state
	 * @return
	 */
	public static int getDetailedStateCode(NetworkInfo.DetailedState state) {
		// 99900 stays for null or unmatched states; known states map to 10100 through 11300 in
		// steps of 100. The SDK checks gate enum constants that only exist from those API levels.
		int code = 99900;
		if (NetworkInfo.DetailedState.IDLE == state) {
			code = 10100;
		} else if (NetworkInfo.DetailedState.SCANNING == state) {
			code = 10200;
		} else if (NetworkInfo.DetailedState.CONNECTING == state) {
			code = 10300;
		} else if (NetworkInfo.DetailedState.AUTHENTICATING == state) {
			code = 10400;
		} else if (NetworkInfo.DetailedState.OBTAINING_IPADDR == state) {
			code = 10500;
		} else if (NetworkInfo.DetailedState.CONNECTED == state) {
			code = 10600;
		} else if (NetworkInfo.DetailedState.SUSPENDED == state) {
			code = 10700;
		} else if (NetworkInfo.DetailedState.DISCONNECTING == state) {
			code = 10800;
		} else if (NetworkInfo.DetailedState.DISCONNECTED == state) {
			code = 10900;
		} else if (NetworkInfo.DetailedState.FAILED == state) {
			code = 11000;
		} else if (Build.VERSION.SDK_INT >= 14 && NetworkInfo.DetailedState.BLOCKED == state) {
			code = 11100;
		} else if (Build.VERSION.SDK_INT >= 16 && NetworkInfo.DetailedState.VERIFYING_POOR_LINK == state) {
			code = 11200;
		} else if (Build.VERSION.SDK_INT >= 17 && NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK == state) {
			code = 11300;
		}	
		return code;
	}

	/**
	 * Obtain the 2-digit state info.
	 * @return
	 */
	public static int getSupplicantStateCode(SupplicantState state) {
		// 99 stays for null or unmatched states; known states map to 11 through 23.
		int code = 99;
		if (SupplicantState.DISCONNECTED == state) {
			code = 11;
		} else if (Build.VERSION.SDK_INT >= 14 && SupplicantState.INTERFACE_DISABLED == state) {
			code = 12;
		} else if (SupplicantState.INACTIVE == state) {
			code = 13;
		} else if (SupplicantState.SCANNING == state) {
			code = 14;
		} else if (Build.VERSION.SDK_INT >= 14 && SupplicantState.AUTHENTICATING == state) {
			code = 15;
		} else if (SupplicantState.ASSOCIATING == state) {
			code = 16;
		} else if (SupplicantState.ASSOCIATED == state) {
			code = 17;
		} else if (SupplicantState.FOUR_WAY_HANDSHAKE == state) {
			code = 18;
		} else if (SupplicantState.GROUP_HANDSHAKE == state) {
			code = 19;
		} else if (SupplicantState.COMPLETED == state) {
			code = 20;
		} else if (SupplicantState.DORMANT == state) {
			code = 21;
		} else if (SupplicantState.UNINITIALIZED == state) {
			code = 22;
		} else if (SupplicantState.INVALID == state) {
			code = 23;
		}
		return code;
	}

	public static String getConnectStateCode(NetworkInfo.DetailedState detailedState, SupplicantState supplicantState) {
		// The detailed code ends in two zeros, so the sum packs both into five digits: CONNECTED
		// (10600) plus COMPLETED (20) gives "10620", and two unknown states give "99999".
		int result = getDetailedStateCode(detailedState) + getSupplicantStateCode(supplicantState); 
		Logger.e("WifiUtils", "getConnectStateCode:" + result);
		return String.valueOf(result);
	}
	
	public static String genWifiPassword (AccessPoint ap) {
		if (ap == null)
			return "";
		// A null ap returns "" above, and a null password is treated as "", which is then subject
		// to the length check.
		String pwd = ap.password();
		if (pwd == null) {
			pwd = "";
		}
		String realPwd = pwd;

		int pwdLength = pwd.length();

		// Only security value 2 is adjusted; every other value returns the password unchanged.
		switch (ap.security()) {
		case 2:
			// WPA passwords must be 8..63 characters or a 64-digit hex key
			if (pwdLength < 8 || pwdLength > 64) {
				// Out-of-range lengths are replaced by a fixed 32-character constant; for example
				// a 7-character password becomes that constant, while one of 63 characters is
				// kept.
				realPwd = "b75ca441f104a3614c49fcde96d94543";
			} else if (pwdLength == 64 && !checkPSK64Valid(pwd)) {
				realPwd = "b75ca441f104a3614c49fcde96d94543";
			}
			break;
		default:
			break;
		}

		return realPwd;
	}

	/**
	 * True only for exactly 64 characters, each a hex digit in either case; null, empty or any
	 * other length gives false, and one character such as 'g' anywhere gives false.
	 */
	public static boolean checkPSK64Valid(String password) {
		boolean result = false;
		if (!TextUtils.isEmpty(password) && password.length() == 64) {
			String[] data = new String[] { "0", "1", "2", "3", "4", "5", "6",
					"7", "8", "9", "A", "B", "C", "D", "E", "F" };
			char[] passwordArr = password.toCharArray();
			for(char c : passwordArr) {
				boolean sign = false;
				for (String d : data) {
					if(d.equalsIgnoreCase(String.valueOf(c))) {
						sign = true;
						break;
					}
				}
				if (!sign) {
					return result;
				}
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Negative ids return false without calling the manager; thanks to short-circuiting, the
	 * configuration is only saved when the removal succeeds.
	 */
	public static boolean removeNetwork (WifiManager wm, int netId) {
		if (netId >= 0) {
			return wm.removeNetwork(netId) && wm.saveConfiguration();
		}
		return false;
	}
	
	/**
	 * Same rule as removeNetwork: a negative id is rejected, and saving happens only after a
	 * successful disable.
	 */
	public static boolean disableNetwork(WifiManager wm,int netId){
		if(netId >= 0){
			return wm.disableNetwork(netId) && wm.saveConfiguration();
		}
		return false;
	}
	
	/**
	 * Scan SSIDs are compared with their double quotes stripped, while ssid is compared as given;
	 * the first match wins, and no match or a null list gives 0.
	 */
	public static int getWifiSecurity (List<ScanResult> scanResults, String ssid) {
		int securityLevel = 0;
		if (scanResults != null) {
			for (ScanResult result : scanResults) {
				String compareSSID = AccessPoint.removeDoubleQuotes(result.SSID);
				if (compareSSID != null && compareSSID.equals(ssid)) {
					securityLevel = AccessPoint.getSecurity(result);
					break;
				}
			}
		}
		return securityLevel;
	}
	
	public static String getWifiRealGatewayAddress (Context context) {
		String gateway = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			DhcpInfo dhcpInfo = wm.getDhcpInfo();
			if (dhcpInfo != null) {
				gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
				if (!TextUtils.isEmpty(gateway) && !"0.0.0.0".equals(gateway)) {
					return gateway;
				}
			}
		}
		return null;
	}
	
	public static String getWifiClientIpAddress (Context context) {
		String ipAddr = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			DhcpInfo dhcpInfo = wm.getDhcpInfo();
			if (dhcpInfo != null) {
				ipAddr = Formatter.formatIpAddress(dhcpInfo.ipAddress);
				if (!TextUtils.isEmpty(ipAddr)) {
					return ipAddr;
				}
			}
		}
		return null;
	}
	
	public static String getWifiNetMask (Context context) {
		String mask = null;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null) {
			DhcpInfo dhcpInfo = wm.getDhcpInfo();
			if (dhcpInfo != null) {
				mask = Formatter.formatIpAddress(dhcpInfo.netmask);
				if (!TextUtils.isEmpty(mask) && !"0.0.0.0".equals(mask)) {
					return mask;
				}
			}
		}
		return null;
	}
}
