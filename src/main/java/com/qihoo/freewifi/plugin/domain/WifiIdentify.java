/*
 * Classifies access points as one of three operator networks by exact SSID match. When an
 * AccessPoint or WifiConfiguration is given, the network must also have no security. Identify is a
 * parcelable name tag compared by name, with four shared instances. Hidentify is a plain holder.
 */
package com.qihoo.freewifi.plugin.domain;

import android.net.wifi.WifiConfiguration;
import android.os.Parcel;
import android.os.Parcelable;

public class WifiIdentify {

	/**
	 * Shared instances that are compared through Identify.equals. DEFAULT has an empty name and
	 * marks a non-operator network.
	 */
	public static Identify DEFAULT = new Identify("");
	public static Identify CHINA_NET = new Identify("中国电信");
	public static Identify CHINA_MOBILE = new Identify("中国移动");
	public static Identify CHINA_UNICOM = new Identify("中国联通");

	/**
	 * Exact, case-sensitive SSID match with no quote stripping and no security check. ssid must
	 * not be null.
	 */
	public static Identify parseSSID(String ssid) {
		if (ssid.equals("CMCC-WEB")) {
			return CHINA_MOBILE;
		} else if (ssid.equals("ChinaNet")) {
			return CHINA_NET;
		} else if (ssid.equals("ChinaUnicom")) {
			return CHINA_UNICOM;
		} else {
			return DEFAULT;
		}
	}

	/**
	 * Matches the same SSIDs, but a network whose security value is not 0 returns DEFAULT.
	 */
	public static Identify parseSSID(AccessPoint ap) {
		String ssid = ap.ssid();
		if (ssid.equals("CMCC-WEB") && (ap.security() == 0)) {
			return CHINA_MOBILE;
		} else if (ssid.equals("ChinaNet") && (ap.security() == 0)) {
			return CHINA_NET;
		} else if (ssid.equals("ChinaUnicom") && (ap.security() == 0)) {
			return CHINA_UNICOM;
		} else {
			return DEFAULT;
		}
	}

	/**
	 * Relies on the identify stored in the AccessPoint rather than parsing its SSID again.
	 */
	public static boolean isOperator(AccessPoint ap) {
		if (ap == null) {
			return false;
		}
		return isOperator(ap.getIdentify());
	}

	public static boolean isOperator(Identify iden) {
		return CHINA_NET.equals(iden) || CHINA_MOBILE.equals(iden) || CHINA_UNICOM.equals(iden);
	}

	/**
	 * Strips double quotes first, since WifiConfiguration keeps SSIDs quoted. A null config counts
	 * as unsecured, so a matching SSID returns false only when its stored configuration has
	 * security.
	 */
	public static boolean isOperator(String ssid, WifiConfiguration wifiConfig) {
		ssid = AccessPoint.removeDoubleQuotes(ssid);
		boolean isOperatorNoPwd = false;
		if ("ChinaNet".equals(ssid) || "ChinaUnicom".equals(ssid) || "CMCC-WEB".equals(ssid)) {
			if (wifiConfig == null) {
				isOperatorNoPwd = true;
			} else if (AccessPoint.getSecurity(wifiConfig) == 0) {
				isOperatorNoPwd = true;
			}
		}
		return isOperatorNoPwd;
	}

	public static class Hidentify {
		public String name;
		public String ssid;
		public String mac;
		public boolean discount;

		public Hidentify(String n, String s, String m, boolean d) {
			name = n;
			ssid = s;
			mac = m;
			discount = d;
		}
	}

	public static class Identify implements Parcelable {
		public String name;

		public Identify(String n) {
			name = n;
		}

		public Identify(Parcel p) {
			name = p.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
		}

		public static Parcelable.Creator<Identify> CREATOR = new Parcelable.Creator<Identify>() {
			@Override
			public Identify createFromParcel(Parcel source) {
				return new Identify(source);
			}

			@Override
			public Identify[] newArray(int size) {
				return new Identify[size];
			}
		};

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof Identify)) {
				return false;
			}
			if (this == o) {
				return true;
			}
			Identify iden = (Identify) o;
			// Equality rests on name alone, so a copy() or a parcelled instance still matches the
			// shared constants in isOperator.
			return name.equals(iden.name);
		}

		@Override
		public int hashCode() {
			// Hashes the same name that equals compares, keeping the two consistent.
			return name.hashCode();
		}

		public Identify copy() {
			return new Identify(name);
		}
	}
}
