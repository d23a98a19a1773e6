/*
 * Builds and keeps the list of nearby Wi‑Fi access points. Scan results are filtered, cut to the
 * strongest entry per SSID, merged with saved configurations and then with per-BSSID server
 * records in mAPInfoMap. Monitor callbacks are posted to a background handler thread, which
 * rebuilds the cached list under mAccessPointListLock and notifies registered ListListeners. After
 * a full scan, with the app on top and the screen on, APs are sent to the server, and the parsed
 * reply is merged back into the list. The list is first built only once both the database and the
 * constructor report ready, and dispose stops scanning and the thread.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.APInfo;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.WifiIdentify;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.log.NbLog;
import com.qihoo.freewifi.plugin.nb.auto.AutoConnectWiFiFinder;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;
import com.qihoo.freewifi.plugin.utils.WifiDatabase;
import com.qihoo.freewifi.plugin.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描wifi，合并配置信息与服务器密码，生成网络列表
 */
public class NBListManager {
	private static final String TAG = TagUtils.Core.getNBListManager();
	/**
	 * Minimum gap in ms between scan-driven onScanned dispatches in wifiScannedRefreshUI.
	 */
	private final long SYSTEM_REFRESH_UI_MIN_INTERVAL = 3000;
	/**
	 * Message codes for mWifiMonitorHandler; each code is coalesced so at most one of each kind is
	 * pending.
	 */
	private static final int MSG_WHAT_WIFI_RSSI = 0;
	private static final int MSG_WHAT_WIFI_SCAN = 1;
	private final long INIT_STATUS_READY = 2;
	private Context mContext;
	/**
	 * Counts init sources that have reported ready; compared against INIT_STATUS_READY in
	 * onInitSourceReady.
	 */
	private AtomicInteger mInitStatus = new AtomicInteger();
	/**
	 * Set by scan() and read-and-cleared by the next full scan result, so that one password query
	 * sends every listed AP instead of only unknown ones.
	 */
	private boolean mIsUpdateAll;// 更新所有的网络信息
	/**
	 * When set, the next scan result only rebuilds the list and dispatches onScanned, skipping the
	 * throttle and the server query.
	 */
	private boolean mIsOnlyScanWifi;

	private HashMap<String, APInfo> mAPInfoMap; // <bssid,APInfo>

	/**
	 * Cached AP list, guarded by mAccessPointListLock; rebuilt by updateAccessPointList and filled
	 * lazily by initAccessPointList when empty.
	 */
	private ArrayList<AccessPoint> mAccessPointList;
	private final Object mAccessPointListLock;

	/**
	 * Wall-clock time of the last throttled onScanned dispatch; starts at 0, so the first scan
	 * always passes.
	 */
	private AtomicLong mLastRefreshUITime = new AtomicLong();
	/**
	 * True while a password request is in flight; a non-forced getPwdFromServer call is ignored
	 * while it is set.
	 */
	private AtomicBoolean mPasswordIsGetting = new AtomicBoolean(false);

	/**
	 * Handler on the "WL" thread that runs list rebuilds triggered by the monitor.
	 */
	private Handler mWifiMonitorHandler;
	private NBWiFiMonitor mNBWiFiMonitor;
	private ArrayList<ListListener> mListListeners;
	private Scanner mScanner;
	private WifiDatabase mWifiDatabase;
	/**
	 * Bitmask of operator identities to hide: 0x01, 0x02 and 0x04 each select one; 0 hides none.
	 */
	private int mOperatorHideType;
	/**
	 * Connection failure counts keyed by SSID; getFreeList feeds them into priority.
	 */
	private HashMap<String, Integer> mFailedTimesMap;

	/**
	 * The database's ready signal, counted as one of the two init sources.
	 */
	private WifiDatabase.IWifiDatabaseListener mWifiDatabaseListener = new WifiDatabase.IWifiDatabaseListener() {

		@Override
		public void onInited() {
			NbLog.d(TAG, "WifiDatabase onInited");
			onInitSourceReady();
		}
	};

	/**
	 * Called once by each of the two sources, the database's onInited and the end of the
	 * constructor (onInited may come from registerListener before the monitor is set). The list
	 * is built and listeners told only when the counter reaches INIT_STATUS_READY (2).
	 */
	private void onInitSourceReady() {
		if (mInitStatus.incrementAndGet() >= INIT_STATUS_READY) {
			updateAccessPointList(false);
			dispatchInnerDataChanged();
		}
	}

	/**
	 * Must run on a thread with a Looper, because Scanner is a Handler built with the no-argument
	 * constructor and binds to the calling thread's looper.
	 */
	public NBListManager(Context c, WifiDatabase wifiDatabase,
			NBWiFiMonitor wifiMonitor) {
		NbLog.d(TAG, "NBListManager()");
		mContext = c;
		mInitStatus = new AtomicInteger();
		mAPInfoMap = new HashMap<String, APInfo>();
		mAccessPointList = new ArrayList<AccessPoint>();
		mAccessPointListLock = new Object();
		mFailedTimesMap = new HashMap<String, Integer>();
		mWifiDatabase = wifiDatabase;
		// registerListener may call onInited at once, which is why readiness is counted rather
		// than assumed.
		mWifiDatabase.registerListener(mWifiDatabaseListener);
		mNBWiFiMonitor = wifiMonitor;
		mNBWiFiMonitor.registerWifiMonitorListener(monitorListener);
		mScanner = new Scanner(mNBWiFiMonitor.getWifiManager());
		initWifiMonitorHandler();
		// The constructor's own ready signal; whichever of the two sources comes second triggers
		// the first build.
		onInitSourceReady();
	}

