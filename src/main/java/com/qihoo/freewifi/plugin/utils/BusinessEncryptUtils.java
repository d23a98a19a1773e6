/*
 * Encrypts and decrypts a file, run from the command line through main or called directly. encrypt
 * writes the source's MD5 string, then the source from byte 512 onward, then the AES-encrypted
 * Base64 form of its first 512 bytes, then that block's length as ten zero-padded digits. decrypt
 * reads the length back from the end, decrypts the block, writes it followed by the remaining
 * plain bytes, and reports whether the result's MD5 equals the stored one.
 */
package com.qihoo.freewifi.plugin.utils;

import net.iharder.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 非金融业务的jar加密main类
 *
 */
public class BusinessEncryptUtils {
	private final static String MAIN_TYPE_ENCRYPT = "encrypt";
	private final static String MAIN_TYPE_DECRYPT = "decrypt";
	private final static String MAIN_TYPE_CHECK = "check";
	/**
	 * getDecBytes rejects a decoded head of any other length.
	 */
	private static int mEncOffset = 512;
	/**
	 * genEncLenBytes on write and getEncAreaLen on read must agree on this width.
	 */
	private static int mEncLenAreaSize = 10;

	public static void main(String[] args) {
		if (args.length != 3) {
			log("params error:args is 3");
			return;
		}
		
		final String oper = args[0];
		final String srcFile = args[1];
		final String dstFile = args[2];
		if (MAIN_TYPE_ENCRYPT.equals(oper)) {
			encrypt(srcFile, dstFile);
		} else if (MAIN_TYPE_DECRYPT.equals(oper)) {
			decrypt(srcFile, dstFile);
		} else if (MAIN_TYPE_CHECK.equals(oper)) {
			encryptCheck(srcFile, dstFile);
		} else {
			log("params error, eg. java BusinessEncryptUtils encrypt bmsh.jar bmsh.enc.jar");
		}
	}

