/*
 * Holds one keyed record with a count and a duration kept as strings. The constructor stamps the
 * creation time and the fixed devtype "android", and toString renders all six fields.
 */
package com.qihoo.freewifi.plugin.statistics;

public class CollectFuncItem {

	public String key; // 类型, key
	public String devtype; // 设备类型, Android传递"android"
	public long time; // 发生时间
	public String cid; // 关联的WiFi
	public String c; // 次数(累计)
	public String s; // 耗时(累计)

	public CollectFuncItem(String key, String cid, String c, String s) {
		super();
		this.key = key;
		this.cid = cid;
		this.c = c;
		this.s = s;
		this.time = System.currentTimeMillis();
		this.devtype = "android";
	}
	
	@Override
	public String toString() {
		return String.format("{key:%s, devtype:%s, time:%d, cid:%s, c:%s, s:%s}",
				key, devtype, time, cid, c, s);
	}
}