	private void initWifiMonitorHandler() {
		// Rebuilds run on this thread so scan and configuration queries stay off the caller's
		// thread; dispose quits its looper.
		HandlerThread handlerThread = new HandlerThread("WL");
		handlerThread.start();
		mWifiMonitorHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case MSG_WHAT_WIFI_RSSI:
					onRSSIChangedImpl();
					break;
				case MSG_WHAT_WIFI_SCAN:
					onScanResultAvailableImpl();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Rebuilds the list so new signal levels are read, then tells listeners through onRSSIChanged.
	 */
	private void onRSSIChangedImpl() {
		NbLog.d(TAG, "onRSSIChanged()");
		updateAccessPointList(false);
		dispatchRSSIChanged();
	}

	private void onScanResultAvailableImpl() {
		// Path set by onlyScanWifi: dispatch onScanned at once, then clear the flag so later
		// results take the normal path.
		if (mIsOnlyScanWifi) {
			updateAccessPointList(false);
			dispatchWifiScanned();
			mIsOnlyScanWifi = false;
		} else {
			NbLog.d(TAG, "onScanResultAvailable()");
			updateAccessPointList(false);
			// Throttled, so a burst of scan results within 3 s produces a single onScanned.
			wifiScannedRefreshUI();
			// If the app is not on top or the screen is off, mIsUpdateAll stays set and is used by
			// the next scan result that passes this check.
			if (Util.isTopActivity(mContext) && Util.isScreenOn(mContext)) {
				boolean updateAll = mIsUpdateAll;
				mIsUpdateAll = false;
				getPwdFromServer(updateAll);
			}
		}
	}

	private final NBWiFiMonitor.WifiMonitorListener monitorListener = new NBWiFiMonitor.WifiMonitorListener() {

		@Override
		public void onScanResultAvailable() {
			// Removing before sending collapses bursts: if three scan broadcasts arrive while the
			// thread is busy, only one rebuild runs.
			mWifiMonitorHandler.removeMessages(MSG_WHAT_WIFI_SCAN);
			mWifiMonitorHandler.sendEmptyMessage(MSG_WHAT_WIFI_SCAN);
		}

		@Override
		public void onRSSIChanged() {
			mWifiMonitorHandler.removeMessages(MSG_WHAT_WIFI_RSSI);
			mWifiMonitorHandler.sendEmptyMessage(MSG_WHAT_WIFI_RSSI);
		}
	};

	/**
	 * Scanning starts or stops only while the monitor reports Wi‑Fi enabled.
	 */
	public void resumeWifiScan() {
		if (mNBWiFiMonitor.isEnabled()) {
			mScanner.resume();
		}
	}

	public void pauseWifiScan() {
		if (mNBWiFiMonitor.isEnabled()) {
			mScanner.pause();
		}
	}

	/**
	 * Stops periodic scans, detaches from the monitor and quits the handler thread, dropping its
	 * pending messages; the manager must not be used afterwards, since mNBWiFiMonitor becomes
	 * null.
	 */
	public void dispose() {
		pauseWifiScan();
		if (mNBWiFiMonitor != null) {
			mNBWiFiMonitor.unregisterWifiMonitorListener(monitorListener);
			mNBWiFiMonitor = null;
		}
		mWifiMonitorHandler.getLooper().quit();

		// Locks this, the same monitor as the synchronized register, unregister and copy methods.
		synchronized (this) {
			if (mListListeners != null) {
				mListListeners.clear();
				mListListeners = null;
			}
		}
	}

	/**
	 * Takes effect at once: the list is rebuilt with the new mask, so hidden networks leave it
	 * before listeners are told.
	 */
	public void setHideOperator(int hideType) {
		mOperatorHideType = hideType;
		updateAccessPointList(false);
		dispatchInnerDataChanged();
	}

	/**
	 * Example: counts for one SSID go 0, 1, 2 over three calls; reduceFailedTimes never takes a
	 * count below 0.
	 */
	public void addFailedTimes(String ssid) {
		int currentTimes = getFailedTimes(ssid);
		mFailedTimesMap.put(ssid, currentTimes + 1);
	}

	public void reduceFailedTimes(String ssid) {
		int currentTimes = getFailedTimes(ssid);
		if (currentTimes > 0) {
			mFailedTimesMap.put(ssid, currentTimes - 1);
		}
	}

	public int getFailedTimes(String ssid) {
		return mFailedTimesMap.containsKey(ssid) ? mFailedTimesMap.get(ssid)
				: 0;
	}

	/**
	 * Acts only on a shared AP with a BSSID and a saved networkId: the saved configuration is
	 * removed and, if the server record exists, it is dropped and the passed object marked not
	 * shared.
	 */
	public void nofityPasswordWrong(AccessPoint info) {
		if (info != null && !TextUtils.isEmpty(info.bssid())
				&& info.networkId() >= 0 && info.shared()) {
			WifiUtils.removeNetwork(mNBWiFiMonitor.getWifiManager(),
					info.networkId());
			synchronized (mAccessPointListLock) {
				APInfo item = mAPInfoMap.get(info.bssid());
				if (item != null) {
					info.setShared(false);
					mAPInfoMap.remove(info.bssid());
				}
			}

		}
	}

	public void removeNetwork(String ssid) {
		mNBWiFiMonitor.removeNetwork(ssid);
	}

	public void removeNetworkID(int networkId) {
		WifiUtils.removeNetwork(mNBWiFiMonitor.getWifiManager(), networkId);
	}

	public void disableNetworkID(int networkId) {
		WifiUtils.disableNetwork(mNBWiFiMonitor.getWifiManager(), networkId);
	}

	/**
	 * bssid is only checked for being non-empty; the saved network is removed by SSID before the
	 * list is rebuilt.
	 */
	public void deletePasswordForBNet(final String ssid, final String bssid) {
		if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
			return;
		}
		removeNetwork(ssid);
		updateAccessPointList(false);
		dispatchInnerDataChanged();
	}

