/*
 * Runs one connection attempt through NBConnectManager and records its outcome as collected
 * events. connect stores the target, marks the run active and asks the manager to connect; the
 * listener acts only while mIsRunning is set. Wi-Fi turning off, a CHECKED state or a failure ends
 * the run through stopRun, which clears mAP. When the checked network is the target and passes the
 * connectivity check, a business portal request is sent, and its callback opens the returned URL
 * in a browser.
 */
package com.qihoo.freewifi.plugin.pop;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.log.NbLog;
import com.qihoo.freewifi.plugin.nb.NBConnectManager;
import com.qihoo.freewifi.plugin.nb.NBFailReason;
import com.qihoo.freewifi.plugin.nb.NBNetCheckResult;
import com.qihoo.freewifi.plugin.nb.NBWiFiState;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.statistics.CollectEventHelper;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.OpenBrowserUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * The listener is registered in the constructor and again when each run starts, and removed
 * when a run ends.
 */
public class OneKeyConnectWrapper {
    public static final String TAG = "OneKeyConnectWrapper";
    private Context mContext;
    private NBConnectManager mNbConnManager;
    private AccessPoint mAP;//当前连接的AccessPoint
    /**
     * Kept apart from mAP because stopRun clears mAP right after the portal request is sent, while
     * the portal callback still needs the access point for its "portal" event.
     */
    private AccessPoint mPortalAP;//portal请求对应的AccessPoint

    /**
     * Set by startRun and cleared by stopRun; every listener callback checks it, so events
     * arriving outside a run are ignored.
     */
    private AtomicBoolean mIsRunning = new AtomicBoolean(false);

    public OneKeyConnectWrapper(Context context, NBConnectManager connManager) {
        this.mContext = context;
        this.mNbConnManager = connManager;
        mNbConnManager.registerWifiConnectListener(mObserver);
    }

    /**
     * mAP is set before startRun and the connect request, so listener callbacks already see the
     * target; calling again mid-run replaces the target.
     */
    public void connect(AccessPoint ap) {
        mAP = ap;
        startRun();
        mNbConnManager.connect(mAP);
    }

    /**
     * Clearing mAP also makes onWifiConnChange return early until the next connect.
     */
    private void stopRun() {
        mIsRunning.set(false);
        mAP = null;
        if (mNbConnManager != null) {
            mNbConnManager.unregisterWifiConnectListener(mObserver);
        }
        printLog("stopRun");
    }

    private void startRun() {
        mIsRunning.set(true);
        // The listener may still be registered from the constructor or may have been removed by
        // stopRun, so it is removed first and then added.
        mNbConnManager.unregisterWifiConnectListener(mObserver);
        mNbConnManager.registerWifiConnectListener(mObserver);
    }

    private boolean isRunning() {
        return mIsRunning.get();
    }

