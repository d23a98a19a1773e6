/*
 * Carries one network check's outcome between components and across Parcel boundaries. It holds a
 * connectivity status made of STATUS_* codes, a security-run state and a security bitmask of
 * WIFI_TEST_ON_PROGRESS_* flags, with helpers that each test bits of that mask.
 */
package com.qihoo.freewifi.plugin.nb;

import android.os.Parcel;
import android.os.Parcelable;

public class NBNetCheckResult implements Parcelable {
	public static final int INIT = -1;
	public static final int STATUS_PASS = 0;
	public static final int STATUS_FAIL = 1;
	public static final int STATUS_FAIL_NEED_LOGIN = 2;
	public static final int STATUS_CANCELED = -10;
	public static final int STATUS_UNKNOWN_ERR = 3;

	public static final int WIFI_TEST_ON_PROGRESS_DNS_BLACK = 0x00000001;
	public static final int WIFI_TEST_ON_PROGRESS_ARP = 0x00000002;
	public static final int WIFI_TEST_ON_PROGRESS_FAKE = 0x00000004;
	public static final int WIFI_TEST_ON_PROGRESS_FISH = 0x00000008;
	public static final int WIFI_TEST_ON_PROGRESS_ENCRYPTION = 0x00000010;
	public static final int WIFI_TEST_ON_PROGRESS_DNS_HIJACK = 0x00000020;
	
	public static NBNetCheckResult DEFAULT = new NBNetCheckResult();

	public int resConnectivity = -1;//测试结果状态见public int STATUS_

	/**
	 * A set bit marks a detected problem; 0 means no problem was found.
	 */
	public int resSecurityDetail = INIT;//测试结果状态见public int WIFI_TEST_ON_PROGRESS
	public int resRunSecutiry = INIT;

	public NBNetCheckResult() {

	}

	public NBNetCheckResult(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * True only once both connectivity and the security run have left INIT.
	 */
	public boolean isCheckRunned() {
		return (resConnectivity != INIT 
							&& resRunSecutiry != INIT);
	}

	public boolean isSafe() {
		return (resSecurityDetail == 0);
	}

	/**
	 * Detail is reset to 0, not INIT, so isSafe() returns true after a reset. A new instance has
	 * detail -1, with every bit set, so it reports unsafe and fails every bit test.
	 */
	public void resetState() {
		resConnectivity = INIT;
		resSecurityDetail = 0;
		resRunSecutiry = INIT;
	}

	public int describeContents() {
		return 0;
	}

	public NBNetCheckResult copy() {
		NBNetCheckResult result = new NBNetCheckResult();
		result.resConnectivity = resConnectivity;
		result.resRunSecutiry = resRunSecutiry;
		result.resSecurityDetail = resSecurityDetail;
		return result;
	}

	public boolean isDnsOk() {
		// Example: a mask of 0x21 has the DNS-black bit set, so this returns false.
		return !isDnsBlack() && !isDnsHijackRisk();
	}

	public boolean isDnsBlack() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_DNS_BLACK) == WIFI_TEST_ON_PROGRESS_DNS_BLACK;
	}
	
	public boolean isDnsHijackRisk() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_DNS_HIJACK) == WIFI_TEST_ON_PROGRESS_DNS_HIJACK;
	}
	
	/**
	 * Exact match: 0x20 gives true, but 0x21 (hijack plus DNS black) gives false.
	 */
	public boolean isOnlyHasDnsHijackRisk() {
		return (resSecurityDetail == WIFI_TEST_ON_PROGRESS_DNS_HIJACK);
	}

	public boolean isArpOk() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_ARP) == 0;
	}

	public boolean isFakeOk() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_FAKE) == 0;
	}

	public boolean isFishOk() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_FISH) == 0;
	}

	public boolean isEncryptionOk() {
		return (resSecurityDetail & WIFI_TEST_ON_PROGRESS_ENCRYPTION) == 0;
	}

	/**
	 * The field order here must match readFromParcel: connectivity, security run, then detail.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resConnectivity);
		dest.writeInt(resRunSecutiry);
		dest.writeInt(resSecurityDetail);
	}

	public void readFromParcel(Parcel source) {
		resConnectivity = source.readInt();
		resRunSecutiry = source.readInt();
		resSecurityDetail = source.readInt();
	}

	public static Parcelable.Creator<NBNetCheckResult> CREATOR = new Parcelable.Creator<NBNetCheckResult>() {
		public NBNetCheckResult createFromParcel(Parcel source) {
			return new NBNetCheckResult(source);
		}

		public NBNetCheckResult[] newArray(int size) {
			return new NBNetCheckResult[size];
		}
	};

	/**
	 * Handles single flags only. DNS_HIJACK, or a mask that combines several flags, returns
	 * "null".
	 */
	public static String getProgressString(int progress) {
		switch (progress) {
			case WIFI_TEST_ON_PROGRESS_DNS_BLACK:
				return "DNS";
			case WIFI_TEST_ON_PROGRESS_ARP:
				return "ARP";
			case WIFI_TEST_ON_PROGRESS_FAKE:
				return "FAKE";
			case WIFI_TEST_ON_PROGRESS_ENCRYPTION:
				return "ENCRYPTION";
			case WIFI_TEST_ON_PROGRESS_FISH:
				return "FISH";
			default:
				return "null";
		}
	}
}
