/*
 * Keeps one SharedPreferences file, named by SETTING and opened with MODE_MULTI_PROCESS, behind
 * static typed getters and setters, and holds the key strings callers pass to them. No accessor
 * caches the preferences object: each reopens it by name, so each call goes through
 * getSharedPreferences, which under MODE_MULTI_PROCESS rechecks the file for changes written by
 * other processes. Each setter writes with commit(), so the value is on disk before the call
 * returns, and the calling thread waits for it. Doubles have no native slot and travel as strings
 * between setDouble and getDouble. The notification check is built on the boolean getter.
 */
package com.qihoo.freewifi.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

public class PreferenceUtils{
	/**
	 * This file name is shared by every process through MODE_MULTI_PROCESS. Renaming it, or any
	 * key string below, leaves the values already stored under the old name unread.
	 */
	public static final String SETTING = "360freewifi_push";
	/**
	 * Each key below is a raw string in the one shared file, so two constants holding the same
	 * string read and write the same entry. The getter used must match the type the setter stored,
	 * or SharedPreferences throws ClassCastException.
	 */
	public static final String PREE_KEY_PUSH_ID_LAST = "push_id_last";
	public static final String PREE_KEY_QLINK_SECRET_KEY = "qlink_skey";
	public static final String PREE_KEY_STAT_QLINK_SECRET_KEY = "stat_qlink_skey";
	public static final String PREE_KEY_CONF_QLINK_SECRET_KEY = "conf_qlink_skey";
	public static final String PREE_KEY_CONNECT_WIFI_BSSID = "connect_wifi_ssid";
	public static final String PREE_KEY_USER_CONNECT_WIFI_BSSID = "user_connect_wifi_bssd";
	public static final String PREF_KEY_HIDDEN_OPERATOR="hd_opera";
	public static final String PREF_KEY_ANDROID_ID = "dev_android_id";
	public static final String PREF_KEY_IMSI = "dev_imsi";
	public static final String PREF_KEY_IMEI = "dev_imei";
	public static final String PREF_KEY_SERIAL_NO = "dev_serial_no";
	public static final String PREF_KEY_PHONE_NUMBER = "dev_phone";

	public static final String PREF_KEY_WIFI_AUTO_CONNECT_IS_ENABLE="is_enable_auto_connect";

	public static final String PREF_KEY_SHOW_NOTIFICATION = "show_notice";
	/**
	 * Fallback for showNotification when PREF_KEY_SHOW_NOTIFICATION has never been written, so
	 * notifications count as on until something stores false.
	 */
	public static final boolean show_notification_default = true;
	/**
	 * 设置本地文件currentVersion
	 */
	public static final String d_is_update = "d_is_update";
	/**
	 * apk更新地址
	 */
	public static final String d_download_url = "d_download_url";
	/**
	 * 本地更新包路径
	 */
	public static final String d_download_path = "d_download_path";
	/**
	 * 本地更新包名字
	 */
	public static final String d_file_name = "d_file_name";
	/**
	 * 本地更新包md5
	 */
	public static final String d_md5 = "d_md5";
	/**
	 * wifi数据库的更新时间
	 */
	public static final String d_server_db_update_time = "d_server_db_update_time";
	