	/**
	 * Removes the saved network by SSID and the database cache entry for the BSSID, then rebuilds
	 * and notifies.
	 */
	public void deleteWifiPassword(AccessPoint info) {
		if (info != null && !TextUtils.isEmpty(info.bssid())
				&& info.networkId() >= 0) {
			removeNetwork(info.ssid());
			mWifiDatabase.removeCache(info.bssid());
			updateAccessPointList(false);
			dispatchInnerDataChanged();
		}
	}

	/**
	 * Rebuilds and then forces a server query for every listed AP, even if another request is in
	 * flight.
	 */
	public void getHighPriorityWiFiPassword() {
		NbLog.d(TAG, "getHighPriorityWiFiPassword()");
		updateAccessPointList(false);
		getPwdFromServer(true);
	}

	/**
	 * Rebuilds the whole cached list and tells listeners through onInnerDataChanged.
	 */
	public void updateAccessPoint(AccessPoint info) {
		updateAccessPointList(false);
		dispatchInnerDataChanged();
	}

	/**
	 * 更新mac地址对应的信息
	 */
	public void updateAccessPointInfo(AccessPoint ap) {
		if (ap != null) {
			// The APInfo passed is null when the server has no record for this BSSID.
			ap.update(mContext, mAPInfoMap.get(ap.bssid()));
		}
	}

	/**
	 * 更新wifi的信息
	 */
	public void updateAccessPointWifiInfo(AccessPoint ap) {
		if (ap != null) {
			// The AP is left unchanged unless both the connection info and its detailed state are
			// available.
			WifiInfo wifiInfo = mNBWiFiMonitor.getWifiInfo();
			if (wifiInfo != null) {
				NetworkInfo.DetailedState state = mNBWiFiMonitor.getDetailedState();
				if (state != null) {
					ap.update(wifiInfo, state);
				}
			}
		}
	}

	/**
	 * Clears best and recomputes priority on each item, so getFreeList picks the best AP afresh
	 * each time.
	 */
	private void reset(ArrayList<AccessPoint> result) {
		if (result != null) {
			for (AccessPoint item : result) {
				if (item != null) {
					item.best = false;
					item.calculatePriority();
				}
			}
		}
	}

	/**
	 * Works on copies of the cached list. Items that are free (ignoring no-password) go to list;
	 * other no-password items go to noPassword; the rest are dropped. The free items are split by
	 * signal and priority, each group is sorted with AccessPoint.Comparator, and the groups are
	 * joined in a fixed order.
	 */
	public ArrayList<AccessPoint> getFreeList() {
		ArrayList<AccessPoint> noPassword = new ArrayList<AccessPoint>();
		ArrayList<AccessPoint> list = new ArrayList<AccessPoint>();

		ArrayList<AccessPoint> otherList = new ArrayList<AccessPoint>();
		ArrayList<AccessPoint> list4 = new ArrayList<AccessPoint>();
		ArrayList<AccessPoint> allList = initAccessPointList(true);
		reset(allList);
		for (AccessPoint item : allList) {
			if (item.freeIgnoreNoPwd()) {
				list.add(item);
			} else {
				if (item.isNoPassword() && !item.freeIgnoreNoPwd()) {
					noPassword.add(item);
				}
			}
		}

		// 高优先级
		ArrayList<AccessPoint> highPriority = new ArrayList<AccessPoint>();
		// 非高优先级
		ArrayList<AccessPoint> normalPriority = new ArrayList<AccessPoint>();
		// free+低信号
		ArrayList<AccessPoint> lowSignalLevel = new ArrayList<AccessPoint>();

		for (AccessPoint item : list) {
			// Items with level(101) of at least 50 go to the strong-signal groups; all others go
			// to lowSignalLevel.
			if (item.level(101) >= 50) {// 高信号
				if (AccessPoint.isHighPriorityAP(item)) {
					highPriority.add(item);
				} else {
					normalPriority.add(item);
				}
			} else {// 低信号
				lowSignalLevel.add(item);
			}
		}
		if (!highPriority.isEmpty()) {
			// Failure counts are applied before priority is recomputed. With priorities 8, 12, 12
			// the first 12 wins, since only a strictly greater value replaces best, and it is
			// marked because 12 >= 10; if the top is 7, nothing is marked.
			AccessPoint best = highPriority.get(0);
			for (AccessPoint item : highPriority) {
				item.setConnectFailedTimes(getFailedTimes(item.ssid()));
				item.calculatePriority();
				if (item.priority > best.priority) {
					best = item;
				}
			}
			best.best = (best.priority >= 10);
			Collections.sort(highPriority, AccessPoint.Comparator());
		}
		if (!normalPriority.isEmpty()) {
			Collections.sort(normalPriority, AccessPoint.Comparator());
		}
		if (!lowSignalLevel.isEmpty()) {
			Collections.sort(lowSignalLevel, AccessPoint.Comparator());
		}
		if (!noPassword.isEmpty()) {
			Collections.sort(noPassword, AccessPoint.Comparator());
		}
		if (!otherList.isEmpty()) {
			Collections.sort(otherList, AccessPoint.Comparator());
		}
		if (!list4.isEmpty()) {
			Collections.sort(list4, AccessPoint.Comparator());
		}
		// list is reused as the output: high priority, normal, low signal, no password, then the
		// two remaining groups.
		list.clear();
		list.addAll(highPriority);
		list.addAll(normalPriority);
		list.addAll(lowSignalLevel);
		list.addAll(noPassword);
		list.addAll(otherList);
		list.addAll(list4);
		NbLog.d(TAG, "getFreeList() list.size:" + list.size());
		return list;
	}

