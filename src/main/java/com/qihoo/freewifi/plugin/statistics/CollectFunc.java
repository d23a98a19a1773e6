/*
 * Builds small JSON payloads for state transitions, delayed closes and popup displays of an access
 * point, and records them through CollectEventHelper. A null context or null access point makes
 * each method return without recording. Exceptions while building JSON are swallowed, so callers
 * never fail because of these events.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import org.json.JSONObject;

public class CollectFunc {

	private final static String TAG = TagUtils.Core.getCollectFunc();

	public static void waitNoExist(Context c, String fromState) {
		if (c == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("from", fromState);
			CollectEventHelper.onTestEvent(c, "wait_no_exist", json);
		} catch (Throwable e) {
		}
	}

	public static void delayClose(Context c, int time) {
		if (c == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("delay", time);
			CollectEventHelper.onEvent(c, "delay_close", json);
		} catch (Throwable e) {
		}
	}

	public static void gotoIdle(Context c, String fromState) {
		if (c == null || TextUtils.isEmpty(fromState)) {
			return;
		}
		// Maps the state name to a code: ScanningState to 1, WaitforPopupState to 2, PopUpState to
		// 3, and any other name to -1.
		int state = -1;
		if (TextUtils.equals(fromState, "ScanningState")) {
			state = 1;
		} else if (TextUtils.equals(fromState, "WaitforPopupState")) {
			state = 2;
		} else if (TextUtils.equals(fromState, "PopUpState")) {
			state = 3;
		}

		try {
			JSONObject json = new JSONObject();
			json.put("s", state);
			
			CollectEventHelper.onTestEvent(c, "goto_idle", json);
		} catch (Throwable e) {
		}
	}
	
	
	/**
	 * A null ap yields an empty object. If put fails partway, the fields added before the failure
	 * remain.
	 */
	private static JSONObject generateCollectJson(AccessPoint ap) {
		JSONObject json = new JSONObject();
		if (ap != null) {
			try {
				json.put("ssid", ap.ssid());
				json.put("bssid", ap.bssid());
				json.put("level", ap != null ? ap.level(101) : -9999);
				json.put("stype", ap.security());
			} catch (Throwable e) {
			}
		}
		return json;
	}
	
	/**
	 * The three popup collectors build the same payload and differ only in the key: "popa", "pop"
	 * or "popn".
	 */
	public static void collectActivity(Context c, AccessPoint ap) {
		if (c == null || ap == null) {
			return;
		}
		CollectEventHelper.onEvent(c, "popa", generateCollectJson(ap));
	}

    public static void collectFloatWindow(Context c, AccessPoint ap) {
        if (c == null || ap == null) {
            return;
        }
        CollectEventHelper.onEvent(c, "pop", generateCollectJson(ap));
    }
    
    public static void collectNotification(Context c, AccessPoint ap) {
        if (c == null || ap == null) {
            return;
        }
        CollectEventHelper.onEvent(c, "popn", generateCollectJson(ap));
    }
}
