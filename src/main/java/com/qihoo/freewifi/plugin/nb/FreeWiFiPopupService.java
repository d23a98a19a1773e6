/*
 * Wraps one PopHSMNotifManager and manages its lifecycle from a Context. The manager is created
 * lazily by whichever of setPopWindow, setNBManger or start runs first, and later calls reuse it.
 * start calls init on the manager and dispose calls dispose on it, and the mIsRunning flag stops
 * either call from repeating.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.pop.PopHSMNotifManager;
import com.qihoo.freewifi.plugin.pop.WifiPopWindow;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class FreeWiFiPopupService {
	private static final String TAG = "FreeWiFiCoreService";
	Context mContext;
	private PopHSMNotifManager mNBNotificationManager;
	/**
	 * True between start and dispose; a second start or a dispose before start only logs and
	 * returns.
	 */
	private AtomicBoolean mIsRunning = new AtomicBoolean(false);

	public FreeWiFiPopupService(Context context) {
		mContext = context;
	}

	public void setPopWindow(WifiPopWindow wifiPopWindow) throws NullPointerException {
		if (wifiPopWindow == null) {
			throw new NullPointerException("setPopWindow -> param window can not be null");
		} else {
			// Lazy creation means the window can be set before or after start and still reach the
			// same manager.
			if (mNBNotificationManager == null) {
				mNBNotificationManager = new PopHSMNotifManager(mContext);
			}
			mNBNotificationManager.setPopWindow(wifiPopWindow);
		}
	}

	public void setNBManger(NBListManager nbListManager, NBConnectManager nbConnectManager) {
		if (nbListManager == null) {
			throw new NullPointerException("setNBManger -> param listManager can not be null");
		}
		if (nbConnectManager == null) {
			throw new NullPointerException("setNBManger -> param connManager can not be null");
		}
		if (mNBNotificationManager == null) {
			mNBNotificationManager = new PopHSMNotifManager(mContext);
		}
		mNBNotificationManager.setNBManager(nbListManager, nbConnectManager);
	}

	public void start() {
		if (mIsRunning.get()) {
			Logger.d(TAG, "PopHSMNotifManager is running, quit");
			return;
		}
		// The flag is set before init, so a concurrent second start sees it as running even if
		// init is still working.
		mIsRunning.set(true);
		Logger.d(TAG, "onCreate enter  freewifipopcore in process of " + AndroidUtil.getCurrentProcessName());
		if (mNBNotificationManager == null) {
			mNBNotificationManager = new PopHSMNotifManager(mContext);
		}
		mNBNotificationManager.init();
	}

	public void dispose() {
		if (!mIsRunning.get()) {
			Logger.d(TAG, "PopHSMNotifManager is not running, quit");
			return;
		}
		mIsRunning.set(false);
		// start always created the manager before setting the flag, so it is non-null here; any
		// error from its dispose is swallowed.
		try {
			mNBNotificationManager.dispose();
		} catch (Throwable e) {
		}
	}
}