	/**
	 * Non-free items from a fresh copy of the cache, sorted with AccessPoint.Comparator.
	 */
	public ArrayList<AccessPoint> getOtherList() {
		ArrayList<AccessPoint> list = new ArrayList<AccessPoint>();
		ArrayList<AccessPoint> allList = initAccessPointList(true);
		for (AccessPoint item : allList) {
			if (!item.free()) {
				list.add(item);
			}
		}
		if (!list.isEmpty()) {
			Collections.sort(list, AccessPoint.Comparator());
		}
		NbLog.d(TAG, "getOtherList() list.size:" + list.size());
		return list;
	}

	/**
	 * 所有网络
	 */
	public List<AccessPoint> getList() {
		NbLog.d(TAG, "getList()");
		// Returns copies made with AccessPoint.copy, so callers can change them without touching
		// the cache.
		return initAccessPointList(true);
	}

	/**
	 * Forces one scan and flags that its result should trigger a full password query.
	 */
	public void scan() {
		NbLog.d(TAG, "scan()");
		if (mNBWiFiMonitor.isEnabled()) {
			mScanner.forceScan();
			mIsUpdateAll = true;
			mIsOnlyScanWifi = false;
		}
	}

	/**
	 * Forces one scan whose result only refreshes the list and dispatches onScanned.
	 */
	public void onlyScanWifi() {
		NbLog.d(TAG, "onlyScanWifi()");
		if (mNBWiFiMonitor.isEnabled()) {
			mScanner.forceScan();
			mIsOnlyScanWifi = true;
		}
	}

	/**
	 * 定时扫描wifi，失败3次后停止
	 */
	private class Scanner extends Handler {
		/**
		 * Consecutive failed startScan calls; reset on success and on pause.
		 */
		private int mRetry = 0;
		private final int WIFI_RESCAN_INTERVAL_MS = 10 * 1000;
		private WifiManager mWifiManager;

		public Scanner(WifiManager wifiManager) {
			mWifiManager = wifiManager;
		}

		public void resume() {
			Logger.e(TAG, "Scanner resume");
			// Skips sending if a message is already queued, so two resume calls do not start two
			// loops.
			if (!hasMessages(0)) {
				sendEmptyMessage(0);
			}
		}

		/**
		 * Scans once without touching the retry count or the periodic loop.
		 */
		public void forceScan() {
			Logger.e(TAG, "Scanner forceScan");
			startScan();
		}

		public void pause() {
			Logger.e(TAG, "Scanner pause");
			mRetry = 0;
			removeMessages(0);
		}

		private boolean startScan() {
			return mWifiManager.startScan();
		}

		@Override
		public void handleMessage(Message message) {
			Logger.e(TAG, "Scanner handleMessage startScan");
			// A success schedules the next scan in 10 s. Each failure reschedules too, but the
			// third in a row resets the count and stops the loop until resume is called: fail,
			// fail, fail ends it.
			if (startScan()) {
				mRetry = 0;
			} else if (++mRetry >= 3) {
				mRetry = 0;
				return;
			}
			sendEmptyMessageDelayed(0, WIFI_RESCAN_INTERVAL_MS);
		}
	}

	/**
	 * Lazily creates the listener list; a listener already present is not added twice.
	 */
	public synchronized void registerWifiListListener(ListListener l) {
		if (mListListeners == null) {
			mListListeners = new ArrayList<ListListener>();
		}
		if (!mListListeners.contains(l)) {
			mListListeners.add(l);
		}
	}

	public synchronized void unregisterListMonitorListener(ListListener l) {
		if (mListListeners != null) {
			mListListeners.remove(l);
		}
	}

	public interface ListListener {
		void onScanned();

		void onRSSIChanged();

		void onInnerDataChanged();
	}

	/**
	 * The copy is taken under the lock and iterated outside it, so listeners may register or
	 * unregister during a dispatch.
	 */
	private synchronized ArrayList<ListListener> copyListListeners() {
		return mListListeners == null ? null : new ArrayList<ListListener>(mListListeners);
	}

