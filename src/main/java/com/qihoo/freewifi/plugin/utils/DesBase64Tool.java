package com.qihoo.freewifi.plugin.utils;

import android.content.Context;

import net.iharder.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Payload encryption of the plugin's request protocol: DES/CBC with PKCS5 padding, then Base64.
 * Each API method has its own key, the first 8 bytes of the MD5 of the method name's UTF-8 bytes.
 * The encrypted bytes are a random 8-byte IV followed by the cipher text.
 */
public class DesBase64Tool {

	private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";
	private static final int IV_LEN = 8;

	/** Base64 of the encrypted UTF-8 text; "" on failure. */
	public static String desEncrypt(Context context, String plain, String method) {
		try {
			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, method, iv).doFinal(
					plain.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
			System.arraycopy(enc, 0, out, IV_LEN, enc.length);
			return Base64.encodeBytes(out);
		} catch (Exception e) {
			return "";
		}
	}

	/** The text encrypted by desEncrypt with the same method. */
	public static String desDecrypt(Context context, String encrypted, String method)
			throws Exception {
		byte[] data = Base64.decode(encrypted);
		byte[] plain = cipher(Cipher.DECRYPT_MODE, method, Arrays.copyOf(data, IV_LEN))
				.doFinal(data, IV_LEN, data.length - IV_LEN);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, String method, byte[] iv) throws Exception {
		byte[] md5 = MessageDigest.getInstance("MD5").digest(method.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(md5, 8), "DES"), new IvParameterSpec(iv));
		return cipher;
	}
}
