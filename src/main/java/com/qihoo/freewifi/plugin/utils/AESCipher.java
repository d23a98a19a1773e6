package com.qihoo.freewifi.plugin.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC with PKCS5 padding. The key is the SHA-256 of the key string's UTF-8 bytes; the
 * output is a random 16-byte IV followed by the cipher text. Both methods return null on failure.
 */
public class AESCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LEN = 16;

	public static byte[] encrypt(byte[] data, String key) {
		try {
			byte[] iv = new byte[IV_LEN];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
			byte[] out = Arrays.copyOf(iv, IV_LEN + enc.length);
			System.arraycopy(enc, 0, out, IV_LEN, enc.length);
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] decrypt(byte[] data, String key) {
		try {
			return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, IV_LEN))
					.doFinal(data, IV_LEN, data.length - IV_LEN);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