	private void dispatchWifiScanned() {
		NbLog.d(TAG, "dispatchWifiScaned()");
		ArrayList<ListListener> list = copyListListeners();
		if (list != null) {
			for (ListListener l : list) {
				l.onScanned();
			}
		}
	}

	private void dispatchRSSIChanged() {
		NbLog.d(TAG, "dispatchRSSIChanged()");
		ArrayList<ListListener> list = copyListListeners();
		if (list != null) {
			for (ListListener l : list) {
				l.onRSSIChanged();
			}
		}
	}

	private void dispatchInnerDataChanged() {
		NbLog.d(TAG, "dispatchInnerDataChanged()");
		ArrayList<ListListener> list = copyListListeners();
		if (list != null) {
			for (ListListener l : list) {
				l.onInnerDataChanged();
			}
		}
	}

	/**
	 * 扫描后可以刷新UI
	 */
	private void wifiScannedRefreshUI() {
		NbLog.d(TAG, "wifiScannedRefreshUI()");
		// Example: last dispatch at 10000 ms and now 12500 gives 2500, not above 3000, so it is
		// skipped; at 13001 it dispatches and stores the new time.
		long current = System.currentTimeMillis();
		long last = mLastRefreshUITime.get();
		long interval = current - last;
		if (interval > SYSTEM_REFRESH_UI_MIN_INTERVAL) {
			mLastRefreshUITime.set(System.currentTimeMillis());
			dispatchWifiScanned();
		}
	}

	/**
	 * Builds the cache only when it is empty, so a scan that yields nothing is retried on every
	 * call. Returns copies when isOut is true, else null.
	 */
	private ArrayList<AccessPoint> initAccessPointList(boolean isOut) {
		ArrayList<AccessPoint> out = null;
		synchronized (mAccessPointListLock) {
			if (mAccessPointList == null) {
				mAccessPointList = new ArrayList<AccessPoint>();
			}
			if (mAccessPointList.isEmpty()) {
				mAccessPointList.addAll(getAllList());
			}
			if (isOut) {
				out = new ArrayList<AccessPoint>();
				for (AccessPoint ap : mAccessPointList) {
					out.add(ap.copy());
				}
			}
			return out;
		}
	}

	/**
	 * Always discards and rebuilds the cache; every call in this file passes false and ignores the
	 * result.
	 */
	private ArrayList<AccessPoint> updateAccessPointList(boolean isOut) {
		NbLog.d(TAG, "updateAccessPointList()");
		ArrayList<AccessPoint> out = null;
		synchronized (mAccessPointListLock) {
			if (mAccessPointList == null) {
				mAccessPointList = new ArrayList<AccessPoint>();
			}
			mAccessPointList.clear();
			mAccessPointList.addAll(getAllList());
			if (isOut) {
				out = new ArrayList<AccessPoint>();
				for (AccessPoint ap : mAccessPointList) {
					out.add(ap.copy());
				}
			}
			return out;
		}
	}

	private ArrayList<AccessPoint> getAllList() {
		// Pipeline: filtered scan results, merged with saved configurations, then with server
		// records.
		return updateAPList(getSystemAPList());
	}

	private ArrayList<AccessPoint> updateAPList(ArrayList<AccessPoint> list) {
		for (AccessPoint accessPoint : list) {
			updateAccessPointInfo(accessPoint);
		}
		return list;
	}

	/**
	 * wifi扫描结果合并配置信息
	 */
	private ArrayList<AccessPoint> getSystemAPList() {
		ArrayList<AccessPoint> out = getApListFromScanResult();
		List<WifiConfiguration> configs = null;
		try {
			// A failure here, including a null result whose size() throws, leaves configs null and
			// returns the scan list unmerged.
			configs = mNBWiFiMonitor.getWifiManager()
					.getConfiguredNetworks();
			NbLog.d(TAG, "getSystemAPList() configs.size:" + configs.size());
		} catch (Throwable e) {

		}
		if (configs != null) {
			int security;
			String ssid;
			for (WifiConfiguration config : configs) {
				security = AccessPoint.getSecurity(config);
				ssid = AccessPoint.removeDoubleQuotes(config.SSID);
				// Each configuration updates only the first AP with the same unquoted SSID and
				// security; configurations with no visible AP are ignored.
				for (AccessPoint ap : out) {
					if (ap.ssid().equals(ssid) && (ap.security() == security)) {
						ap.update(config);
						break;
					}
				}
			}
		}
		return out;
	}

