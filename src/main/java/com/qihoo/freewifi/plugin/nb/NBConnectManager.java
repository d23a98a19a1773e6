/*
 * Drives a Wi-Fi connection through its stages (server confirmation, association, login and
 * network check) on top of NBWiFiMonitor, keeping its own stage in mWiFiState and notifying
 * registered listeners. Per-access-point work is done by an NBIConnectStrategy chosen by
 * NBConnectRouter. A strategy answers each stage either at once by returning true or later through
 * mConnectCallback, and both routes end in the same do* methods. Stage changes go through
 * setActionState, which arms one stage timeout on mHandler; the handler turns an expired timeout
 * into a retry or a failure. System events arrive through monitorListener and are checked against
 * the cached stage before they can move it, and failures schedule a delayed pass over the saved
 * networks.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.WifiIdentify;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.log.NbLog;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.DateTimeUtil;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;
import com.qihoo.freewifi.plugin.utils.WifiDatabase;
import com.qihoo.freewifi.plugin.utils.locationObj;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NBConnectManager {
	public interface NBConnectListener {
		public void onWifiStateChange(int wifiState);

		public void onWifiConnChange(NBWiFiState state);

		public void onFail(AccessPoint accessPoint, NBFailReason reason);
	}

	private NBIConnectStrategy mCurrentStrategy;
	/**
	 * Counts authentication failures since the last connect(); one failure triggers a single
	 * reconnect, and the second one reports failure.
	 */
	private int mFailCount = 0;
	/**
	 * Timeout retries used since the last connect(); timeoutHandle allows only one, so it resets
	 * only when the user starts a new connection.
	 */
	private int mRetryCount = 0;
	private final static int MSG_WAIT_DISCONNECT_LAST = 1;
	private final static int MSG_WAIT_SERVER_CONFIRM = 2;
	private final static int MSG_WAIT_CONNECTING = 3;
	private final static int MSG_WAIT_LOGINING = 4;
	private final static int MSG_WAIT_CHECKING = 5;
	private final static int MSG_WAIT_HANGS_GROUP = 31;

	/**
	 * Timeouts in milliseconds for each stage. The connecting timeout actually used comes from
	 * getConnectTimeout, so TIMEOUT_WAIT_CONNECTING is not read here.
	 */
	private final static int TIMEOUT_WAIT_DISCONNECT_LAST = 5 * 1000;
	private final static int TIMEOUT_WAIT_SERVER_CONFIRM = 20 * 1000;
	private final static int TIMEOUT_WAIT_CONNECTING = 20 * 1000;
	private final static int TIMEOUT_WAIT_LOGINING = 40 * 1000;
	private final static int TIMEOUT_WAIT_CHECKING = 30 * 1000;
	private final static int TIMEOUT_WAIT_HANGS_GROUP = 6 * 1000;

	private final static int MSG_RESTORE_WIFI_STATE = 12;
	private final NBWiFiMonitor mWiFiMonitor;
	/**
	 * This class's own stage, which includes states the monitor never reports (LOGINING, CHECKING,
	 * CHECKED, WAITING_*, OFFLINEING). It is changed through setActionState, apart from the direct
	 * refresh when Wi-Fi becomes enabled.
	 */
	private NBWiFiState mWiFiState;
	private AccessPoint mPendingPoint; // 刚等待连接的AP（强制断连现在连接中的AP）
	private ArrayList<NBConnectListener> mConnectListeners;
	public Context mContext;
	private final WifiDatabase mWifiDB;
	private NBListManager mListManager;
	private static String TAG = TagUtils.Core.getNBConnectManager();

	/**
	 * Field initializers (monitorListener, mConnectCallback, mHandler) run before this body, so
	 * the adopt path below can already use them. The listener is registered before the state is
	 * read, so no event falls between the two. If the system is already CONNECTED,
	 * systemConnStateChanged builds a strategy for that existing connection and starts login.
	 */
	public NBConnectManager(Context context, WifiDatabase wifiDb,
			NBWiFiMonitor monitor, NBListManager listManager) {
		mContext = context;
		mWiFiMonitor = monitor;
		monitor.registerWifiMonitorListener(monitorListener);
		mWiFiState = monitor.getState();
		mWifiDB = wifiDb;
		mListManager = listManager;
		NbLog.d(TAG, "initState: " + mWiFiState);
		if (mWiFiState == NBWiFiState.CONNECTED) {
			systemConnStateChanged();
		}

		mPendingPoint = null;
	}

	public void dispose() {
		if (mWiFiMonitor != null) {
			mWiFiMonitor.unregisterWifiMonitorListener(monitorListener);
		}
	}

	/**
	 * Receives system Wi-Fi events from the monitor and maps them onto the stage machine. It runs
	 * on whatever thread the monitor calls it on, and it posts to mHandler.
	 */
	protected NBWiFiMonitor.WifiMonitorListener monitorListener = new NBWiFiMonitor.WifiMonitorListener() {
		public static final int ERROR_AUTHENTICATING = 1;

		@Override
		public void onWifiStateChanged(int state) {
			// The cache is refreshed only on ENABLED, directly and without setActionState, so no
			// timeout is armed and no connection-change event is sent. The other listed states are
			// only forwarded, and any other value is ignored.
			NbLog.d(TAG, "onWifiStateChanged: " + String.valueOf(state));
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				mWiFiState = mWiFiMonitor.getState(); // 立即获取最新状态
				dispatchWifiStateChanged(state);
			} else if (state == WifiManager.WIFI_STATE_ENABLING
					|| state == WifiManager.WIFI_STATE_DISABLING
					|| state == WifiManager.WIFI_STATE_DISABLED) {
				dispatchWifiStateChanged(state);
			}
		}

		@Override
		public void onNetworkStateChanged(NetworkInfo info) {
			NbLog.d(TAG, "onNetworkStateChanged: " + info.getState());
			// On 5.0 and above (per isUpper50), a CONNECTED broadcast only starts polling while
			// the monitor still reports CONNECTING_AUTH or CONNECTING_IPADDR. Below that, the
			// state is re-read after 200 ms instead of being acted on at once.
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				// 获取已连接的WiFi状态
				if (AndroidUtil.isUpper50()) {
					NBWiFiState curState = mWiFiMonitor.getState();
					if ((NBWiFiState.CONNECTING_AUTH == curState)
							|| (NBWiFiState.CONNECTING_IPADDR == curState)) {
						// 5.0以上以轮询的方式检测连接状态
						loopCheckConnectedStatus();
					}
				} else {
					delaySystemConnStateChanged();
				}
			} else if (info.getState() == NetworkInfo.State.DISCONNECTING
					|| info.getState() == NetworkInfo.State.DISCONNECTED) {
				systemConnStateChanged();
			}
		}

		@Override
		public void onConfiguredNetworksChanged() {

		}

		@Override
		public void onSupplicantStateChanged(SupplicantState state, int error) {
			NbLog.d(TAG, "onSupplicantStateChanged: " + state);
			// These supplicant states carry no progress and are ignored before any timer is
			// touched.
			if (state == null || state == SupplicantState.INACTIVE
					|| state == SupplicantState.INVALID
					|| state == SupplicantState.UNINITIALIZED)
				return;
			// 已经收到握手状态的消息，取消握手超时判断
			if (state == SupplicantState.FOUR_WAY_HANDSHAKE
					|| state == SupplicantState.GROUP_HANDSHAKE
					) {
					NbLog.d(TAG, "onSupplicantStateChanged remove MSG_WAIT_HANGS_GROUP");
				mHandler.removeMessages(MSG_WAIT_HANGS_GROUP);
			}

			// The supplicant state is reduced to a DetailedState. Only the three connecting forms
			// re-sync the stage, and only DISCONNECTED with error 1 counts as an authentication
			// failure; every other detailed state is ignored.
			NetworkInfo.DetailedState detailedState = WifiInfo
					.getDetailedStateOf(state);
			switch (detailedState) {
			case CONNECTING:
			case AUTHENTICATING:
			case OBTAINING_IPADDR:

				systemConnStateChanged();

				break;
			case DISCONNECTED:
				// SupplicantState: DISCONNECTED, error: 1 ==》<Error authenticating>
				if (error == ERROR_AUTHENTICATING) {
					doSystemAuthenticateFail();
				}
				break;
			default:
				break;
			}

			return;
		}

		@Override
		public void onLinkConfigurationChanged() {

		}

	};

	/**
	 * Brings the cached stage back in line with the monitor. Examples: cached CHECKED and system
	 * CONNECTED is left alone; system DISCONNECTED or IDLE sets IDLE without tearing down the
	 * strategy; system CONNECTED while cached LOGINING, CHECKING or OFFLINEING is ignored, so that
	 * stage is not restarted.
	 */
	public void checkState() {
		NBWiFiState wifistate = mWiFiMonitor.getState();
		NbLog.d(TAG, "checkState: NB(" + mWiFiState + ") VS SYS(" + wifistate
				+ ")");
		if (wifistate != mWiFiState) {
			if (NBWiFiState.CHECKED == mWiFiState
					&& NBWiFiState.CONNECTED == wifistate) {
				// nothing to do : CHECKED -> CONNECTED
			} else if (wifistate == NBWiFiState.DISCONNECTED
					|| wifistate == NBWiFiState.IDLE) {
				setActionState(NBWiFiState.IDLE);
			} else if (wifistate == NBWiFiState.DISABLED) {
				// 可能强制状态发生变化,所以强行赋值
				setActionState(wifistate);
			} else if (wifistate == NBWiFiState.CONNECTING
					|| wifistate == NBWiFiState.CONNECTING_AUTH
					|| wifistate == NBWiFiState.CONNECTING_IPADDR) {
				// 可能强制状态发生变化,所以强行赋值
				setActionState(wifistate);
			} else if (wifistate == NBWiFiState.CONNECTED
					&& (mWiFiState != NBWiFiState.CHECKING)
					&& (mWiFiState != NBWiFiState.LOGINING)
					&& (mWiFiState != NBWiFiState.OFFLINEING)) {
				doSystemConnected();
			}
		}
	}

	public NBWiFiState getWiFiState() {
		return mWiFiState;
	}

	/**
	 * The login and check stages count as connected, because the link is already associated during
	 * them.
	 */
	public boolean isConnected() {
		NBWiFiState state = getWiFiState();
		Logger.d(TAG, "isConnected NBWiFiState state : " + state);
		return (NBWiFiState.CONNECTED == state)
				|| (NBWiFiState.LOGINING == state)
				|| (NBWiFiState.CHECKING == state)
				|| (NBWiFiState.CHECKED == state);
	}

	public boolean isConnecting() {
		NBWiFiState state = getWiFiState();
		return (NBWiFiState.CONNECTING == state)
				|| (NBWiFiState.CONNECTING_AUTH == state)
				|| (NBWiFiState.CONNECTING_IPADDR == state);
	}

	public boolean isEnabled() {
		NBWiFiState state = getWiFiState();
		if (state != NBWiFiState.DISABLED) {
			return true;
		}
		return false;
	}

	public boolean setWiFiEnable(boolean enabled) {
		return mWiFiMonitor.setEnabled(enabled);
	}

	public WifiManager getWifiManager() {
		return mWiFiMonitor.getWifiManager();
	}

	// 当前策略
	public NBIConnectStrategy getCurrentConnectStrategy() {
		return mCurrentStrategy;
	}

	/**
	 * Builds a strategy for whatever the system is connected to now. It needs WifiInfo, a
	 * DetailedState and a monitor state other than IDLE, and it returns null otherwise. A failing
	 * getScanResults leaves results null, and that null is passed on to
	 * AccessPoint.getAccessPoint.
	 */
	private NBIConnectStrategy createConnectStrategy() {
		NBIConnectStrategy strategy = null;
		WifiInfo info = mWiFiMonitor.getWifiInfo();
		NetworkInfo.DetailedState detailedState = mWiFiMonitor.getDetailedState();
		if (info != null && detailedState != null && mWiFiMonitor.getState() != NBWiFiState.IDLE) {
			List<ScanResult> results = null;
			try {
				results = mWiFiMonitor.getWifiManager().getScanResults();
			} catch (Throwable e) {
			}
			AccessPoint accessPoint = AccessPoint.getAccessPoint(results,
					info, detailedState);
			strategy = NBConnectRouter.getConnectStrategy(this,
					mConnectCallback, accessPoint);
		}
		return strategy;
	}

	private NBIConnectStrategy createConnectStrategy(AccessPoint accessPoint) {
		NBIConnectStrategy strategy = NBConnectRouter.getConnectStrategy(this,
				mConnectCallback, accessPoint);
		return strategy;
	}

	/**
	 * The ArrayList cast assumes the list manager hands back an ArrayList. Each listed AP first
	 * loses its config and then takes the system's saved config whose quote-stripped SSID matches.
	 * When several saved configs share an SSID, the last one wins, and APs that are no longer
	 * saved keep no stale config. A null config list leaves the listed configs as they were.
	 */
	public void connect(AccessPoint accessPoint) {
		final String ssid = accessPoint.ssid();
		ArrayList<AccessPoint> scoreResultList = (ArrayList<AccessPoint>) mListManager
				.getList();

		List<WifiConfiguration> configuredNets = getWifiManager()
				.getConfiguredNetworks();
		if (configuredNets != null) {
			// 丰富其中的config
			for (AccessPoint ap : scoreResultList) {
				ap.setConfig(null);
				for (WifiConfiguration config : configuredNets) {
					if (ap.ssid().equals(AccessPoint.removeDoubleQuotes(config.SSID))) {
						ap.setConfig(config);
					}
				}
			}
		}

		// The argument may be a separate object from the list entry, so the config is copied from
		// the first listed AP with the same SSID.
		for (int i = 0; i < scoreResultList.size(); i++) {
			if (ssid.equals(scoreResultList.get(i).ssid())) {
				accessPoint.setConfig(scoreResultList.get(i).getConfig());
				break;
			}
		}
		mFailCount = 0;
		mRetryCount = 0;
		connectInner(accessPoint);
		// Cancels a pending restore pass, which could otherwise remove the open network that this
		// new connection needs.
		removeRestoreWifiMsg();
	}

	/**
	 * Works in one of two ways. If a strategy is active, the target is copied into mPendingPoint
	 * and the old strategy is taken offline first. When offline() succeeds at once, doOfflined
	 * sees WAITING_DISCONNECT_LAST and goes straight on to the pending AP. Otherwise, the system
	 * DISCONNECTED event or the 5 s timeout continues the switch.
	 */
	private void connectInner(AccessPoint accessPoint) {
		if (accessPoint == null) {
			NbLog.d(TAG, "connectInner accessPoint: " + accessPoint);
			return;
		}

		if (null != mCurrentStrategy) { // 先断开当前连接的AP
			// 先保存要连接的热点信息
			mPendingPoint = accessPoint.copy();
			NbLog.d(TAG, "last connected need destory: "
					+ mCurrentStrategy.getAccessPoint());
			setActionState(NBWiFiState.WAITING_DISCONNECT_LAST);
			// 尝试主动断开策略
			if (mCurrentStrategy.offline()) {
				doOfflined(mCurrentStrategy, true);
			}
		} else {
			// 创建策略
			mCurrentStrategy = createConnectStrategy(accessPoint);
			String curProcessName = AndroidUtil.getCurrentProcessName();
			Logger.e(TAG, "curProcessName = " + curProcessName);
			if (mCurrentStrategy != null) {
				Logger.e(TAG,
						"strategy name = "
								+ mCurrentStrategy.getClass().toString());
			} else {
				Logger.e(TAG, "strategy == null");
			}
			NbLog.d(TAG, "new connect "
					+ (mCurrentStrategy != null ? mCurrentStrategy
							.getAccessPoint() : null));
			if (mCurrentStrategy != null && mCurrentStrategy.confirm()) {
				// 策略确认连接成功
				doConfirmed(mCurrentStrategy, true);
			} else {
				setActionState(NBWiFiState.WAITING_SERVER_CONFIRM);
			}
			mPendingPoint = null;
		}
	}

	/**
	 * Does nothing without a strategy. A synchronous offline tears down and disconnects at once.
	 * Otherwise OFFLINEING arms the 5 s MSG_WAIT_DISCONNECT_LAST, whose handler then runs the same
	 * teardown through doOfflined.
	 */
	public void disconnect() {
		if (null != mCurrentStrategy) {
			// 尝试主动断开策略
			if (mCurrentStrategy.offline()) {
				doOfflined(mCurrentStrategy, true);
			} else {
				setActionState(NBWiFiState.OFFLINEING);
			}
		}
	}

	// 连接状态变更
	private final static int TIMEOUT_WAIT_SWITCH_STATE = 200;
	private int loopDelay = 0;
	private final static int LOOP_DELAY_INC_STEP = 200;
	private final static int LOOP_CHECK_CONNECTED_STATUS = 70001;

	// 延时判断状态的处理
	private void delaySystemConnStateChanged() {
		// Re-reads the monitor 200 ms later instead of using the state carried by the broadcast.
		// This posted Runnable is not removed by any removeMessages call in this class.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				systemConnStateChanged();
			}
		}, TIMEOUT_WAIT_SWITCH_STATE);
	}

	private void loopCheckConnectedStatus() {
		// The poll delay grows by 200 ms each round: 200, 400, 600 and so on. After five polls
		// about 3000 ms have passed. loopDelay goes back to 0 once CONNECTED is seen or the
		// system is no longer connecting.
		loopDelay += LOOP_DELAY_INC_STEP;
		// Removing the previous poll first keeps at most one poll pending.
		mHandler.removeMessages(LOOP_CHECK_CONNECTED_STATUS);
		mHandler.sendEmptyMessageDelayed(LOOP_CHECK_CONNECTED_STATUS, loopDelay);
	}

	/**
	 * Keeps polling while the monitor reports any connecting state. Anything else ends the loop,
	 * and only CONNECTED is passed on, as an explicit state rather than a fresh read.
	 */
	private void doCheckConnectedStatus() {
		NBWiFiState curState = mWiFiMonitor.getState();
		NbLog.d(TAG, "doCheckConnectedStatus loopDelay: " + loopDelay
				+ " curState: " + curState);
		// 如果还没有CONNECTED则继续循环检测
		if (NBWiFiState.CONNECTING == curState
				|| NBWiFiState.CONNECTING_AUTH == curState
				|| NBWiFiState.CONNECTING_IPADDR == curState) {
			loopCheckConnectedStatus();
		} else {
			// 连接状态正常后停止循环检测
			loopDelay = 0;
			if (NBWiFiState.CONNECTED == curState) {
				systemConnStateChanged(NBWiFiState.CONNECTED);
			}
		}
	}

	private void systemConnStateChanged() {
		NBWiFiState curState = mWiFiMonitor.getState();
		systemConnStateChanged(curState);
	}

	/**
	 * Filters system reports against the cached stage. A brief IDLE while cached CONNECTING is
	 * dropped, so a connection that is starting is not torn down. Connecting or connected reports
	 * during LOGINING or CHECKING are dropped, so the login or check keeps running.
	 */
	private void systemConnStateChanged(NBWiFiState curState) {
		NbLog.d(TAG, "systemStateChanged " + mWiFiState + " with " + curState);
		if (mWiFiState == NBWiFiState.CONNECTING
				&& curState == NBWiFiState.IDLE) {
			NbLog.d(TAG, "drop");
			return;
		} else if ((mWiFiState == NBWiFiState.LOGINING || mWiFiState == NBWiFiState.CHECKING)
				&& (curState == NBWiFiState.CONNECTING
						|| curState == NBWiFiState.CONNECTING_AUTH
						|| curState == NBWiFiState.CONNECTING_IPADDR || curState == NBWiFiState.CONNECTED)) {
			NbLog.d(TAG, "drop");
			return;
		}
		if (mWiFiState == NBWiFiState.CONNECTED
				&& curState == NBWiFiState.CONNECTED) {
			if (mCurrentStrategy == null) { // 做容错处理
				doSystemConnected();
			} else {
				// 屏蔽后续的连接成功处理，防止又走了一遍Login&&CHECK
				NbLog.d(TAG, "drop");
			}
		} else if (curState == NBWiFiState.CONNECTED) {
			doSystemConnected();
		} else if (curState == NBWiFiState.DISCONNECTED) {
			doSystemDisconnected();
		} else if (curState == NBWiFiState.IDLE) {
			// IDLE tears down only after association. For example, cached WAITING_SERVER_CONFIRM
			// with system IDLE changes nothing.
			if (mWiFiState == NBWiFiState.CHECKED
					|| mWiFiState == NBWiFiState.CHECKING
					|| mWiFiState == NBWiFiState.LOGINING
					|| mWiFiState == NBWiFiState.CONNECTED) {
				destroy();
			}
		} else if (curState == NBWiFiState.DISABLED) {
			// Unlike destroy(), this path does not call onSysDisconnect and ends in DISABLED
			// rather than IDLE.
			if (mCurrentStrategy != null) {
				mCurrentStrategy.destory();
				clearSharedPassword();
			}
			mCurrentStrategy = null;
			mPendingPoint = null;
			setActionState(NBWiFiState.DISABLED);
		} else {
			// 创建当前连接策略
			if (null == mCurrentStrategy) {
				// Any other report (the connecting states and so on) adopts the system's
				// connection if there is no strategy yet, then mirrors the reported state.
				mCurrentStrategy = createConnectStrategy();
				if (mCurrentStrategy != null) {
					Logger.d(TAG, "2 mCurrentStrategy = "
							+ mCurrentStrategy.toString());
				}
			}
			setActionState(curState);
		}
	}

	// 策略：确认接口
	private final NBIConnectCallback mConnectCallback = new NBIConnectCallback() {

		@Override
		public void onConfirmed(NBIConnectStrategy strategy, boolean confirmed) { // 策略确认结果回调
			doConfirmed(strategy, confirmed);
		}

		@Override
		public void onLogined(NBIConnectStrategy strategy, boolean loginSuccess) {
			doLogined(strategy, loginSuccess);
		}

		@Override
		public void onOfflined(NBIConnectStrategy strategy,
				boolean offlineSuccess) {
			doOfflined(strategy, offlineSuccess);
		}

		@Override
		public void onChecked(NBIConnectStrategy strategy, boolean checkSuccess) {
			doChecked(strategy, checkSuccess);
		}

		@Override
		public void onFailed(NBIConnectStrategy strategy, int errorCode) {
			doFailed(strategy, errorCode);
		}
	};

	// 授权连接策略
	private void doConfirmed(NBIConnectStrategy strategy, boolean confirmed) {
		NbLog.d(TAG, "doConfirmed " + strategy + " mstate:" + mWiFiState);
		mHandler.removeMessages(MSG_WAIT_SERVER_CONFIRM); // 无论授权结果,取消确认超时
		// 重新检查基础条件
		if (mWiFiState != NBWiFiState.DISABLED && mCurrentStrategy != null) {
			if (confirmed) {
				// 设置连接超时
				setActionState(NBWiFiState.CONNECTING);
				// 授权成功,连接
				strategy.connect();
			} else {
				setActionState(NBWiFiState.IDLE);
				// 授权不成功
				NBFailReason reason = ((NBAbstractConnectStrategy) strategy)
						.getResult();
				errComfirm(reason);
			}
		}
	}

	// 连接成功
	private void doSystemConnected() { // 连接成功,处理登录
		// If the system joined a different SSID than the strategy's AP, the old strategy is
		// destroyed (which sets IDLE) and a new one is built for the actual connection.
		if (mCurrentStrategy == null) {
			mCurrentStrategy = createConnectStrategy(); // 连接状态断开或发生了变化时
		} else {
			AccessPoint accessPoint = mCurrentStrategy.getAccessPoint();
			WifiInfo info = mWiFiMonitor.getWifiInfo();
			if (info != null) {
				if (!accessPoint.ssid().equals(
						AccessPoint.removeDoubleQuotes(info.getSSID()))) {
					NbLog.d(TAG, "doSystemConnected. ssid not equals.");
					// 已连接的热点与策略不一致，重新创建策略
					destroy();
					mCurrentStrategy = createConnectStrategy();
				}
			}
		}

		NbLog.d(TAG, "doSystemConnected " + mCurrentStrategy);
		mHandler.removeMessages(MSG_WAIT_CONNECTING); // 取消连接超时消息
		// Without a strategy the stage is left unchanged and no login starts.
		if (mCurrentStrategy != null) {
			setActionState(NBWiFiState.CONNECTED);
			if (null != mCurrentStrategy.getAccessPoint()) {
				// Stores the AP's bssid under the key "connect_wifi_ssid", then merges the
				// database record for this AP into the AP.
				PreferenceUtils.setString(mContext,
						"connect_wifi_ssid",
						mCurrentStrategy.getAccessPoint().bssid());
				if (mWifiDB != null) {
					// 更新数据库的信息
					mCurrentStrategy.getAccessPoint().update(
							mWifiDB.get(mCurrentStrategy.getAccessPoint()));
				}
			}

			// 执行登录
			Logger.e(TAG,
					"nbconnectmanager call mCurrentStrategy.login() : mCurrentStrategy =  "
							+ mCurrentStrategy.toString());
			// A synchronous login goes straight to the check stage; otherwise LOGINING arms a 40 s
			// timeout. If login throws, the failure is reported with detail 13, the same code the
			// login timeout uses.
			try {
				if (mCurrentStrategy.login()) {
					doLogined(mCurrentStrategy, true);
				} else {
					setActionState(NBWiFiState.LOGINING);
				}
			} catch (Throwable e) {
				String msg = "partner wifi, login error ";
				if (e != null) {
					msg += e.toString();
				}
				Logger.e(TAG, msg);
				mHandler.removeMessages(MSG_WAIT_LOGINING);
				NBFailReason reason = new NBFailReason();
				reason.errnoDetail = 13;
				errTimeout(reason);
			}
		}
	}

	// 断开连接
	private void doSystemDisconnected() {
		NbLog.d(TAG, "doSystemDisconnected " + mWiFiState);
		// WAITING_DISCONNECT_LAST means connectInner is switching APs. The old strategy is
		// finished and nulled before the pending AP gets its strategy, mirroring the create path
		// in connectInner. Any other disconnect tears everything down to IDLE.
		if (mWiFiState == NBWiFiState.WAITING_DISCONNECT_LAST) {
			// 上一个连接已断开，取消断开超时
			mHandler.removeMessages(MSG_WAIT_DISCONNECT_LAST);
			if (null != mCurrentStrategy) {
				mCurrentStrategy.onSysDisconnect();
				mCurrentStrategy.destory();
				clearSharedPassword();
				mCurrentStrategy = null;
			}
			if (null != mPendingPoint) {
				// 创建当前连接的策略
				mCurrentStrategy = createConnectStrategy(mPendingPoint);
				NbLog.d(TAG, "new connect ap: " + mPendingPoint
						+ " mCurrentStrategy: " + mCurrentStrategy);
				if (mCurrentStrategy != null && mCurrentStrategy.confirm()) {
					doConfirmed(mCurrentStrategy, true);
				} else {
					setActionState(NBWiFiState.WAITING_SERVER_CONFIRM);
				}
				mPendingPoint = null;
			} else {
				setActionState(NBWiFiState.IDLE);
			}
		} else {
			destroy();
		}
	}

	/**
	 * Only counts failures during CONNECTING or CONNECTING_AUTH. Trace: mFailCount 0 becomes 1, so
	 * the strategy reconnects once; the next failure gives 2, which is more than 1, so the
	 * authentication failure is reported.
	 */
	private void doSystemAuthenticateFail() {
		NbLog.d(TAG, "doSystemAuthenticateFail " + mWiFiState);
		if (mWiFiState == NBWiFiState.CONNECTING_AUTH
				|| mWiFiState == NBWiFiState.CONNECTING) {
			// 认证失败后允许再认证连接一次
			mFailCount++;
			if (mFailCount > 1) { // 第二次，切记mFailCount最后记得执行清0操作
				mHandler.removeMessages(MSG_WAIT_CONNECTING);
				// 认证失败
				errAuthenticateFail();
			} else {
				// 仅仅在最初的一次重新连接操作
				// 设置连接超时
				setActionState(NBWiFiState.CONNECTING);
				// 重复连接一次
				mCurrentStrategy.connect();
			}
		}
	}

	/**
	 * A synchronous check finishes at once; otherwise CHECKING arms a 30 s timeout. A failed login
	 * reports the strategy's own result through errTimeout.
	 */
	private void doLogined(NBIConnectStrategy strategy, boolean loginSuccess) {
		NbLog.d(TAG, "doLogined " + strategy + " mstate:" + mWiFiState);
		mHandler.removeMessages(MSG_WAIT_LOGINING); // 登录结果无论，取消登录超时
		// 重新检查基础条件
		if (mWiFiState != NBWiFiState.DISABLED && mCurrentStrategy != null) {
			if (loginSuccess) {
				if (strategy.check()) {
					doChecked(strategy, true);
				} else {
					// 设置检测超时
					setActionState(NBWiFiState.CHECKING);
				}
			} else {
				NBFailReason reason = ((NBAbstractConnectStrategy) strategy)
						.getResult();
				errTimeout(reason);
			}
		}
	}

	/**
	 * Only moves to CHECKED once the guards pass. The outcome used afterwards is the strategy's
	 * mCheckResult, which onWifiConnChange reads.
	 */
	private void doChecked(NBIConnectStrategy strategy, boolean checkSuccess) {
		NbLog.d(TAG, "doChecked " + strategy + " mstate:" + mWiFiState);
		mHandler.removeMessages(MSG_WAIT_CHECKING); // 无论检测结果，取消检测超时
		// 重新检查基础条件
		if (mWiFiState != NBWiFiState.DISABLED && mCurrentStrategy != null) {
			setActionState(NBWiFiState.CHECKED);
		}
	}

	/**
	 * Outside a switch this is a full teardown plus a system disconnect. During
	 * WAITING_DISCONNECT_LAST it disconnects and then runs doSystemDisconnected directly, without
	 * waiting for the system event, so the pending AP is connected next.
	 */
	private void doOfflined(NBIConnectStrategy strategy, boolean offlineSuccess) {
		NbLog.d(TAG, "doOfflined " + strategy + " mstate:" + mWiFiState);
		if (mWiFiState != NBWiFiState.WAITING_DISCONNECT_LAST) {
			setActionState(NBWiFiState.IDLE);
			destroy();
			mWiFiMonitor.disconnect();
		} else {
			mWiFiMonitor.disconnect();
			doSystemDisconnected();
		}
	}

	/**
	 * A strategy-reported error is always reported with detail 17, whatever errorCode it carries,
	 * and is followed by teardown and a system disconnect.
	 */
	private void doFailed(NBIConnectStrategy strategy, int errorCode) {

		NBFailReason reason = new NBFailReason();
		reason.errnoDetail = 17;
		// The report uses the point of the strategy that raised the failure.
		dispatchFail(strategy != null ? strategy.getAccessPoint() : null, reason);
		destroy();
		mWiFiMonitor.disconnect();
	}

	/**
	 * clearSharedPassword reads mCurrentStrategy, so it must run before the field is nulled. Ends
	 * in IDLE, which also schedules the restore pass through onWifiConnChange.
	 */
	private void destroy() {
		NbLog.d(TAG, "destroy");
		if (mCurrentStrategy != null) {
			mCurrentStrategy.onSysDisconnect();
			mCurrentStrategy.destory();
			clearSharedPassword();
		}
		mCurrentStrategy = null;
		mPendingPoint = null;
		setActionState(NBWiFiState.IDLE);
	}

	// 移除由本应用创建的热点配置
	private void clearSharedPassword() {
		// Removes the system network only for APs flagged connectedByMe and with a non-empty SSID;
		// the user's own saved networks are kept.
		if (mCurrentStrategy != null) {
			AccessPoint ap = mCurrentStrategy.getAccessPoint();
			if (ap != null && !TextUtils.isEmpty(ap.ssid())
					&& ap.connectedByMe()) {
				mWiFiMonitor.removeNetwork(ap.ssid());
			}
		}
	}

	// 注册监听器
	public void registerWifiConnectListener(NBConnectListener listener) {
		// Creates the list lazily and ignores a listener that is already registered.
		if (mConnectListeners == null) {
			mConnectListeners = new ArrayList<NBConnectListener>();
		}
		if ((mConnectListeners != null)
				&& (!mConnectListeners.contains(listener))) {
			mConnectListeners.add(listener);
		}
	}

	// 取消监听器
	public void unregisterWifiConnectListener(NBConnectListener listener) {
		if (mConnectListeners != null) {
			mConnectListeners.remove(listener);
		}
	}

	// 设置当前连接状态，修改连接超时机制
	private void setActionState(NBWiFiState state) {
		// Unchanged states are skipped, except CONNECTED, which is always re-dispatched. Each
		// timed stage goes through sendMessage, which replaces any earlier stage timeout. IDLE,
		// CHECKED, DISABLED and CONNECTED arm nothing and cancel nothing, so callers remove the
		// relevant timer before moving to them.
		if (state != mWiFiState || state == NBWiFiState.CONNECTED) { // CONNECTED状态总是处理
			if (state == NBWiFiState.WAITING_DISCONNECT_LAST) {
				sendMessage(MSG_WAIT_DISCONNECT_LAST,
						TIMEOUT_WAIT_DISCONNECT_LAST);
			} else if (state == NBWiFiState.WAITING_SERVER_CONFIRM) {
				sendMessage(MSG_WAIT_SERVER_CONFIRM,
						TIMEOUT_WAIT_SERVER_CONFIRM);
			} else if (state == NBWiFiState.CONNECTING
					|| state == NBWiFiState.CONNECTING_AUTH
					|| state == NBWiFiState.CONNECTING_IPADDR) {
				sendMessage(MSG_WAIT_HANGS_GROUP, TIMEOUT_WAIT_HANGS_GROUP);
				sendMessage(MSG_WAIT_CONNECTING, getConnectTimeout());
			} else if (state == NBWiFiState.LOGINING) {
				sendMessage(MSG_WAIT_LOGINING, TIMEOUT_WAIT_LOGINING);
			} else if (state == NBWiFiState.CHECKING) {
				sendMessage(MSG_WAIT_CHECKING, TIMEOUT_WAIT_CHECKING);
			} else if (state == NBWiFiState.OFFLINEING) {
				sendMessage(MSG_WAIT_DISCONNECT_LAST,
						TIMEOUT_WAIT_DISCONNECT_LAST);
			}
			NbLog.d(TAG, "ActionState：" + mWiFiState + " ->" + state);
			mWiFiState = state;
			// connect change; it also fires the event
			onWifiConnChange(state);
		}
	}

	// 延迟恢复WiFi配置
	private void prepareRestoreWifi(AccessPoint ap) {
		// Keeps a single pending restore; a later call replaces the earlier one together with its
		// AP. The AP travels in msg.obj.
		mHandler.removeMessages(MSG_RESTORE_WIFI_STATE);
		// 延迟5秒
		final int delayMs = 5 * 1000;
		mHandler.sendMessageDelayed(
				mHandler.obtainMessage(MSG_RESTORE_WIFI_STATE, ap), delayMs);
	}

	// 取消恢复WiFi配置
	private void removeRestoreWifiMsg() {
		mHandler.removeMessages(MSG_RESTORE_WIFI_STATE);
	}

	/**
	 * Only formats today's date and logs once the date string is not null.
	 */
	private void showOperateSuccessedOutside(Context context) {
		String date = DateTimeUtil.DF_YYYYMMDD.format(new Date(System.currentTimeMillis()));
		if (!TextUtils.equals(date, null)) {
			Logger.i(TAG, "showOperateSuccessedOutside");
		}
	}

	// 状态变化,影响通知内容
	public void onWifiConnChange(NBWiFiState state) {
		// Both CHECKED and IDLE schedule the restore pass with no AP, so restoreWifiEnable falls
		// back to the current strategy's SSID, if any.
		if ((state == NBWiFiState.CHECKED) || (state == NBWiFiState.IDLE)) {
			prepareRestoreWifi(null);
		}
		if (NBWiFiState.CHECKED == state) {
			AccessPoint accessPoint = getCurrentAccessPoint();
			if (null != accessPoint) {
				NBNetCheckResult checkResult = getCurrentCheckResult();
				// Reached only with a current strategy, since getCurrentAccessPoint returned
				// non-null. resConnectivity 0 can show the outside notice and requests a location;
				// 0 or 2 lowers the AP's failure count, and 1 raises it. A checking timeout sets
				// 1, so it counts as a failure here.
				if ((checkResult.resConnectivity == 0)
						&& WifiIdentify.isOperator(accessPoint)
						&& (!accessPoint.isAutoConnecting())
						&& (!Util.isTopActivity(mContext))) {
					showOperateSuccessedOutside(mContext);
				}

				if (checkResult.resConnectivity == 0) { // 连接成功,请求定位
					locationObj.getInstance(mContext).location(-1L, 100L);
				}
				// 网络检测成功,减少失败次数;检测失败,增加失败次数
				if ((checkResult.resConnectivity == 0)
						|| (checkResult.resConnectivity == 2)) {
					mListManager.reduceFailedTimes(accessPoint.ssid());

				} else if (checkResult.resConnectivity == 1) {
					mListManager.addFailedTimes(accessPoint.ssid());
				}
			}
		}

		dispatchWifiConnStateChanged(state);
	}

	/**
	 * Cancels all six stage timeouts before posting the new one, so each call leaves exactly one
	 * of them pending. The poll and restore messages are not affected.
	 */
	private void sendMessage(int what, int finalTimeout) {
		// 取消其它超时判断
		mHandler.removeMessages(MSG_WAIT_DISCONNECT_LAST);
		mHandler.removeMessages(MSG_WAIT_SERVER_CONFIRM);
		mHandler.removeMessages(MSG_WAIT_CONNECTING);
		mHandler.removeMessages(MSG_WAIT_LOGINING);
		mHandler.removeMessages(MSG_WAIT_CHECKING);
		mHandler.removeMessages(MSG_WAIT_HANGS_GROUP);
		mHandler.sendEmptyMessageDelayed(what, finalTimeout);
	}

	// 分发WiFi连接状态改变
	private void dispatchWifiConnStateChanged(NBWiFiState state) {
		if (mConnectListeners != null) {
			ArrayList<NBConnectListener> listeners = new ArrayList<NBConnectListener>(
					mConnectListeners);
			Iterator<NBConnectListener> it = listeners.iterator();
			while (it.hasNext()) {
				NBConnectListener listener = it.next();
				listener.onWifiConnChange(state);
			}
		}
	}

	// 分发WiFi状态改变
	private void dispatchWifiStateChanged(int state) {
		if (mConnectListeners != null) {
			ArrayList<NBConnectListener> listeners = new ArrayList<NBConnectListener>(
					mConnectListeners);
			Iterator<NBConnectListener> it = listeners.iterator();
			while (it.hasNext()) {
				NBConnectListener listener = it.next();
				listener.onWifiStateChange(state);
			}
		}
	}

	// 分发连接错误
	private void dispatchFail(AccessPoint accessPoint, NBFailReason reason) {
		/**
		 * 可能发生错误拿不到SSID的可能
		 */
		if (accessPoint != null) {
			mListManager.addFailedTimes(accessPoint.ssid());
		}

		if (reason.errnoDetail == 15) {
			mListManager.nofityPasswordWrong(accessPoint);
		}
		prepareRestoreWifi(accessPoint);
		if (mConnectListeners != null) {
			ArrayList<NBConnectListener> listeners = new ArrayList<NBConnectListener>(
					mConnectListeners);
			Iterator<NBConnectListener> it = listeners.iterator();
			while (it.hasNext()) {
				NBConnectListener listener = it.next();
				listener.onFail(accessPoint, reason);
			}
		}
	}

	// 授权失败
	private void errComfirm(NBFailReason reason) {
		// The AP is read before destroy() nulls the strategy.
		dispatchFail((null != mCurrentStrategy ? mCurrentStrategy
				.getAccessPoint() : null), reason);
		destroy();
	}

	// 连接/登录/检测超时
	private void errTimeout(NBFailReason reason) {
		// Captures the AP and then ends the strategy with destory only; onSysDisconnect and
		// clearSharedPassword are not called on this path.
		AccessPoint accessPoint = null;
		if (null != mCurrentStrategy) {
			accessPoint = mCurrentStrategy.getAccessPoint();
			mCurrentStrategy.destory();
			mCurrentStrategy = null;
		}
		dispatchFail(accessPoint, reason);
		setActionState(NBWiFiState.IDLE);
	}

	// 连接认证失败
	private void errAuthenticateFail() {
		if (null != mCurrentStrategy) {
			// 连接失败后清除保存的BSSID
			PreferenceUtils.setString(mContext,
					"user_connect_wifi_bssd", "");

			NBFailReason reason = new NBFailReason();
			reason.errnoDetail = 15;
			dispatchFail(mCurrentStrategy.getAccessPoint(), reason);
			destroy();
			mWiFiMonitor.disconnect();
		}
	}

	/**
	 * Reads the preferred connecting timeout in milliseconds. Values at or below 6000 become
	 * 20000: for example, 5000 gives 20000 and 30000 stays 30000.
	 */
	private int getConnectTimeout() {
		int timeout = PreferenceUtils.getInt(mContext,
				"connect_timeout");
		if (timeout <= 6000)
			timeout = 20000;
		return timeout;
	}

	public NBNetCheckResult getCurrentCheckResult() {
		NBAbstractConnectStrategy strategy = (NBAbstractConnectStrategy) getCurrentConnectStrategy();
		return strategy == null ? NBNetCheckResult.DEFAULT
				: strategy.mCheckResult;
	}

	// 各阶段超时处理
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			NBFailReason reason = new NBFailReason();
			switch (msg.what) {
			case MSG_WAIT_DISCONNECT_LAST:
				NbLog.d(TAG, "disconnect timeout");
				// 断开前面连接超时(系统发生的断开连接时)
				if (mCurrentStrategy != null) {
					// Shared by the switch wait and OFFLINEING. doOfflined either continues to the
					// pending AP or tears down, depending on the cached stage.
					doOfflined(mCurrentStrategy, true);
				}
				break;
			case MSG_WAIT_SERVER_CONFIRM:
				NbLog.d(TAG, "ser_confirm timeout");
				reason.errnoDetail = 11;
				reason.errmsg = "(错误:1001)";
				errTimeout(reason);
				break;
			case MSG_WAIT_CONNECTING: // 连接超时，二次重新连接
				// A connect timeout that arrives after the system is already CONNECTED is treated
				// as the missed connected event rather than as a failure.
				if (NBWiFiState.CONNECTED == mWiFiMonitor.getState()) {
					systemConnStateChanged();
				} else {
					timeoutHandle(reason);
				}
				break;
			case MSG_WAIT_LOGINING:
				NbLog.d(TAG, "logining timeout");
				reason.errnoDetail = 13;
				errTimeout(reason);
				break;
			case MSG_WAIT_CHECKING:
				NbLog.d(TAG, "checking timeout");
				// 检测超时就算成功了
				if (null != mCurrentStrategy) {
					// The check result is marked 1 before finishing the check stage, and
					// onWifiConnChange then counts it as a failure.
					NBNetCheckResult result = ((NBAbstractConnectStrategy) mCurrentStrategy).mCheckResult;
					if (null != result) {
						result.resConnectivity = 1;
					}
					doChecked(mCurrentStrategy, true);
				}
				break;
			case LOOP_CHECK_CONNECTED_STATUS:
				doCheckConnectedStatus();
				break;
			// 恢复WiFi配置
			case MSG_RESTORE_WIFI_STATE: {
				AccessPoint ap = null;
				// A non-AccessPoint object is dropped and the restore runs with null.
				if (null != msg.obj) {
					try {
						ap = (AccessPoint) msg.obj;
					} catch (Throwable t) {
					}
				}
				restoreWifiEnable(ap);
				break;
			}
			case MSG_WAIT_HANGS_GROUP: { // 此时Hangs
				NbLog.d(TAG, " Timeout MSG_WAIT_HANGS_GROUP");
				// No handshake message arrived within 6 s, so the link is dropped and the strategy
				// connects again.
				mWiFiMonitor.disconnect();
				if (mCurrentStrategy != null) {
					mCurrentStrategy.connect();
				}
				break;
			}

			}
		}

		// With the "connect_timeout_retry" preference on, the first timeout since connect()
		// reconnects to a copy of the AP with network id -1. mCurrentStrategy is nulled first, so
		// connectInner takes the create path instead of the disconnect-last path. Any later
		// timeout, or a missing AP, is reported.
		private void timeoutHandle(NBFailReason reason) {
			AccessPoint currentAccessPoint = mCurrentStrategy != null ? mCurrentStrategy
					.getAccessPoint() : null;
			if (PreferenceUtils
					.getBoolean(mContext,
							"connect_timeout_retry", false)) {
				if (mRetryCount == 0 && currentAccessPoint != null) {
					// 重新连接
					mCurrentStrategy = null;
					mWiFiMonitor.disconnect();
					AccessPoint temp = currentAccessPoint.copy();
					temp.setNetworkId(-1);
					connectInner(temp);
					mRetryCount++;
				} else {
					errTimeoutReason(reason, currentAccessPoint);
				}
			} else {
				errTimeoutReason(reason, currentAccessPoint);
			}
		}

		private void errTimeoutReason(NBFailReason reason,
				AccessPoint currentAccessPoint) {
			// Timeouts on a weak-signal AP are reported with 16, and all others with 12.
			if (currentAccessPoint != null && currentAccessPoint.isLowSignal()) {
				NbLog.d(TAG, "connecting timeout low signal");
				reason.errnoDetail = 16;
			} else {
				NbLog.d(TAG, "connecting timeout");
				reason.errnoDetail = 12;
			}
			errTimeout(reason);
		}
	};

	// 主动获取当前连接AP
	public AccessPoint getCurrentAccessPoint() {
		// Each call also refreshes the AP's info through the list manager, so this read has a side
		// effect.
		NBAbstractConnectStrategy strategy = (NBAbstractConnectStrategy) getCurrentConnectStrategy();
		AccessPoint accessPoint = null;
		if (strategy != null) {
			accessPoint = strategy.mAccessPoint;
		}
		if (null != accessPoint) {
			mListManager.updateAccessPointInfo(accessPoint);
		}
		return accessPoint;
	}

	public void refreshAPInfo() {
		NBAbstractConnectStrategy nbAbstractConnectStrategy = (NBAbstractConnectStrategy) getCurrentConnectStrategy();
		if (null != nbAbstractConnectStrategy
				&& null != nbAbstractConnectStrategy.getNbNetCheck()) {
			// Does nothing when there is no strategy or it has no net check.
			nbAbstractConnectStrategy.getNbNetCheck().refreshAPInfo();
		}
	}

	/**
	 * Saved open networks (KeyMgmt NONE with an empty first WEP key) are removed, except the one
	 * whose SSID equals reAp. Disabled networks are re-enabled with disableOthers false, so no
	 * other network is switched off. With no AP given and no current strategy, reAp stays null and
	 * every open saved network is removed.
	 */
	public void restoreWifiEnable(AccessPoint innerReAp/* 新增的重新连接的AP */) {
		List<WifiConfiguration> allConfigs = null;
		try {
			allConfigs = getWifiManager().getConfiguredNetworks();
		} catch (Throwable e) {
			if (e != null && Constants.LOG_ENABLE) {
				Logger.e(TAG, "getConfiguredNetworks : " + e.getMessage());
			}
		}
		if (allConfigs == null) {
			Logger.d(TAG, "allConfigs: " + allConfigs);
			return;
		}
		String reAp = null;
		if (innerReAp != null) {
			reAp = innerReAp.ssid();
		} else {
			NBAbstractConnectStrategy strategy = (NBAbstractConnectStrategy) getCurrentConnectStrategy();
			if (strategy != null && strategy.mAccessPoint != null) {
				reAp = strategy.mAccessPoint.ssid();
			} else {
				Logger.d(TAG, "strategy: " + strategy);
			}
		}
		Iterator<WifiConfiguration> itrConfig = allConfigs.iterator();
		while (itrConfig.hasNext()) {
			WifiConfiguration config = itrConfig.next();
			if (config != null
					&& WifiConfiguration.INVALID_NETWORK_ID != config.networkId) {
				// 接下来根据SSID分别进行处理
				String ssid = AccessPoint.removeDoubleQuotes(config.SSID);
				// 开放式AP加密类型为none的AP,并且wep密码为空,且不是要重新连接的AP
				if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
						&& TextUtils.isEmpty(config.wepKeys[0])
						&& !ssid.equals(reAp)) {
					getWifiManager().removeNetwork(config.networkId);
					continue;
				}
				if (WifiConfiguration.Status.DISABLED == config.status) {
					getWifiManager().enableNetwork(config.networkId, false);
				}
			}
		}
	}

	public String getUsedTime() {
		NBIConnectStrategy currentConnectStrategy = getCurrentConnectStrategy();
		// Null when no strategy is active; otherwise the strategy's own value.
		return currentConnectStrategy == null ? null
				: currentConnectStrategy.getUseTime();
	}
}
