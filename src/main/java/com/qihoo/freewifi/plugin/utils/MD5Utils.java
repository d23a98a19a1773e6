package com.qihoo.freewifi.plugin.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex characters, the form the server's md5 fields are compared with.
 */
public class MD5Utils {

	/** MD5 of the string's UTF-8 bytes. */
	public static String getMD5(String s) {
		return DualUtil.getMD5(s.getBytes(StandardCharsets.UTF_8));
	}

	/** MD5 of the file's bytes, read in blocks. */
	public static String getMD5(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				md.update(buffer, 0, n);
			}
		} finally {
			IOUtil.safeClose(in);
		}
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
