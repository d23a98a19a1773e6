/*
 * Chooses one IDhcpConfig implementation by Android API level when the class is initialised: below
 * 11 SDK9, below 21 SDK11, below 23 SDK21, otherwise Dummy.
 */
package com.qihoo.freewifi.plugin.guard.dns;

import android.os.Build;

public class DhcpConfigFactory {
	
	public static IDhcpConfig sInstance = null;
	
	static {
		sInstance = create();
	}
	
	public static IDhcpConfig create() {	
		if (Build.VERSION.SDK_INT < 11) {
			return new DhcpConfigSDK9();
		} else if (Build.VERSION.SDK_INT < 21) {
			return new DhcpConfigSDK11();
		} else if (Build.VERSION.SDK_INT < 23) {
			return new DhcpConfigSDK21();
		} else {
			return new DhcpConfigDummy();
		}
	}
	
	public static IDhcpConfig getInstance() {
		return sInstance;
	}
}
