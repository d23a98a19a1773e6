/*
 * Turns network check records (ARP, traceroute, portal check, port scans and DNS ping) into
 * StatisticsEvents and passes them to Collect.add. Collect.add then keeps each event only if the
 * trace preference lists its src. Every log method builds JSON with short keys from the record and
 * tags it with a generateId tid. Storage always uses FreeHQWifiSDKBase.getContext() rather than
 * the context argument. Traceroute and portal check throttle themselves with timestamps kept in
 * separate SharedPreferences files.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.guard.ArpGuard;
import com.qihoo.freewifi.plugin.guard.PortalCheck;
import com.qihoo.freewifi.plugin.guard.Portscan;
import com.qihoo.freewifi.plugin.guard.UdpTrace;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import org.json.JSONObject;

/**
 * 收集统计安全事件
 *
 * */
public class CollectSecEvent {

	private static final String TAG = TagUtils.Core.getCollectSec();
	
	/**
	 * Four hours in milliseconds, 14,400,000. The product is computed in int and fits before
	 * widening to long.
	 */
	private static final long SILENT_PERIOD_TRACEROUTE = 4 * 60 * 60 * 1000;
	/**
	 * 24 hours in milliseconds, 86,400,000, which still fits in int before widening.
	 */
	private static final long SILENT_PERIOD_PORTAL_CHECK = 24 * 60 * 60 * 1000;
	
	private static final String PREF_NAME_TRACEROUTE = "sp_statistics_sec_tr";
	private static final String KEY_TRACEROUTE_TIMESTAMP = "key_traceroute_timestamp";
	
	private static final String PREF_NAME_PORTAL = "sp_statistics_sec_portal";
	private static final String KEY_PORTAL_CHECK_TIMESTAMP = "key_portal_check_timestamp";
	
	

	