	/**
	 * 上次从服务器拉取配置的时间
	 */
	public static final String PREF_LAST_SYNC_NOTICE_CONFIG_TIME="last_sync_wifi_time";
	/**
	 * 通知开关
	 */
	public static final String n_is_switch = "n_is_switch";
	/**
	 * 间隔
	 */
	public static final String n_interval = "n_interval";
	/**
	 * 停留时间超过
	 */
	public static final String n_stay = "n_stay";
	/**
	 * 每天时间内
	 */
	public static final String n_day = "n_day";
	/**
	 * 每小时时间内
	 */
	public static final String n_hour = "n_hour";
	/**
	 * 远程开关
	 */
	public static final String n_check_desktop = "n_check_desktop";
	/**
	 * 通知最大次数
	 */
	public static final String n_max_times = "n_max_times";
	/**
	 * 商家路由器登录密码优先级设置，1表示优先推送，0表示不推送。默认为1。
	 */
	public static final String n_business_wifi_info_hash = "n_business_wifi_info_hash";
	/**
	 * 黑名单规则提醒
	 */
	public static final String n_black_notice = "n_black_notice";
	/**
	 * QQ提醒等待输入密码
	 */
	public static final String n_wait_confirm = "n_wait_confirm";
	/**
	 * 采集间隔
	 */
	public static final String n_interval_collect = "n_interval_collect";
	/**
	 * 商家配置下次拉取时间
	 */
	public static final String n_next_get = "n_next_get";
	/**
	 * 点赞成功后弹窗内容
	 */
	public static final String n_message = "n_message";
	/**
	 * 点赞成功后弹窗内容
	 */
	public static final String n_dot = "n_dot";
	/**
	 * 通知声音
	 */
	public static final String n_sound = "n_sound";
	/**
	 * 通知样式
	 */
	public static final String n_style = "n_style";
	/**
	 * 清除密码
	 */
	public static final String n_clear_password = "n_cpd";
	/**
	 * 采集最小信号
	 */
	public static final String n_min_signal = "n_min_signal";

	// trace feature
	public static final String SIGN_COLLECT_FEATURE="trace";
	
	public static final String PREF_LAST_LOCATION_TIME = "last_location_time";
	/**
	 * 上次更新数据库的时间
	 */
	public static final String PREF_LAST_UPDATE_DATE="last_update_date";
	/**
	 * 获取数据库错误次数
	 */
	public static final String PREF_LAST_UPDATE_DATE_ERROR_TIMES="last_update_date_error_times";
	
	/**
	 * 是否hq弹窗
	 */
	public static final String PREF_NEED_POPUP_HQ_WIFI = "need_popup_hq_wifi";
	/**
	 * 弹窗时间
	 */
	public static final String PREF_POP_TIME = "pref_pop_time";
	/**
	 * 上一次连接apmac的时间
	 */
	public static final String PREF_LAST_LIST = "pref_last_list";
	/**
	 * 上一次存在网络的时间
	 */
	public static final String PREF_LAST_COLLECT_AP_TIME = "last_collect_ap_time";
	/**
	 * 当前app连接的wifi
	 */
	public static final String PREF_KEY_CURRENT_CONNECTED_AP_BY_APP = "pref_key_current_connected_ap_by_app";
	/**
	 * 当前使用的图标URL
	 */
	public static final String PREF_KEY_CURRENT_USED_ICON_URL = "pref_key_current_used_icon_url";

	/**
	 * 发送上次升级文件的md5给插件
	 */
	public static final String PREF_LAST_APK_MD5 = "apkmd5";

	/**
	 * 发送上次升级文件的路径给插件
	 */
	public static final String PREF_LAST_APK_PATH = "apkpath";

	/**
	 * 上次显示notification时间
	 */
	public static final String PREF_KEY_LAST_NOTIFICATION_TIME = "pref_key_last_notification_time";

	/**
	 * 是否开启traceroute
	 */
	public static final String PREF_KEY_TRACEROUTE_ENABLED = "pref_key_traceroute_enabled";
	/**
	 * 是否开启路由器检测
	 */
	public static final String PREF_KEY_ROUTER_DETECT_ENABLED = "pref_key_router_detect_enabled";
	/**
	 * 是否开启portal安全检查
	 */
	public static final String PREF_KEY_PORTAL_CHECK_ENABLED = "pref_key_portal_check_enabled";
	
	/**
	 * 是否开启dns劫持监测
	 */
	public static final String PREF_KEY_DNS_PING_ENABLED = "pref_key_dns_ping_enabled";
	
	/**
	 * 是否开启端口扫描
	 */
	public static final String PREF_KEY_PORT_SCAN_ENABLED = "pref_key_port_scan_enabled";
	
	/**
	 * 是否开启arpguard检测
	 */
	public static final String PREF_KEY_ARP_GUARD_DETECTED = "pref_key_arp_guard_detected";
	
	public static final String PREF_KEY_TRACEROUTE_HOST = "pref_key_traceroute_host";
	/**
	 * DNS劫持检测的Host
	 */
	public static final String PREF_KEY_DNS_PING_HOSTS = "pref_key_dns_ping_hosts";
	