	/**
	 * 远程获取密码
	 */
	private void getPwdFromServer(final boolean update) {
		NbLog.d(TAG, "getPwdFromServer(" + update + ")");
		// With update true, a request is sent even while another is in flight.
		if ((mPasswordIsGetting.get() == false) || update) {
			final ArrayList<AccessPoint> aps = new ArrayList<AccessPoint>();
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			synchronized (mAccessPointListLock) {
				// An empty cache returns before the in-flight flag is set.
				if (mAccessPointList == null || mAccessPointList.isEmpty()) {
					return;
				}
				for (AccessPoint ssid : mAccessPointList) {
					// Entries whose rssi is Integer.MAX_VALUE or whose security is 3 are never
					// sent.
					if ((Integer.MAX_VALUE == ssid.rssi())
							|| (3 == ssid.security())) {
						continue;
					}
					map.put(ssid.bssid(), ssid.security());
					// aps holds the live cached objects, not copies. In non-forced mode an AP is
					// sent only if it has no server record or its record's SSID differs ignoring
					// case, so "Cafe" with record "cafe" is skipped.
					if (update) {
						aps.add(ssid);
					} else {
						APInfo info = mAPInfoMap.get(ssid.bssid());
						if (info == null) {
							aps.add(ssid);
						} else {
							if (!ssid.ssid().equalsIgnoreCase(info.ssid)) {
								aps.add(ssid);
							}
						}
					}
				}
				if ((aps == null) || aps.isEmpty()) {
					return;
				}
				// Set under the lock, after the list was chosen, so a concurrent non-forced call
				// sees it before the request starts.
				mPasswordIsGetting.set(true);
			}
			AsyncApiHelper.WiFiGetPwd(mContext, "", update, aps,
					new com.qihoo.freewifi.plugin.domain.Callback() {

						@Override
						public void onSuccess(AsyncRequest.Resp resp) {
							// A parse failure is swallowed so the in-flight flag is still cleared.
							try {
								parseGetPwdSuccessResp(aps, resp);
							} catch (Throwable e) {

							}
							mPasswordIsGetting.set(false);
						}

						@Override
						public void onError(int errno, String errmsg) {
							NbLog.d(TAG, "onError:" + errno);
							mPasswordIsGetting.set(false);
						}

					});
		}
	}

	/**
	 * Only a successful response whose data parses as a JSON array changes state; otherwise
	 * nothing is merged and no listener is told.
	 */
	private void parseGetPwdSuccessResp(ArrayList<AccessPoint> aps, AsyncRequest.Resp resp) {
		if (resp != null && resp.isSuccess()) {
			String response = (String) resp.dataParsed;
			JSONArray jsonArray = null;
			try {
				jsonArray = new JSONArray(response);
			} catch (final JSONException e) {
			}
			if (jsonArray != null) {
				List<APInfo> tmps = parseAPInfo(jsonArray);
				synchronized (mAccessPointListLock) {
					for (APInfo info : tmps) {
						// Records are keyed by mac; a newer record for the same BSSID replaces the
						// old one.
						mAPInfoMap.put(info.mac, info);
					}
					for (AccessPoint ap : aps) {
						if (!mAPInfoMap.containsKey(ap.bssid())) {// 没有密码
							// Requested APs with no returned record get a placeholder holding only
							// ssid and mac, so the next non-forced query skips them because the
							// SSID now matches.
							APInfo info = new APInfo();
							info.ssid = ap.ssid();
							info.mac = ap.bssid();
							mAPInfoMap.put(info.mac, info);
						} else {
							APInfo info = mAPInfoMap.get(ap.bssid());
							if (info != null) {
								// Partner fields are cleared when the AP's current APInfo reports
								// it is not a partner network.
								if (!TextUtils.isEmpty(info.shopPartnerID)) {
									if (ap.apInfo() != null
											&& !ap.apInfo().isPartnerWiFi(mContext)) {
										info.shopPartnerID = "";
										info.shopBrandName = "";
										info.priority = 0;
									}

								}
							}
						}
					}
					// updateAPList changes the cached list in place and returns the same object,
					// so it is copied first; clearing the cache before addAll would otherwise
					// empty the source too.
					ArrayList<AccessPoint> list = new ArrayList<AccessPoint>(
							updateAPList(mAccessPointList));
					mAccessPointList.clear();
					mAccessPointList.addAll(list);
				}
				dispatchInnerDataChanged();
			}
		}
	}

	/**
	 * Each array element becomes an APInfo. A bad element, such as a non-object or a shop missing
	 * a key, is dropped and the rest are kept; missing plain fields default to empty strings or 0.
	 */
	private List<APInfo> parseAPInfo(JSONArray array) {
		List<APInfo> list = new ArrayList<APInfo>();
		if (array != null) {
			int size = array.length();
			for (int i = 0; i < size; i++) {
				try {
					JSONObject object = array.getJSONObject(i);
					APInfo info = new APInfo();
					info.mac = object.optString("mac");// bssid
					info.password = object.optString("pwd");
					info.ssid = object.optString("ssid");
					info.avgSpeed = Util.getDouble(object.optString("avgspeed"));
					info.connectTimes = object.optString("hot");
					info.status = object.optInt("status", 0);
					info.display_name = object.optString("display_name", "");
					info.display_icon = object.optString("display_icon", "");
					info.display_avatar = object.optString("display_avatar", "");
					info.display_desc = object.optString("display_desc", "");
					info.latitude = object.optString("lat","");
					info.longitude = object.optString("lng","");
					info.address = object.optString("address","");
					// True only when is_safe is exactly "1".
					info.is_safe ="1".equals(object.optString("is_safe","")) ;
					info.priority = object.optInt("priority",0);
					
					parseSecurityInfo(object.optJSONObject("security"), info);
					
					// All seven shop keys are read with getString, so a missing one throws and the
					// whole entry is skipped.
					if(object.has("shop")){
						JSONObject shop = object.getJSONObject("shop");
						if(shop != null && shop instanceof JSONObject){
							info.shopID = shop.getString("id");
							info.shopName = shop.getString("name");
							info.shopIcon = shop.getString("icon");
							info.shopTab = shop.getString("tab");
							info.shopUrl = shop.getString("url");
							info.shopPartnerID = shop.getString("partner_id");
							info.shopBrandName = shop.getString("brand_name");
						}
					}
					list.add(info);
				} catch (final JSONException e) {
				}
			}
		}
		return list;
	}

