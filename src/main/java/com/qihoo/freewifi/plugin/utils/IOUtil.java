package com.qihoo.freewifi.plugin.utils;

import java.io.Closeable;

public class IOUtil {

	/** Closes c, ignoring null and close errors. */
	public static void safeClose(Closeable c) {
		AndroidUtil.closeSilently(c);
	}
}
