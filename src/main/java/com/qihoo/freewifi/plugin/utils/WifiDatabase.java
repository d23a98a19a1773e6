/*
 * Caches access-point records keyed by BSSID and tells registered listeners when the cache becomes
 * ready. The constructor starts an AsyncTask whose background step builds a map and whose
 * onPostExecute swaps that map in, sets mDatabaseIsCached and calls onInited on each registered
 * listener. Until that flag is set, get falls back to queryAccessPoint, which returns null;
 * afterwards it reads the map. A listener registered after loading is told at once instead of
 * waiting for a dispatch.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WifiDatabase {
	private static final String TAG = TagUtils.Core.getWifiDatabase();
	
	/**
	 * Replaced wholesale by the task result; read by get only once mDatabaseIsCached is true.
	 */
	private HashMap<String, AccessPointRecord> mAccessPointRecordMap = new HashMap<String, AccessPointRecord>();
	private boolean mDatabaseIsCached = false;
	private List<IWifiDatabaseListener> mListeners;
	
	@SuppressWarnings("unused")
	private Context mContext = null;
	
	public WifiDatabase(Context ctx) {
		mContext = ctx;
		try {
			// Any Throwable from starting the task is swallowed, leaving mDatabaseIsCached false
			// so every get keeps going to queryAccessPoint.
			new QueryDatabaseTask().execute();
		} catch (Throwable e) {
			
		}
	}
	
	public void registerListener (IWifiDatabaseListener listener) {
		if (mListeners == null) {
			mListeners = new ArrayList<IWifiDatabaseListener>();
		}
		// A listener already present is ignored, so it is never added twice or notified twice by
		// dispatchInited.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
			if (mDatabaseIsCached) {
				// Only the newly added listener is notified here.
				listener.onInited();
			}
		}
	}
	
	public void unRegisterListener (IWifiDatabaseListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}
	
	public void dispatchInited () {
		if (mListeners != null) {
			for (IWifiDatabaseListener l : mListeners) {
				l.onInited();
			}
		}
	}
	
	public void removeCache (String bssid) {
		if (TextUtils.isEmpty(bssid)) return;
		if (mAccessPointRecordMap.containsKey(bssid)) {
			mAccessPointRecordMap.remove(bssid);
		}
	}
	
	public AccessPointRecord get(AccessPoint ap) {
		if (ap == null || ap.bssid() == null)
			return null;
		return get(ap.bssid());
	}
	
	/**
	 * Before loading completes, or after a cancel, lookups go to queryAccessPoint; afterwards an
	 * unknown or null bssid yields null from the map.
	 */
	public AccessPointRecord get(String bssidString) {
		if (!mDatabaseIsCached) {
			return queryAccessPoint(bssidString);
		}
		return mAccessPointRecordMap.get(bssidString);
	}
	
	private AccessPointRecord queryAccessPoint(String bssidString) {
		return null;
	}
	
	/**
	 * database query task
	 */
	private class QueryDatabaseTask extends
			AsyncTask<Void, Void, HashMap<String, AccessPointRecord>> {

		@Override
		protected HashMap<String, AccessPointRecord> doInBackground(
				Void... params) {
			HashMap<String, AccessPointRecord> apMap = new HashMap<String, AccessPointRecord>();
			return apMap;
		}

		@Override
		protected void onPostExecute(final HashMap<String, AccessPointRecord> result) {
			// The flag is set before listeners are notified, so a get() called from onInited
			// reads the delivered map.
			mAccessPointRecordMap = result;
			// The guard makes the dispatch happen only on the first delivery, even if the flag was
			// reset and a later result arrives.
			if (!mDatabaseIsCached) {
				mDatabaseIsCached = true;
				dispatchInited();
			}
		}

		@Override
		protected void onCancelled() {
			Logger.e(TAG, "cancel query database");

			// Resetting the flag keeps get on the queryAccessPoint path, and no listener is
			// notified.
			mDatabaseIsCached = false;
		}

	}
	
	/**
	 * Flat copy of an AccessPoint in which the two boolean flags are stored as 1 or 0.
	 */
	public static class AccessPointRecord {
		public String bssid;
		public String ssid;
		public String password;
		public String testSpeed;
		public int shared_switch;
		public int connectTimes;
		public int sharedByMe;
		
		public static AccessPointRecord from (AccessPoint ap) {
			AccessPointRecord apr = new AccessPointRecord();
			
			apr.bssid = ap.bssid();
			apr.ssid = ap.ssid();
			apr.password = ap.password();
			apr.testSpeed = ap.testSpeed();
			apr.shared_switch = ap.shared() ? 1 : 0;
			apr.connectTimes = ap.connectTimes();
			apr.sharedByMe = ap.sharedByMe() ? 1 : 0;
			
			return apr;
		}
		
		/**
		 * Only ssid and password are printed; for ssid "Cafe" and password "abc" the result is "{
		 * Cafe  abc }", with null fields printed as "null".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			sb.append(' ');
			sb.append(ssid);
			sb.append(' ');
			sb.append(' ');
			sb.append(password);
			sb.append(' ');
			sb.append('}');
			return sb.toString();
		}
	}
	
	public static interface IWifiDatabaseListener {
		public void onInited ();
	}
}
