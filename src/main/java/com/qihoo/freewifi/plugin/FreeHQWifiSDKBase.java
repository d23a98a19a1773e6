/*
 * Holds the shared SDK state, the context, sync manager, wifi monitor and auto-connect finder, and
 * forwards messages to an optional handler. A subclass sets mIsOpenSync before calling init, since
 * init registers sync only when it is true; disposeImpl must follow init, because it uses the
 * monitor and sync manager without a null check.
 */
package com.qihoo.freewifi.plugin;

import android.content.Context;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.NBWiFiMonitor;
import com.qihoo.freewifi.plugin.nb.auto.AutoConnectWiFiFinder;
import com.qihoo.freewifi.plugin.nb.sync.SyncConfig;
import com.qihoo.freewifi.plugin.nb.sync.SyncManager;

public abstract class FreeHQWifiSDKBase {

    public interface MsgHandler {
        public void handleMessage(int what, String msg);
    }

    protected FreeHQWifiSDKBase(Context context, String channel) {
        mContext = context;
        // Writes the shared channel, so later readers of Constants.CHANNEL see the value given
        // here.
        Constants.CHANNEL = channel;
    }

    public static FreeHQWifiSDKBase getInstance() {
        return mInstance;
    }

    public static Context getContext() {
        return (mInstance != null) ? mInstance.mContext : null;
    }

    public static final String TAG = "FreeHQWifiSDKBase";

    /**
     * Public mutable static, assigned by FreeHQWifiSDK.initialize and not cleared by dispose.
     */
    public static FreeHQWifiSDKBase mInstance;
    protected Context mContext;
    protected SyncManager mSyncManager;
    protected boolean mIsOpenSync;
    protected NBWiFiMonitor mMonitor;
    private AutoConnectWiFiFinder mWifiFinder;
    protected MsgHandler mMsgHandler;


    protected void init() {
        Logger.d(TAG, "FreeHQWifiSDKBase init");

        mSyncManager = new SyncManager(mContext);
        mSyncManager.initData();
        if (mIsOpenSync) {
            mSyncManager.register(mContext);
        }
        mWifiFinder = new AutoConnectWiFiFinder(mContext);
        mMonitor = new NBWiFiMonitor(mContext);
        mMonitor.init();
    }

    protected void disposeImpl() {
        Logger.d(TAG, "FreeHQWifiSDKBase disposeImpl");

        mMonitor.dispose();
        mMonitor = null;
        if (mIsOpenSync) {
            if (mSyncManager != null) {
                mSyncManager.unRegister();
            }
        }

        mSyncManager.dispose();
    }

    public AutoConnectWiFiFinder getWifiFinder() {
        return mWifiFinder;
    }

    /**
     * Before init mSyncManager is null, so this throws NullPointerException.
     */
    public SyncConfig getConfig() {
        return mSyncManager.getConfig();
    }

    /**
     * 是否使用日志
     */
    public static void setIsUseLog(boolean isUse) {
        // Both switches take the same value, so logging and debug output cannot be set apart
        // through this method.
        Constants.LOG_ENABLE = isUse;
        Constants.DBG_ENABLE = isUse;
    }

    protected final void setMsgHandlerInner(MsgHandler handler) {
        mMsgHandler = handler;
    }

    /**
     * Messages are dropped while no handler is set, including after FreeHQWifiSDK's disposeImpl
     * clears it.
     */
    public void handleMessage(int what, String msg) {
        if (mMsgHandler != null) {
            mMsgHandler.handleMessage(what, msg);
        }
    }

    public SyncManager getSyncManager() {
        return mSyncManager;
    }
}
