/*
 * Starts and stops a process-wide SDK singleton that builds a list manager, a connect manager and
 * a popup service by reflection from class names, checking each for null before use. initialize
 * creates the single instance on first call and runs init, where the base first sets up sync and
 * the wifi monitor; getWifiService hands out the reflected objects by type string; dispose tears
 * them down and lets initialize run again. doSafeCheck starts a security-check task for one access
 * point.
 */
package com.qihoo.freewifi.plugin;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.guard.OnConnectedCheck;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.NBNetCheckSecurityTask;
import com.qihoo.freewifi.plugin.nb.NBWiFiMonitor;
import com.qihoo.freewifi.plugin.nb.sync.SyncManager;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.ReflectUtil;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.ThreadPoolExecutorConfig;
import com.qihoo.freewifi.plugin.utils.WifiDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 高质量WiFi核心
 */
public class FreeHQWifiSDK extends FreeHQWifiSDKBase {

    private static final String TAG = TagUtils.Core.getFreeHQWifiSDK();
    private static final String CLS_PATH_CONN = "com.qihoo.freewifi.plugin.nb.NBConnectManager";
    private static final String CLS_PATH_LIST = "com.qihoo.freewifi.plugin.nb.NBListManager";
    private static final String CLS_PATH_POP = "com.qihoo.freewifi.plugin.nb.FreeWiFiPopupService";

    public static final String SERVICE_TYPE_CONN = "conn";
    public static final String SERVICE_TYPE_LIST = "list";
    public static final String SERVICE_TYPE_POP = "pop";

    /**
     * Stops a second initialize and a dispose without initialize; both methods are synchronized on
     * the class, so check and set cannot interleave between them.
     */
    private static AtomicBoolean sIsRunning = new AtomicBoolean(false);

    private Object mConnectManager;
    private Object mListManager;
    private Object mPopService;

    public static synchronized void initialize(Context context, String channel, boolean isOpenSync) {
        if (sIsRunning.get()) {
            Logger.d(TAG, "SDK has inited");
            return;
        }
        Logger.d(TAG, "SDK init");
        sIsRunning.set(true);

        // The instance is kept after dispose, so a later initialize reuses it with its first
        // context and channel, only updating mIsOpenSync and rerunning init.
        if (mInstance == null) {
            mInstance = new FreeHQWifiSDK(context, channel);
        }
        mInstance.mIsOpenSync = isOpenSync;
        mInstance.init();
    }

    private FreeHQWifiSDK(Context context, String channel) {
        super(context, channel);
        Logger.d(TAG, "cur process id " + AndroidUtil.getCurrentProcessName());
    }

    public static synchronized void dispose() {
        if (!sIsRunning.get()) {
            Logger.d(TAG, "SDK not init");
            return;
        }
        Logger.d(TAG, "SDK dispose");
        if (mInstance != null) {
            mInstance.disposeImpl();
            sIsRunning.set(false);
        }
    }

    /**
     * Before initialize mInstance is null and the handler is not stored.
     */
    public static void setMsgHandler(MsgHandler handler) {
        if (mInstance != null) {
            mInstance.setMsgHandlerInner(handler);
        }
    }

    public static Object getWifiService(String serviceType) {
        Object ret = null;
        if (mInstance != null) {
            ret = ((FreeHQWifiSDK) mInstance).getWifiServiceInner(serviceType);
        }
        return ret;
    }

    /**
     * An empty or unknown type string returns null, and so does a type whose object was not
     * created.
     */
    private Object getWifiServiceInner(String serviceType) {
        Object ret = null;
        if (!TextUtils.isEmpty(serviceType)) {
            if (TextUtils.equals(serviceType, SERVICE_TYPE_CONN)) {
                ret = mConnectManager;
            } else if (TextUtils.equals(serviceType, SERVICE_TYPE_LIST)) {
                ret = mListManager;
            } else if (TextUtils.equals(serviceType, SERVICE_TYPE_POP)) {
                ret = mPopService;
            }
        }
        return ret;
    }

    @Override
    protected void init() {
        // Must run first: it creates mMonitor and mSyncManager, which the code below passes on and
        // registers with.
        super.init();
        Logger.d(TAG, "FreeHQWifiSDK init");

        WifiDatabase db = new WifiDatabase(mContext);
        // The list manager is built first because the connect manager's constructor takes it; all
        // share one WifiDatabase and the monitor from super.init.
        mListManager = ReflectUtil.newInstance(CLS_PATH_LIST, new Class[]{Context.class,
                WifiDatabase.class, NBWiFiMonitor.class}, new Object[]{mContext, db, mMonitor});

        if (mListManager != null) {
            mConnectManager = ReflectUtil.newInstance(CLS_PATH_CONN, new Class[]{Context.class,
                    WifiDatabase.class, NBWiFiMonitor.class, ReflectUtil.getClass(CLS_PATH_LIST)},
                    new Object[]{mContext, db, mMonitor, mListManager});
        }

        mPopService = ReflectUtil.newInstance(CLS_PATH_POP, new Class[]{Context.class},
                new Object[]{mContext});

        // The popup service is linked to both managers only when all three objects exist.
        if (mPopService != null && mListManager != null && mConnectManager != null) {
            ReflectUtil.invokeMethod(mPopService, "setNBManger", new Class[]{
                    ReflectUtil.getClass(CLS_PATH_LIST), ReflectUtil.getClass(CLS_PATH_CONN)
            }, new Object[]{mListManager, mConnectManager});
        }

        // The listener passes the SDK context so OnConnectedCheck can run when the sync manager
        // calls onConnected.
        final OnConnectedCheck check = new OnConnectedCheck();
        mSyncManager.registerListener(new SyncManager.OnConnectedListener() {

            @Override
            public void onConnected() {
                check.onConnected(FreeHQWifiSDK.this.mContext);
            }
        });
    }

    @Override
    protected void disposeImpl() {
        // The base disposes the monitor and sync manager before the reflected objects built with
        // that monitor are disposed.
        super.disposeImpl();
        Logger.d(TAG, "FreeHQWifiSDK disposeImpl");

        // Disposal runs popup, connect, list, the reverse of creation, and nulls each field so
        // getWifiService returns null afterwards.
        if (mPopService != null) {
            ReflectUtil.invokeMethod(mPopService, "dispose", new Class[]{}, new Object[]{});
            mPopService = null;
        }

        if (mConnectManager != null) {
            ReflectUtil.invokeMethod(mConnectManager, "dispose", new Class[]{}, new Object[]{});
            mConnectManager = null;
        }

        if (mListManager != null) {
            ReflectUtil.invokeMethod(mListManager, "dispose", new Class[]{}, new Object[]{});
            mListManager = null;
        }

        mMsgHandler = null;

    }

    public static void doSafeCheck(Context context, AccessPoint ap,
                                   NBNetCheckSecurityTask.OnSafeCheckListener listener) {
        // A null context or access point means no task is started.
        if (context != null && ap != null) {
            NBNetCheckSecurityTask task = new NBNetCheckSecurityTask(context, ap, listener);
            // From API 11 the task runs on the pool from
            // ThreadPoolExecutorConfig.newFixedThreadPool via executeOnExecutor, which older
            // versions lack, so they fall back to execute.
            if (Build.VERSION.SDK_INT > 10) {
                task.executeOnExecutor(ThreadPoolExecutorConfig.newFixedThreadPool());
            } else {
                task.execute();
            }
        }
    }
}
