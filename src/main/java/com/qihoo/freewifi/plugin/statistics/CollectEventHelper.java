/*
 * Wraps a key and JSON parameters into a StatisticsEvent stamped with the current time and a
 * Collect.generateId tid, then hands it to Collect.add. The overloads differ only in the src they
 * fix: onTestEvent and its scan variants use "12", and the two- and three-argument onEvent use
 * "10".
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;

import org.json.JSONObject;

public class CollectEventHelper {
	public final static String TAG = "CollectEventHelper" ;
	
	public static void onTestEvent(Context context, String key) {
		onTestEvent(context, key, new JSONObject());
	}

	public static void onScanEvent(Context context, JSONObject object) {
		onTestEvent(context, "scan", object);
	}

	public static void onWaitScanEvent(Context context, JSONObject object) {
		onTestEvent(context, "wait_scan", object);
	}
	
	public static void onTestEvent(Context context, String key, JSONObject json) {
		onEvent(context, "12", key, json);
	}
	
	public static void onEvent(Context context, String key, JSONObject json) {
		onEvent(context, "10", key, json);
	}
	
	/**
	 * Sends an empty JSONObject when the caller has no parameters.
	 */
	public static void onEvent(Context ctx, String key) {
		onEvent(ctx, key, new JSONObject());
	}
	
	
	public static void onEvent(Context context, String src, String key,
			JSONObject json) {
		Logger.d(TAG, "dd src = " + src + " key = " + key);
		if (json != null) {
			Logger.d(TAG, "dd json : " + json);
		}
		// An empty src stores nothing, though the debug lines above have already been logged.
		if (TextUtils.isEmpty(src)){
			return ;
		}
		StatisticsEvent se = new StatisticsEvent(src, key, System.currentTimeMillis(),
				Collect.generateId(context));
		if (se != null) {
			se.setParam(json);
			Collect.add(context, se);
		}
	}
}