    private NBConnectManager.NBConnectListener mObserver = new NBConnectManager.NBConnectListener() {

        @Override
        public void onWifiStateChange(int wifiState) {
            // Only Wi-Fi disabling or disabled ends the run; other states are ignored.
            if (isRunning()) {
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_DISABLED:
                        stopRun();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onWifiConnChange(NBWiFiState wifiState) {
            if (mAP == null) {
                return;
            }
            if (isRunning()) {
                printLog("NBWiFiState onWiFiConnStateChanged wifiState = " + wifiState + " in " + AndroidUtil.getCurrentProcessName());
                if (NBWiFiState.CHECKED == wifiState) {
                    printLog("NBWiFiState.CHECKED");
                    //是否是之前连接的AP
                    AccessPoint ap = mNbConnManager.getCurrentAccessPoint();
                    // A matching SSID and BSSID ties this check to the requested access point;
                    // otherwise (no current access point, or a different one) the run ends with no
                    // connect_result event.
                    if (ap != null && TextUtils.equals(mAP.ssid(), ap.ssid()) && TextUtils.equals(mAP.bssid(), ap.bssid())) {
                        NBNetCheckResult result = mNbConnManager.getCurrentCheckResult();
                        // With no check result the run still ends, but no event is recorded.
                        if (result != null) {
                            // 0 means the connectivity check passed
                            if (result.resConnectivity == 0) {
                                printLog("NBWiFiState.CHECKED res:STATUS_PASS");
                                CollectEventHelper.onEvent(mContext, "n_one_key_connect_success");
                                //连接结果统计
                                CollectEventHelper.onEvent(mContext, "connect_result", generateCollectJson("1", result.resConnectivity));
                                //请求portal
                                collectPortal(mAP, "req_portal");
                                mPortalAP = mAP;
                                AsyncApiHelper.BusinessPortal(mContext, mAP, mCallback);
                            } else {
                                printLog("NBWiFiState.CHECKED FAIL");
                                CollectEventHelper.onEvent(mContext, "connect_result", generateCollectJson("2", result.resConnectivity));
                            }
                        }
                        stopRun();
                    } else {
                        printLog("user switch wifi, so ignore");
                        stopRun();
                    }
                } else if (NBWiFiState.DISCONNECTED == wifiState) {
                    // A disconnect is only logged; the run stays active.
                    Logger.e("ConnectWifiUtils", "NBWiFiState.DISCONNECTED == state");
                }
            }
        }

        @Override
        public void onFail(AccessPoint ap, NBFailReason nbFailReason) {
            if (isRunning()) {
                printLog("onConnectFail");
                showToast(ap);
                stopRun();
                //连接结果统计
                int detail = -1;
                if (nbFailReason != null) {
                    detail = nbFailReason.getErrnoDetail();
                }
                CollectEventHelper.onEvent(mContext, "connect_result", generateCollectJson("2", detail));
            }
        }
    };


    /**
     * Expects resp.data to be a JSONObject holding a "url" string; anything else is logged and
     * nothing opens.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void onSuccess(AsyncRequest.Resp resp) {
            try {
                final String TAG = "ConnectWifiUtils";
                Logger.e(TAG, " portal call back!" + resp);
                JSONObject data = null;
                try {
                    data = (JSONObject) resp.data;
                } catch (Throwable castError) {/* ignore */}

                if (data == null) {
                    Logger.e(TAG, "data format is not invalid");
                    return;
                }

                // getString throws if "url" is absent. The outer catch logs it, so no browser
                // opens and no portal event is sent.
                String url = data.getString("url");
                // An empty url opens nothing, yet the "portal" event below is still sent for
                // mPortalAP.
                openURL(url);
                collectPortal(mPortalAP, "portal");
            } catch (Throwable error) {
                Logger.e(TAG, error.toString());
            }
        }

        @Override
        public void onError(int code, String message) {
            Logger.e("ConnectWifiUtils", " portal call back error!" + code + "/" + message);
        }
    };


    /**
     * 打开URL
     *
     * @param url
     */
    private void openBroswer(String url) {
        if (!TextUtils.isEmpty(url)) {
            OpenBrowserUtil.openBrowserSpecial(mContext, url);
        }
    }

    private void printLog(String log) {
        NbLog.d(TAG, log);
    }

    /**
     * A null access point still sends the event, with an empty JSON object.
     */
    private void collectPortal(AccessPoint ap, String eventName) {
        try {
            JSONObject json = new JSONObject();
            if (ap != null) {
                json.put("ssid", ap.ssid());
                json.put("bssid", ap.bssid());
            }
            CollectEventHelper.onEvent(mContext, eventName, json);
        } catch (Throwable e) {
            if (e != null) {
                Logger.e(TAG, e.toString());
            }
        }
    }

    /**
     * "2" with 5 gives {"result":2,"detail":5}; a non-numeric result string throws before either
     * key is put, so an empty object is returned.
     */
    private JSONObject generateCollectJson(String result, int detail) {
        JSONObject data = new JSONObject();
        try {
            data.put("result", Integer.parseInt(result));
            data.put("detail", detail);
        } catch (Throwable e) {
            if (e != null) {
                Logger.e(TAG, e.toString());
            }
        }
        return data;
    }

    /**
     * The message goes to the SDK's handleMessage with code 0; a null access point leaves the SSID
     * part empty.
     */
    private void showToast(AccessPoint ap) {
        String ssid = "";
        if (ap != null) {
            ssid = ap.ssid();
        }
        StringBuilder builder = new StringBuilder();
        builder.append(ssid).append("信号不稳定，请打开360WiFi再次连接");
        FreeHQWifiSDKBase.getInstance().handleMessage(0, builder.toString());
    }

    private void openURL(String url) {
        if (!TextUtils.isEmpty(url)) {
            // The success-portal event is counted before the browser opens, and only for a
            // non-empty URL.
            CollectEventHelper.onEvent(mContext, "n_one_key_connect_success_portal");
            openBroswer(url);
        }
    }
}
