package com.qihoo.freewifi.plugin.utils;

import android.content.Context;

public class VersionUtils {

	/** This app's versionCode, -1 when it cannot be read. */
	public static int getVersionCode(Context context) {
		return AndroidUtil.getVersionCode(context);
	}
}