	/**
	 * 统计arp record
	 * */
	public static void logArpSpoof(Context context, ArpGuard.ArpSpoofingRecord record) {
		
		// jobj is null when building failed, and it is passed to setParam unchanged.
		JSONObject jobj = genArpSnoofJson(record);

		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"11",
				"arp_attack", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jobj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, " arp snoof : " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}

	}
	
	/**
	 * 生成统计参数json串, 出错时返回null
	 * */
	private static JSONObject genArpSnoofJson(ArpGuard.ArpSpoofingRecord arpSpoofRecord) {
		// Any exception, including a null record, makes this return null rather than a partly
		// filled object.
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject();
			jobj.put("bs0", arpSpoofRecord.initialBSSID); 
			jobj.put("bs", arpSpoofRecord.BSSID);
			jobj.put("ss", arpSpoofRecord.SSID);
			jobj.put("um", arpSpoofRecord.clientMac);
			jobj.put("ngm", arpSpoofRecord.realGatewayMac);
			jobj.put("am", arpSpoofRecord.spooferMac);
			jobj.put("gip", arpSpoofRecord.gatewayIp);
			jobj.put("dha", arpSpoofRecord.dhcpServerAddr);
			jobj.put("dhm", arpSpoofRecord.dhcpServerMac);
			jobj.put("msk", arpSpoofRecord.netMask);
			jobj.put("t", arpSpoofRecord.spoofingTime);
			jobj.put("gst", arpSpoofRecord.guardStartTime);
			jobj.put("sec", arpSpoofRecord.securityType);
		} catch (Exception e) {
			jobj = null;
		}
		
		return jobj;
	}

	/**
	 * 统计路由表TraceRoute
	 */
	public static void logTraceRoute(Context context, UdpTrace.TraceRouteRecord trRecord) {
		
		//静默期内且无traceroute结果时,不提交数据
		long currentTimeStamp = System.currentTimeMillis();
		// context must be non-null, because the getter calls getSharedPreferences on it without a
		// check. trRecord must also be non-null for the next line.
		long lastTraceRouteTimeStamp = getLastTraceRouteTimeStamp(context);
		// Only an empty traceroute is throttled. Example: an empty result 3 hours after the last
		// submission is skipped, while one 5 hours after is recorded. A non-empty result is always
		// recorded.
		if (TextUtils.isEmpty(trRecord.traceRoute)) {
			
			if ((currentTimeStamp - lastTraceRouteTimeStamp) < SILENT_PERIOD_TRACEROUTE) {
				return;
			}
		}
		
		// The timestamp is saved before the event is built and added. The silent period therefore
		// restarts even when Collect.add later drops the event because "11" is not in the trace
		// list.
		setLastTraceRouteTimeStamp(context, currentTimeStamp);
		
		JSONObject jobj = genTraceRouteJson(trRecord);
		
		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"11",
				"router_table", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jobj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, "traceroute : " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}
		
		
	}
	
	/**
	 * 生成统计参数json串, 出错时返回null
	 */
	private static JSONObject genTraceRouteJson(UdpTrace.TraceRouteRecord trRecord) {
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject();
			jobj.put("ta", trRecord.traceRoute);
			jobj.put("t", trRecord.timeStamp);	
			jobj.put("do", trRecord.host);
			jobj.put("bs", trRecord.bssid);
			jobj.put("ss", trRecord.ssid);
			jobj.put("uip", trRecord.clientIp);
			jobj.put("um", trRecord.clientMac);
			jobj.put("gip", trRecord.gatewayIp);
			jobj.put("ngm", trRecord.gatewayMac);
			jobj.put("msk", trRecord.netMask);
			jobj.put("dn", trRecord.dns1);
			jobj.put("dnb", trRecord.dns2);
			jobj.put("dha", trRecord.dhcpServerAddr);
			jobj.put("dhm", trRecord.dhcpServerMac);
			jobj.put("sec", trRecord.securityType);
		} catch (Exception e) {
			jobj = null;
		}
		
		return jobj;
	}
	
	/**
	 * 统计劫持
	 */
	public static void logPortalCheck(Context context, PortalCheck.PortalCheckRecord pcRecord) {
		
		//PC检测24小时统计一次
		long currentTimeStamp = System.currentTimeMillis();
		// Throttled whatever the record contains: at most one submission per 24 hours. The stored
		// default of 0 lets the first call through.
		long lastTime = getLastPortalCheckTimeStamp(context);
		if ((currentTimeStamp - lastTime) < SILENT_PERIOD_PORTAL_CHECK) {
			return;
		}
		
		// As with traceroute, the timestamp is saved before Collect.add, so a dropped event still
		// starts a new 24-hour wait.
		setLastPortalCheckTimeStamp(context, currentTimeStamp);
	
		JSONObject jobj = genPortalCheckJson(pcRecord);
		
		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"13",
				"portal_check", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jobj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, " portal : " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}
		
	}
	
	/**
	 * 生成统计参数json串, 出错时返回null
	 */
	private static JSONObject genPortalCheckJson(PortalCheck.PortalCheckRecord pcRecord) {
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject();
			jobj.put("pu", pcRecord.portalUrl);
			jobj.put("pip", pcRecord.portalIp);
			jobj.put("re", pcRecord.respTxt);
			jobj.put("rc", pcRecord.respCode);
			jobj.put("bs", pcRecord.bssid);
			jobj.put("ss", pcRecord.ssid);
			jobj.put("uip", pcRecord.clientIp);
			jobj.put("um", pcRecord.clientMac);
			jobj.put("gip", pcRecord.gatewayIp);
			jobj.put("ngm", pcRecord.gatewayMac);
			jobj.put("msk", pcRecord.netMask);
			jobj.put("dn", pcRecord.dns1);
			jobj.put("dnb", pcRecord.dns2);
			jobj.put("dha", pcRecord.dhcpServerAddr);
			jobj.put("dhm", pcRecord.dhcpServerMac); 
		} catch (Exception e) {
			jobj = null;
		}
		
		return jobj;
	}

	/**
	 * 统计端口扫描
	 * */
	public static void logPortScan(Context context, Portscan.PortScanResult psResult) {
		
		// No throttling: every call creates and tries to store an event.
		JSONObject jobj = genPortScanJson(psResult);
		
		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"11",
				"port_scan", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jobj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, "port scan : " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}
		
	}
	
	/**
	 * 生成统计参数json串, 出错时返回null
	 * */
	private static JSONObject genPortScanJson(Portscan.PortScanResult psResult) {
		JSONObject jobj = null;
		
		try {
			//{"bs": 0, "ss": 0, "socktype": 0, "payload": 0, "port": 0}
			jobj = new JSONObject();
			jobj.put("socktype", psResult.socktype);
			jobj.put("port", psResult.port);
			jobj.put("payload", psResult.payload);
			jobj.put("bs", psResult.bssid);
			jobj.put("ss", psResult.ssid);
		} catch (Exception e) {
			jobj = null;
		}
		
		return jobj;
	}
	
	
	/**
	 * 统计端口扫描
	 * */
	public static void logPortScanStat(Context context, Portscan.PortScanStatResult psStatResult) {
		
		// Same flow as logPortScan, under the key "port_scan_stat".
		JSONObject jobj = genPortScanStatJson(psStatResult);
		
		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"11",
				"port_scan_stat", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jobj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, "port scan : " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}
		
	}
	
	/**
	 * 生成统计参数json串, 出错时返回null
	 * */
	private static JSONObject genPortScanStatJson(Portscan.PortScanStatResult psStatResult) {
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject();
			jobj.put("tcps", psStatResult.tcps);
			jobj.put("udps", psStatResult.udps);
			jobj.put("bs", psStatResult.bssid);
			jobj.put("ss", psStatResult.ssid);
			jobj.put("uip", psStatResult.clientIp);
			jobj.put("um", psStatResult.clientMac);
			jobj.put("gip", psStatResult.gatewayIp);
			jobj.put("ngm", psStatResult.gatewayMac);
			jobj.put("msk", psStatResult.netMask);		
			jobj.put("dn", psStatResult.dns1);
			jobj.put("dnb", psStatResult.dns2);
			jobj.put("dha", psStatResult.dhcpServerAddr);
			jobj.put("dhm", psStatResult.dhcpServerMac); 	
			jobj.put("sec", psStatResult.securityType);

		} catch (Exception e) {
			jobj = null;
		}
		
		return jobj;
	}
	
	/**
	 * 统计DNS Ping结果
	 * */
	public static void logDnsPing(JSONObject jObj) {
		
		// The caller's JSON is used as is, and the SDK context supplies both the tid and the
		// storage.
		String tid = Collect.generateId(FreeHQWifiSDKBase.getContext());
		StatisticsEvent se = new StatisticsEvent(
				"11",
				"dns_ping", System.currentTimeMillis(), tid);
		if (se != null) {
			se.setParam(jObj);
			
			if (Constants.DBG_ENABLE) {
				Logger.d(TAG, "dns ping: " + se.toString());
			}
			
			Collect.add(FreeHQWifiSDKBase.getContext(), se);
		}
		
	}
	
	/**
	 * 存储last traceroute的时间戳
	 */
	public static void setLastTraceRouteTimeStamp(Context context,
			long timestamp) {
		// A null context is ignored. commit writes synchronously, and its result is not checked.
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(
				PREF_NAME_TRACEROUTE, Context.MODE_APPEND);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putLong(KEY_TRACEROUTE_TIMESTAMP, timestamp);
		spEditor.commit();
	}
	
	/**
	 * 获取last traceroute的时间戳
	 */
	public static long getLastTraceRouteTimeStamp(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				PREF_NAME_TRACEROUTE, Context.MODE_APPEND);
		// Returns 0 when nothing was stored yet, which makes the elapsed time far larger than
		// either silent period.
		return sp.getLong(KEY_TRACEROUTE_TIMESTAMP, 0);
	}
	
	/**
	 * 存储last portal check的时间戳
	 */
	public static void setLastPortalCheckTimeStamp(Context context,
			long timestamp) {
		if (context == null) {
			return;
		}
		SharedPreferences sp = context.getSharedPreferences(
				PREF_NAME_PORTAL, Context.MODE_APPEND);
		SharedPreferences.Editor spEditor = sp.edit();
		spEditor.putLong(KEY_PORTAL_CHECK_TIMESTAMP, timestamp);
		spEditor.commit();
	}	
	
	/**
	 * 获取last portal check的时间戳
	 */
	public static long getLastPortalCheckTimeStamp(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				PREF_NAME_PORTAL, Context.MODE_APPEND);
		// Returns 0 when nothing was stored yet, so the first portal check is always recorded.
		return sp.getLong(KEY_PORTAL_CHECK_TIMESTAMP, 0);
	}
}
