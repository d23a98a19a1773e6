/*
 * Common base for free-WiFi provider adapters. It holds the context, the WifiManager, the provider
 * code, the SDK type, the query key, the query state and a connecting flag. Results go to one
 * ListCallback. Subclasses override query and connect, report through notifyResult or
 * notifyStatus, and track progress with setQueryState. abort sets SDK_QUERY_ABORT, which a
 * subclass can check before delivering. release quits the optional worker thread and drops the
 * listener.
 */
package com.meizu.wifiadmin.freewificp;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.meizu.wifiadmin.callback.ListCallback;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.Logger2;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSDKInterface extends BaseSDK {

    /**
     * Lifecycle of a query. The base sets SDK_QUERYING in query and SDK_QUERY_ABORT in abort; the
     * other values are left to subclasses.
     */
    public enum QueryState {
        SDK_QUERY_ABORT,
        SDK_QUERYING,
        SDK_QUERY_FINISHED,
        SDK_QUERY_TIMEOUT,
        SDK_QUERY_FAILED
    }

    protected QueryState queryState;

    protected String queryKey;
    protected int cpCode;
    protected int sdkType;
    protected Context context;
    protected WifiManager wifiManager;
    /**
     * Atomic, so one thread can set the flag through setConnecting while another reads it through
     * isConnecting.
     */
    protected AtomicBoolean connecting = new AtomicBoolean(false);


    private HandlerThread workerThread;
    private Handler workerHandler;
    private boolean stopped;
    protected ListCallback listener;

    public BaseSDKInterface(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * With stopped true no thread or handler is created. With false, a HandlerThread named after
     * the runtime class is started and a Handler is bound to its looper.
     */
    protected void setupWorker(boolean stopped) {
        this.stopped = stopped;
        if (!this.stopped) {
            workerThread = new HandlerThread(getClass().toString());
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    public int getCpCode() {
        return cpCode;
    }

    public void setCpCode(int code) {
        cpCode = code;
    }

    public int getSdkType() {
        return sdkType;
    }

    public void setSdkType(int type) {
        sdkType = type;
    }

    public void query(List<ScanResult> sourceAps) {
        setQueryState(QueryState.SDK_QUERYING);
    }

    public void connect(AccessPoint2 entry) {

    }

    public void release() {
        if (workerThread != null) {
            workerThread.quit();
        }
        clearListener();
    }

    public void abort() {
        setQueryState(QueryState.SDK_QUERY_ABORT);
    }

    public void setListener(ListCallback listener) {
        this.listener = listener;
    }


    public void clearListener() {
        this.listener = null;
    }


    /**
     * With no listener registered, both result and status notifications are silently dropped.
     */
    protected void notifyResult(int sdk, List<AccessPoint2> result) {
        if (listener != null) {
            listener.onList(sdk, result);
        }
    }

    protected void notifyStatus(int op, boolean result) {
        if (listener != null) {
            listener.onFlag(op, result);
        }
    }

    /**
     * workerHandler is null unless setupWorker(false) ran first, so calling this earlier throws a
     * NullPointerException.
     */
    protected void post(Runnable task) {
        workerHandler.post(task);
    }

    public QueryState getQueryState() {
        return queryState;
    }

    protected void setQueryState(QueryState queryState) {
        this.queryState = queryState;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public void setConnecting(boolean connecting) {
        this.connecting.set(connecting);
    }

    protected boolean isConnecting() {
        boolean connecting = this.connecting.get();
        Logger2.debug("BaseSDKInterface", "getIsConnecting : " + connecting);
        return connecting;
    }
}
