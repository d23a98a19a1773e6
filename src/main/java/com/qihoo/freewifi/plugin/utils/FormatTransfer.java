package com.qihoo.freewifi.plugin.utils;

public class FormatTransfer {

	/** Swaps the byte order, e.g. 0x00FFFFFF gives 0xFFFFFF00. */
	public static int reverseInt(int i) {
		return Integer.reverseBytes(i);
	}
}
