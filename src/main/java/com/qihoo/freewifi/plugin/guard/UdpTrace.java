/*
 * Runs a bundled traceroute binary against a host and reports the output together with the
 * device's Wi-Fi details. execUdpTraceAsync sets sHost and calls execUdpTrace on a new thread
 * under the class lock. execUdpTrace installs the binary from assets if a launch probe fails, runs
 * it, and passes the output on. runTraceRoute keeps the output only when parseLine finds at least
 * one IPv4 address in it. logTraceRoute then builds a TraceRouteRecord from WifiManager, DHCP data
 * and the ARP table, and hands it to CollectSecEvent unless Wi-Fi is off or the gateway is zero.
 */
package com.qihoo.freewifi.plugin.guard;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.statistics.CollectSecEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过traceroute -U 对主机做UDP路由跟踪，并上报结果
 * 
 */
public class UdpTrace {
	private static final String TAG = UdpTrace.class.getSimpleName();

	/**
	 * The host written into each report; execUdpTraceAsync sets it and genTraceRouteRecord reads
	 * it.
	 */
	public static String sHost = "wifi.example";

	/**
	 * The binary lives in the app's private files directory under a fixed name.
	 */
	public static String traceroutePath(Context context) {
		return context.getFilesDir().getAbsoluteFile() + File.separator
				+ "traceroute";
	}

