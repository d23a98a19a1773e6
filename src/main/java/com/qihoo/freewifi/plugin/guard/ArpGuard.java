package com.qihoo.freewifi.plugin.guard;

/**
 * ARP spoofing guard: what it reports when the gateway's MAC changes.
 */
public class ArpGuard {

	/** One spoofing event, as CollectSecEvent.logArpSpoof sends it. */
	public static class ArpSpoofingRecord {
		/** BSSID when the guard started, and BSSID/SSID when spoofing was seen. */
		public String initialBSSID = null;
		public String BSSID = null;
		public String SSID = null;
		public String clientMac = null;
		public String realGatewayMac = null;
		public String spooferMac = null;
		public String gatewayIp = null;
		public String dhcpServerAddr = null;
		public String dhcpServerMac = null;
		public String netMask = null;
		/** Times in ms. */
		public long spoofingTime = 0;
		public long guardStartTime = 0;
		public String securityType = null;
	}
}
