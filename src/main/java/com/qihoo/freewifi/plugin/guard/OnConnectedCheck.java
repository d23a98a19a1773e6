package com.qihoo.freewifi.plugin.guard;

import android.content.Context;

import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

/**
 * Security probes run after a network connects. Each runs on its own thread, and only while the
 * flag that the config sync stored for it is on.
 */
public class OnConnectedCheck {

	public void onConnected(Context context) {
		String host = PreferenceUtils.getString(context,
				PreferenceUtils.PREF_KEY_TRACEROUTE_HOST, UdpTrace.sHost);
		if (PreferenceUtils.getBoolean(context, PreferenceUtils.PREF_KEY_PORTAL_CHECK_ENABLED, false)) {
			PortalCheck.execAsync(context, host);
		}
		if (PreferenceUtils.getBoolean(context, PreferenceUtils.PREF_KEY_TRACEROUTE_ENABLED, false)) {
			UdpTrace.execUdpTraceAsync(context, host);
		}
		if (PreferenceUtils.getBoolean(context, PreferenceUtils.PREF_KEY_ROUTER_DETECT_ENABLED, false)) {
			RouterDetector.getInstance().checkAsync(context);
		}
	}
}
