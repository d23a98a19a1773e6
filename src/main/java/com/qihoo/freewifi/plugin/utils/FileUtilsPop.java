package com.qihoo.freewifi.plugin.utils;

public class FileUtilsPop {

	/**
	 * The local name for a file name sent by the server: its last path segment, so it cannot point
	 * outside the download directory. "a/b_8_2_3" gives "b_8_2_3"; "" and ".." give "".
	 */
	public static String getFileName(String name) {
		if (name == null) {
			return null;
		}
		String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		return ".".equals(last) || "..".equals(last) ? "" : last;
	}
}