	private static void parseSecurityInfo(final JSONObject security, final APInfo apinfo) {
		if (apinfo != null)
		{
			// Reset first, so an entry without a security object ends with zero flags and null
			// texts.
			apinfo.security_info = 0;
			apinfo.security_level = 0;
			apinfo.security_timestamp = null;
			apinfo.security_title = null;
			apinfo.security_icon_url = null;
		}
		
		if (security != null && apinfo != null)
		{
			final String level = security.optString("level");
			try
			{
				// A missing or non-numeric level leaves security_level at 0.
				apinfo.security_level = Integer.parseInt(level);
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}
			
			apinfo.security_title = security.optString("title");
			apinfo.security_icon_url = security.optString("icon");
			apinfo.security_desc = security.optString("desc");
			apinfo.security_timestamp = null;
			final String datetime = security.optString("datetime");
			if (!TextUtils.isEmpty(datetime))
			{
				// Keeps the text before the first space: "abc def" stores "abc".
				final String[] s = datetime.split(" ");
				if (s != null && s.length > 0)
				{
					apinfo.security_timestamp = s[0];
				}
			}
			
			final JSONObject detail = security.optJSONObject("detail");
			if (detail != null)
			{
				final String risk = detail.optString("risk");
				final String danger = detail.optString("danger");
				
				apinfo.security_detail_risk = risk;
				apinfo.security_detail_danger = danger;
				
				StringBuilder sb = new StringBuilder("");
				if (!TextUtils.isEmpty(risk))
				{
					// Flags come from single letters: b, c and f each set their own bit, and c or
					// any other letter also sets 0x2000000 and is kept in
					// security_detail_other_risk. "bcx" gives 0x8|0x10|0x2000000 with other risk
					// "cx".
					for (int i = 0; i < risk.length(); i++)
					{
						String s = String.valueOf(risk.charAt(i));
						if (!TextUtils.isEmpty(s))
						{
							if ("b".equals(s))
							{
								apinfo.security_info |= 0x8;
							}
							else if ("c".equals(s))
							{
								apinfo.security_info |= 0x10;
								apinfo.security_info |= 0x2000000;
								sb.append(s);
							}
							else if ("f".equals(s))
							{
								apinfo.security_info |= 0x40;
							}
							else
							{
								apinfo.security_info |= 0x2000000;
								sb.append(s);
							}
						}
					}
				}
				
				apinfo.security_detail_other_risk = sb.toString();
				
				sb = new StringBuilder("");
				if (!TextUtils.isEmpty(danger))
				{
					// d and e set their own bits; any other letter sets 0x4000000 and is kept in
					// security_detail_other_danger. "dz" gives 0x2|0x4000000 with other danger
					// "z".
					for (int i = 0; i < danger.length(); i++)
					{
						String s = String.valueOf(danger.charAt(i));
						if (!TextUtils.isEmpty(s))
						{
							if ("d".equals(s))
							{
								apinfo.security_info |= 0x2;
							}
							else if ("e".equals(s))
							{
								apinfo.security_info |= 0x20;
							}
							else
							{
								sb.append(s);
								apinfo.security_info |= 0x4000000;
							}
						}
					}
				}
				
				apinfo.security_detail_other_danger = sb.toString();
			}
		}
	}

	/**
	 * Returns an empty list if the scan results cannot be read; invalid and hidden-operator
	 * entries are dropped before the strongest per SSID is kept.
	 */
	private ArrayList<AccessPoint> getApListFromScanResult() {
		ArrayList<AccessPoint> out = new ArrayList<AccessPoint>();
		List<ScanResult> list = null;
		try {
			list = mNBWiFiMonitor.getWifiManager().getScanResults();
			NbLog.d(TAG, "scanResults.size:" + list.size());
		} catch (Throwable e) {
		}
		if (list != null) {
			WiFiRSSIFilter filter = new WiFiRSSIFilter();
			for (ScanResult result : list) {
				if (isInvalidScanResult(result)) {
					continue;
				}
				if (isHideOperator(result.SSID)) {
					continue;
				}
				filter.addScanResult(result);
			}
			out = genAPList(filter);
		}
		return out;
	}

	/**
	 * Each kept result becomes the partner AccessPoint from the finder when it has one, else a
	 * plain AccessPoint.
	 */
	private ArrayList<AccessPoint> genAPList(WiFiRSSIFilter filter) {
		ArrayList<AccessPoint> result = new ArrayList<AccessPoint>();
		AutoConnectWiFiFinder wifiFinder = FreeHQWifiSDKBase.getInstance()
				.getWifiFinder();
		List<ScanResult> list = filter.optimize();
		for (ScanResult scanResult : list) {
			AccessPoint ap = wifiFinder.findPartnerWiFi(scanResult);
			result.add(ap == null ? AccessPoint.getAccessPoint(scanResult)
					: ap);
		}
		return result;
	}