	/**
	 * Copies the asset to traceroutePath, overwriting any earlier copy, then runs chmod 755 on it.
	 * True means no IOException or InterruptedException occurred, since the chmod exit code is not
	 * read.
	 */
	public static boolean installExecutable(Context context) {
		boolean result = false;
		try {
			final InputStream in = context.getAssets().open(
					"traceroute");
			final int len = in.available();
			final byte[] buffer = new byte[len];
			in.read(buffer);
			final FileOutputStream out = new FileOutputStream(new File(
					traceroutePath(context)));
			out.write(buffer, 0, len);
			in.close();
			out.close();
			final Process process = Runtime.getRuntime().exec(
					"chmod 755 " + traceroutePath(context));
			process.waitFor();
			process.destroy();
			result = true;
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Probes by launching the binary with no arguments. Any process that starts counts as
	 * installed, whatever its exit code; a missing file throws and yields false.
	 */
	public static boolean isTracerouteInstalled(Context context) {
		boolean result = false;
		try {
			final Process process = Runtime.getRuntime().exec(
					traceroutePath(context));
			process.waitFor();
			process.destroy();
			result = true;
		} catch (final Exception e) {
			// error
		}
		return result;
	}

	public static void execUdpTraceAsync(final Context context,
			final String host) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// The class lock pairs sHost with the run that uses it, so concurrent async
					// traces run one at a time and each report carries its own host.
					synchronized (UdpTrace.class) {
						sHost = host;
						execUdpTrace(context, host);
					}
				} catch (Exception e) {

				}
			}
		};
		t.start();
	}

	/**
	 * Installs the binary only when the probe fails, then reports the outcome even when the trace
	 * returned null.
	 */
	public static void execUdpTrace(Context context, String host) {
		if (!isTracerouteInstalled(context)) {
			installExecutable(context);
		}

		String result = runTraceRoute(context, host);
		logTraceRoute(context, result);
	}

	private static String runTraceRoute(Context context, String host) {
		Logger.d(TAG, "start traceroute " + host);
		String str = null;
		try {
			// The arguments are passed as an array, so no shell splits or interprets host.
			final String[] command = new String[] { traceroutePath(context),
					"-U", host };
			final Process process = Runtime.getRuntime().exec(command);

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);

			String line;
			String result = "";
			List<Node> recordRouteNodes = new LinkedList<Node>();
			// Only standard output is read. Every line is kept in result while parseLine collects
			// hop addresses from it.
			while ((line = reader.readLine()) != null) {
				// 解析记录路由列表
				parseLine(line, recordRouteNodes);
				result = result + line + "\n";
			}
			process.destroy();

			// 如果没有找到任何线路说明traceroute失败
			if (recordRouteNodes.size() > 0) {
				str = result;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		// Null signals failure: either no address was parsed or an IOException occurred.
		return str;
	}

	private static void parseLine(String line, List<Node> recordRouteNodes) {
		try {
			// 去除*号
			String tracerouteLine = line.replaceAll("\\*", "");
			// Any four dot-separated groups of digits count as an address; latency values like
			// 12.3 have only two groups and don't match.
			Pattern ipPattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
			String[] hopNums = ipPattern.split(tracerouteLine);
			int hopNum = 0;
			if (hopNums.length > 0) {
				hopNum = Integer.parseInt(hopNums[0].replaceAll(" ", ""));
			}
			Matcher m = ipPattern.matcher(tracerouteLine);
			String lastAddr = null;
			while (m.find()) {
				String addr = m.group();
				if (!TextUtils.isEmpty(addr)
						&& !addr.equalsIgnoreCase(lastAddr)) {
					lastAddr = addr;
					Node node = new Node();
					node.ip = addr;
					node.hopNum = hopNum;
					recordRouteNodes.add(node);
				}
			}
		} catch (Exception ex) {

		}
	}

	private static void logTraceRoute(Context context, String traceRoute) {
		Logger.d(TAG, "traceroute result:\r\n " + traceRoute);
		TraceRouteRecord record = genTraceRouteRecord(context, traceRoute);
		// A record is reported even when traceRoute is null, as long as the Wi-Fi details were
		// gathered.
		if (null != record) {
			CollectSecEvent.logTraceRoute(context, record);
		}
	}

	private static TraceRouteRecord genTraceRouteRecord(Context context,
			String traceRoute) {
		TraceRouteRecord record = genTraceRouteRecord(context);
		if (null != record) {
			record.traceRoute = traceRoute;
			// The host comes from the shared sHost, not from the argument runTraceRoute used, and
			// only execUdpTraceAsync sets sHost.
			record.host = sHost;
			record.timeStamp = System.currentTimeMillis();
		}
		return record;
	}

	private static TraceRouteRecord genTraceRouteRecord(Context context) {
		TraceRouteRecord record = new TraceRouteRecord();
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Returns null when the manager is missing or Wi-Fi is disabled; a zero gateway below also
		// returns null.
		if (null == wifiManager || !wifiManager.isWifiEnabled()) {
			return null;
		} else {
			record.bssid = wifiManager.getConnectionInfo().getBSSID();
			record.ssid = AccessPoint.removeDoubleQuotes((wifiManager
					.getConnectionInfo().getSSID()));

			int gateway = wifiManager.getDhcpInfo().gateway;
			if (gateway == 0) {
				return null;
			}

			record.securityType = SecGuardUtil.getSecurityString(context);

			record.clientIp = SecGuardUtil.intToIP(wifiManager.getDhcpInfo().ipAddress);
			record.clientMac = wifiManager.getConnectionInfo().getMacAddress();

			record.gatewayIp = SecGuardUtil.intToIP(gateway);
			record.gatewayMac = SecGuardUtil.getMacFromArpTable(record.gatewayIp);

			record.dhcpServerAddr = SecGuardUtil.intToIP(wifiManager.getDhcpInfo().serverAddress);
			// When the DHCP server is the gateway, the gateway's MAC is reused, which avoids a
			// second ARP table scan.
			if (!record.dhcpServerAddr.equalsIgnoreCase(record.gatewayIp)) {
				record.dhcpServerMac = SecGuardUtil.getMacFromArpTable(record.dhcpServerAddr);
			} else {
				record.dhcpServerMac = record.gatewayMac;
			}

			record.netMask = SecGuardUtil.intToIP(wifiManager.getDhcpInfo().netmask);
			record.dns1 = SecGuardUtil.intToIP(wifiManager.getDhcpInfo().dns1);
			record.dns2 = SecGuardUtil.intToIP(wifiManager.getDhcpInfo().dns2);

			return record;
		}
	}

	/**
	 * Holder passed to CollectSecEvent.logTraceRoute. Addresses are dotted strings from intToIP,
	 * and MAC addresses come from the ARP table or from WifiInfo.
	 */
	public static class TraceRouteRecord {
		public String traceRoute = null;
		public long timeStamp = 0;
		public String host = null;

		public String clientMac = null;
		public String bssid = null;
		public String ssid = null;

		public String gatewayIp = null;
		public String gatewayMac = null;
		public String clientIp = null;

		public String dhcpServerAddr = null;
		public String dhcpServerMac = null;

		public String dns1 = null;
		public String dns2 = null;
		public String netMask = null;
		public String securityType = null;
	}

	/**
	 * One parsed address, together with the hop number of the line it came from.
	 */
	public static class Node {
		public int hopNum;
		public String ip;
	}

}