	/**
	 * The value is a boxed Long, so passing null throws NullPointerException when it is unboxed
	 * for putLong. The boolean from commit is dropped, so a failed write is not reported.
	 */
	public static void setLong(Context context, String key, Long value) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		settings.edit().putLong(key, value).commit();
	}
	public static long getLong(Context context, String key) {
		// An absent key and a stored 0 both read as 0; use the three-argument overload with a
		// distinct default when the two must be told apart.
		return getLong(context, key, 0l);
	}

	public static long getLong(Context context, String key, long defValue) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		// An entry stored by setInt is not widened: reading it here throws ClassCastException, as
		// does any other type mismatch.
		return settings.getLong(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		// Passing null to putString removes the key, so a later getString returns its default.
		settings.edit().putString(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		return settings.getString(key, defValue);
	}

	public static String getString(Context context, String key) {
		// An absent key reads as the empty string rather than null, so the result can be used
		// without a null check but cannot be told apart from a stored empty string.
		return getString(context, key, "");
	}

	public static void setInt(Context context, String key, int value){
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		settings.edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		return settings.getBoolean(key, defaultValue);
	}
	
	public static void setBoolean(Context context, String key,boolean value) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		settings.edit().putBoolean(key, value).commit();
	}
	
	// doubles are stored as strings
	public static double getDouble(Context context, String key, double defaultValue) {
		// The default is formatted and parsed back, so an absent key returns it: for example 1.5
		// becomes "1.5" and then 1.5. A stored string that is not a number throws
		// NumberFormatException from Double.valueOf, and an entry of another type throws
		// ClassCastException; nothing here catches either one.
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		return Double.valueOf(settings.getString(key, String.valueOf(defaultValue)));
	}
	
	public static void setDouble(Context context, String key,double value) {
		// Any Throwable during the write is swallowed, so a failed save keeps the previous value
		// and the caller is not told.
		try {
			SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
			// String.valueOf writes the form Double.valueOf parses in getDouble, including "NaN"
			// and "Infinity".
			settings.edit().putString(key, String.valueOf(value)).commit();
		} catch (Throwable e) {
		}
	}

	public static int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public static int getInt(Context context, String key, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		return settings.getInt(key, defaultValue);
	}

	public static int getIntDefaultOne(Context context, String key){
		SharedPreferences settings = context.getSharedPreferences(SETTING,Context.MODE_MULTI_PROCESS);
		// Same as getInt(context, key, 1): an absent key reads as 1, not 0.
		return settings.getInt(key, 1);
	}
	
	public static int isHidden(Context context) {
		// Reads through getInt, so an absent key reads as 0.
		return getInt(context, PREF_KEY_HIDDEN_OPERATOR); 
	}
	
	public static boolean showNotification(Context context){
		return checkNotication(context,PREF_KEY_SHOW_NOTIFICATION,show_notification_default);
	}

	private static boolean checkNotication(Context context,String key,boolean defaultValue) {
		// The left operand compares two identical literals, so !equals is false and &&
		// short-circuits without calling checkMainVersion. The ternary therefore takes the
		// getBoolean branch, and the result is the stored flag or defaultValue.
		return !"com.qihoo.freewifi".equals("com.qihoo.freewifi") && checkMainVersion(context) ? false : getBoolean(context,key, defaultValue);
	}
	
	private static boolean checkMainVersion(Context context) {
		// The literal comparison is true, so || returns true without reaching
		// checkMainVersionService.
		return "com.qihoo.freewifi".equals("com.qihoo.freewifi") || checkMainVersionService(context);
	}

	// true if the main app's service process is running
	private static boolean checkMainVersionService(Context context) {
		// Process names are matched exactly. If getRunningAppProcesses returns null, iterator()
		// throws; that exception, like any other, is caught, the scan stops and false is returned.
		try {
		    ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		    for (Iterator<ActivityManager.RunningAppProcessInfo> i = am.getRunningAppProcesses().iterator(); i.hasNext();) {
		    	if ("com.qihoo.freewifi.service".equals(i.next().processName)) {
					return true;
				}
		    }
		} catch (Exception e) {

		}
       return false;
	}

}
