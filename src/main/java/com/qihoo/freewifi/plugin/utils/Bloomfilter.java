/*
 * Tests whether a string may belong to a Bloom filter whose bits are stored in a file.
 * parseFileName must succeed first, since it loads the bit-set size and the hash count from the
 * file name. checkBit then hashes the string that many times, maps each hash into the bit set and
 * reads that bit from the file, answering true only when every bit is set.
 */
package com.qihoo.freewifi.plugin.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Bloomfilter{
	private int hashFunctionNumber;
	private int bitSetSize;
	public void init(int bitSetSize, int numberToMatch, int hashFunctionNumber) {
		this.hashFunctionNumber = hashFunctionNumber;
		this.bitSetSize = bitSetSize;
	}

	public static int[] createHashes(byte[] data, int hashes) {
		int[] result = new int[hashes];
		for (int i = 0; i < hashes; i++) {
			result[i] = HashFunctions.hash(data, i);
		}
		return result;
	}
	
	
	public boolean parseFileName(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			String[] fileNameArray = fileName.split("_");
			int length = fileNameArray.length;
			// Needs more than three underscore-separated parts and uses the last three, e.g.
			// bf_1000_50_3 gives bit-set size 1000 and 3 hash functions.
			if (length > 3) {
				try {
					int bitSetSize = Integer.parseInt(fileNameArray[length - 3]);
					int numberToMatch = Integer.parseInt(fileNameArray[length - 2]);
					int hashFunctionNumber = Integer.parseInt(fileNameArray[length - 1]);
					this.init(bitSetSize, numberToMatch, hashFunctionNumber);
					return true;
				} catch (Throwable e) {
					return false;
				}
			}
		}
		return false;
	}
	
	public boolean checkBit(String str, String path) throws Exception {
		int[] hashIntArray = createHashes(str.getBytes(), hashFunctionNumber);
		for (int hashInt : hashIntArray) {
			// Stops at the first clear bit, and each readOneBit call opens the file again.
			int loc = Math.abs(hashInt % bitSetSize);
			boolean isGo = readOneBit(path, loc);
			if (!isGo) {
				return false;
			}
		}
		return true;
	}
	
	
	public static boolean readOneBit(String fileName, long position) {
		long bytePosition = position / 8;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(fileName, "r");
			raf.seek(bytePosition);
			int bitPosition = (int) position % 8;
			byte value = raf.readByte();
			// Bits are numbered from the most significant end of each byte: position 10 reads byte
			// 1 and shifts it right by 5.
			boolean result = ((value >> (7 - bitPosition)) & 1) == 1;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
