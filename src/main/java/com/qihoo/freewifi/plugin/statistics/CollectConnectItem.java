/*
 * Records an access point, a tid and its creation time in milliseconds. isExpired reports true
 * once more than 60 seconds have passed since then; at exactly 60000 ms the entry is not yet
 * expired.
 */
package com.qihoo.freewifi.plugin.statistics;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

public class CollectConnectItem {
	
	private final long mExpiredTime = 60 * 1000; // 1 min 无效
	
	public AccessPoint ap;
	public String bssid;
	public long stime;
	public String tid;

	public boolean isExpired() {
		return System.currentTimeMillis() - stime > mExpiredTime;
	}

	public CollectConnectItem(AccessPoint ap, String tid) {
		super();
		this.ap = ap;
		this.tid = tid;
		// ap must be non-null, because its bssid is read here once.
		this.bssid = ap.bssid();
		this.stime = System.currentTimeMillis();
	}
	
	@Override
	public String toString() {
		return String.format("{tid:%s, bssid:%s, stime:%s, ap:%s}", tid,
				bssid, stime, ap.toString());
	}
}