	public static boolean decrypt(String srcFileStr, String dstFileStr) {
		boolean result = false;
		log(" decrypt try to decrypt !" + srcFileStr + "//" + dstFileStr);
		if (isEmpty(srcFileStr) || isEmpty(dstFileStr)) {
			return false;
		}
		File srcFile = new File(srcFileStr);
		File dstFile = new File(dstFileStr);
		if (!init(srcFile, dstFile)) {
			return false;
		}
		log(" decrypt try to decrypt init");

		// encrypt writes the MD5 string before anything else, so it sits in the first 32 bytes.
		String md5 = new String(readBytes(srcFile, 0, 32));
		int encLen = getEncAreaLen(srcFile);
		// For example, a 2000-byte file with encLen 700 gives normalLen 1290, so the block spans
		// bytes 1290 to 1989 and the trailer bytes 1990 to 1999.
		int normalLen = (int) srcFile.length() - mEncLenAreaSize - encLen;

		byte[] encBytes = getDecBytes(srcFile, normalLen, encLen);
		// Writes append, so the decrypted head must go first; then bytes 32 to normalLen-1 (1258
		// bytes in the example) restore the rest.
		writeBytesToFile(encBytes, dstFile);
		byte[] bytes = readBytes(srcFile, 32, normalLen - 32);
		writeBytesToFile(bytes, dstFile);

		try {
			log(" decrypt try to compare md5 ");
			String md5New = MD5Utils.getMD5(dstFile);
			log(" decrypt try to compare md5 new " + md5New + "/" + md5);
			// If decoding failed, the head is missing from the output, so the digests differ and
			// the result is false.
			result = md5.equals(md5New);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void encrypt(String srcFileStr, String dstFileStr) {
		if (isEmpty(srcFileStr) || isEmpty(dstFileStr)) {
			return;
		}
		File srcFile = new File(srcFileStr);
		File dstFile = new File(dstFileStr);
		if (!init(srcFile, dstFile)) {
			return;
		}
		try {
			String md5 = MD5Utils.getMD5(srcFile);
			log("encrypt md5:" + md5);
			writeStrToFile(md5, dstFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A length of -1 makes readBytes take everything from byte 512 to the end.
		byte[] normalBytes = readBytes(srcFile, mEncOffset, -1);
		writeBytesToFile(normalBytes, dstFile);
		byte[] encBytes = getEncBytes(srcFile, 0, mEncOffset);
		if (encBytes != null) {
			writeBytesToFile(encBytes, dstFile);
			writeBytesToFile(genEncLenBytes(encBytes.length, mEncLenAreaSize),
					dstFile);
		}
	}

	private static void encryptCheck(String srcFileStr, String dstFileStr) {
		if (decrypt(srcFileStr, dstFileStr)) {
			log("encrypt verify ok");
		} else {
			log("encrypt verify error");
		}
	}

	/**
	 * For example, 700 with size 10 becomes 0000000700.
	 */
	private static byte[] genEncLenBytes(int len, int lenAreaSize) {
		String num = String.valueOf(len);
		StringBuilder sb = new StringBuilder();
		int zeroSize = lenAreaSize - num.length();
		for (int i = 0; i < zeroSize; i++) {
			sb.append('0');
		}
		sb.append(num);
		return sb.toString().getBytes();
	}

	private static int getEncAreaLen(File file) {
		int result = 0;
		byte[] lenAreaBytes = readBytes(file, (int) file.length()
				- mEncLenAreaSize, mEncLenAreaSize);
		String s = new String(lenAreaBytes);
		StringBuilder sb = new StringBuilder();
		int sLen = s.length();
		// For example, 0000000700 yields 700. An all-zero trailer leaves nothing to parse, and the
		// parse failure gives 0.
		for (int i = 0; i < sLen; i++) {
			// skip only the leading zero padding
			if (s.charAt(i) != '0' || sb.length() > 0) {
				sb.append(s.charAt(i));
			}
		}
		String integerStr = sb.toString();
		try {
			result = Integer.valueOf(integerStr);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * Deletes any existing destination and creates it empty, so the appends that follow start from
	 * zero bytes. Returns false if the source is missing or creation fails.
	 */
	private static boolean init(File srcFile, File dstFile) {
		if (dstFile == null || srcFile == null || !srcFile.exists()) {
			return false;
		}
		if (dstFile.exists()) {
			dstFile.delete();
		}
		if (dstFile.getParentFile() != null && !dstFile.getParentFile().exists()) {
			dstFile.getParentFile().mkdirs();
		}
		try {
			dstFile.createNewFile();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private static String getSalt() {
		return MethodUtils.getBusinessSalt1() + Util.getBusinessSalt2();
	}

	private static byte[] getEncBytes(File srcFile, int offset, int len) {
		byte[] buf = readBytes(srcFile, 0, mEncOffset);
		byte[] encBytes = null;
		// Base64 encoding comes before AES with the combined salt, and getDecBytes undoes these in
		// reverse order. Returns null on an IOException.
		try {
			encBytes = Base64.encodeBytesToBytes(buf, 0, buf.length, 0);
			encBytes = AESCipher.encrypt(encBytes, getSalt());
		} catch (IOException e) {
			e.printStackTrace();
			encBytes = null;
		}
		return encBytes;
	}

	private static byte[] readBytes(File srcFile, int offset, int len) {
		try {
			RandomAccessFile raf = new RandomAccessFile(srcFile, "r");
			raf.seek(offset);
			// A len of zero or less means read from offset to the end of the file.
			int size = len <= 0 ? (int) (raf.length() - offset) : len;
			byte[] result = new byte[size];
			raf.read(result);
			raf.close();
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static byte[] getDecBytes(File srcFile, int offset, int len) {
		byte[] encBuff = readBytes(srcFile, offset, len);
		encBuff = AESCipher.decrypt(encBuff, getSalt());

		try {
			byte[] buff = Base64.decode(encBuff, 0, encBuff.length, 0);
			// Returns null otherwise, which writeBytesToFile then skips.
			if (mEncOffset == buff.length) {
				return buff;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void writeStrToFile(String str, File dstFile) {
		if (isEmpty(str)) {
			return;
		}
		writeBytesToFile(str.getBytes(), dstFile);
	}

	private static void writeBytesToFile(byte[] buff, File dstFile) {
		if (buff == null || dstFile == null || !dstFile.exists()) {
			return;
		}
		try {
			RandomAccessFile raf = new RandomAccessFile(dstFile, "rw");
			// Seeking to the current end makes each call append rather than overwrite.
			raf.seek(dstFile.length());
			raf.write(buff);
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}

	private static void log(String content) {
	}
}
