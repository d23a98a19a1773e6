/*
 * Shared contract for reading the IP assignment mode and for setting or resetting DNS servers,
 * each returning success.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.content.Context;

public interface IDhcpConfig {
	boolean isIpAssignmentStatic(Context context);
	boolean setDns(Context context, String dns1, String dns2);
	boolean resetDns(Context context, String ssid);
}
