package com.qihoo.freewifi.plugin.utils;

import android.system.ErrnoException;
import android.system.Os;

import com.qihoo.freewifi.download.utils.CRC32Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilNativeLoader {

	/**
	 * Sets the mode bits of path, and its owner when uid or gid is 0 or more (-1 keeps it).
	 * Returns 0, or -1 on error.
	 */
	public static int setPermissions(String path, int mode, int uid, int gid) {
		try {
			Os.chmod(path, mode);
			if (uid >= 0 || gid >= 0) {
				Os.chown(path, uid, gid);
			}
			return 0;
		} catch (ErrnoException e) {
			return -1;
		}
	}

	/** Copies in to out until the end of in; returns the byte count. Neither is closed. */
	public static long copyStream(InputStream in, OutputStream out) throws IOException {
		return CRC32Utils.copyLarge(in, out);
	}
}