	/**
	 * Hidden only when its mask bit is set and the identity parsed from the SSID matches that
	 * bit's operator.
	 */
	private boolean isHideOperator(String ssid) {
		if (needHideOperator()) {
			WifiIdentify.Identify identify = WifiIdentify.parseSSID(ssid);
			if (isHideCMCC() && WifiIdentify.CHINA_MOBILE.equals(identify)) {
				return true;
			} else if (isHideChinaNet()
					&& WifiIdentify.CHINA_NET.equals(identify)) {
				return true;
			} else if (isHideChinaUnicom()
					&& WifiIdentify.CHINA_UNICOM.equals(identify)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否需要隐藏运营商wifi
	 */
	private boolean needHideOperator() {
		return mOperatorHideType > 0;
	}

	private boolean isHideCMCC() {
		return (mOperatorHideType & 0x01) == 0x01;
	}

	private boolean isHideChinaUnicom() {
		return (mOperatorHideType & 0x02) == 0x02;
	}

	private boolean isHideChinaNet() {
		return (mOperatorHideType & 0x04) == 0x04;
	}

	/**
	 * 无效name、mac或频率
	 */
	private boolean isInvalidScanResult(ScanResult result) {
		return result == null
				|| TextUtils.isEmpty(result.SSID)
				|| "00:00:00:00:00:00".equals(result.BSSID)
				|| 1000000 == result.frequency;
	}

	/**
	 * 后台查询免费列表
	 */
	public void queryFreeList(List<ScanResult> results) {
		NbLog.d(TAG, "queryFreeList");
		monitorListener.onScanResultAvailable();
		final ArrayList<AccessPoint> list = new ArrayList<AccessPoint>();
		if (results != null) {
			AccessPoint ap;
			for (final ScanResult result : results) {
				if (isInvalidScanResult(result)) {
					continue;
				}
				if (isHideOperator(result.SSID)) {
					continue;
				}
				ap = AccessPoint.getAccessPoint(result);
				if ((Integer.MAX_VALUE == ap.rssi())
						|| (3 == ap.security())) {
					continue;
				}
				list.add(ap);
			}
			if (!list.isEmpty()) {
				mPasswordIsGetting.set(true);
				AsyncApiHelper.WiFiGetPwd(mContext, "", true, list,
						new com.qihoo.freewifi.plugin.domain.Callback() {
							@Override
							public void onSuccess(final AsyncRequest.Resp resp) {
								parseGetPwdSuccessResp(list, resp);
								mPasswordIsGetting.set(false);
							}

							@Override
							public void onError(final int errno,
									final String errmsg) {
								NbLog.d(TAG, "onError:" + errno + ", errMsg: " + errmsg);
								mPasswordIsGetting.set(false);
							}
						});
			}
		}
	}

	/**
	 * Groups results by SSID in first-seen order so optimize can keep one per network name.
	 */
	private class WiFiRSSIFilter {
		private MultipleMap<String, ScanResult> mResultMap;

		public WiFiRSSIFilter() {
			mResultMap = new MultipleMap<String, ScanResult>();
		}

		public void addScanResult(ScanResult result) {
			mResultMap.put(result.SSID, result);
		}

		/**
		 * 同名wifi只保留信号最强的一个
		 */
		public List<ScanResult> optimize() {
			// Example: "A" at -70, "A" at -55 and "B" at -80 give [A at -55, B at -80]; on equal
			// levels the earlier result stays.
			List<ScanResult> rslt = new ArrayList<ScanResult>();
			for (String ssid : mResultMap.getAllKeys()) {
				ScanResult best = findBest(mResultMap.getAll(ssid));
				if (best != null) {
					rslt.add(best);
				}
			}
			return rslt;
		}

		private ScanResult findBest(List<ScanResult> results) {
			ScanResult best = null;
			if (results != null) {
				if (results.size() == 1) {
					best = results.get(0);
				} else {
					for (ScanResult result : results) {
						if (best == null) {
							best = result;
						} else if (result.level > best.level) {
							best = result;
						}
					}
				}
			}
			return best;
		}

		private void mergeMac() {
			List<List<ScanResult>> result = new ArrayList<List<ScanResult>>();
			for (String ssid : mResultMap.getAllKeys()) {
				List<ScanResult> results = mResultMap.getAll(ssid);
				if (results != null && results.size() > 1) {
					result.add(results);
				}
			}
			if (result.size() == 0) {
				return;
			}
		}

		/**
		 * Multimap keeping keys in first-insertion order; getAll returns a new empty list for an
		 * unknown key.
		 */
		class MultipleMap<K, V> {
			private final List<K> mKeyList;
			private final HashMap<K, List<V>> mStore;

			public MultipleMap() {
				mStore = new HashMap<K, List<V>>();
				mKeyList = new ArrayList<K>();
			}

			public List<V> getAll(K key) {
				List<V> vList = mStore.get(key);
				if (vList == null) {
					return new ArrayList<V>();
				}
				return vList;
			}

			public List<K> getAllKeys() {
				return mKeyList;
			}

			public void put(K key, V value) {
				List<V> vList = mStore.get(key);
				if (vList == null) {
					vList = new ArrayList<V>(3);
					mStore.put(key, vList);
				}
				vList.add(value);
				if (!mKeyList.contains(key)) {
					mKeyList.add(key);
				}
			}
		}
	}

	/**
	 * Returns the live cached object, not a copy as getList does, or null when no BSSID matches.
	 */
	public AccessPoint getAccessPointByBssid(String bssid) {
		synchronized (mAccessPointListLock) {
			for (AccessPoint ap : mAccessPointList) {
				if (TextUtils.equals(ap.bssid(), bssid)) {
					return ap;
				}
			}
			return null;
		}
	}

}
