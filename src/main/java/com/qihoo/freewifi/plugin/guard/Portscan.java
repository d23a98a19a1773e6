package com.qihoo.freewifi.plugin.guard;

/**
 * Port scan detection: what it reports, as CollectSecEvent.logPortScan and logPortScanStat send
 * it.
 */
public class Portscan {

	/** One probe seen on a local port. */
	public static class PortScanResult {
		/** Socket type of the probed port (TCP or UDP). */
		public int socktype = 0;
		public int port = 0;
		public String payload = null;
		public String bssid = null;
		public String ssid = null;
	}

	/** Probe counts on one network. */
	public static class PortScanStatResult {
		public int tcps = 0;
		public int udps = 0;
		public String bssid = null;
		public String ssid = null;
		public String clientIp = null;
		public String clientMac = null;
		public String gatewayIp = null;
		public String gatewayMac = null;
		public String netMask = null;
		public String dns1 = null;
		public String dns2 = null;
		public String dhcpServerAddr = null;
		public String dhcpServerMac = null;
		public String securityType = null;
	}
}
