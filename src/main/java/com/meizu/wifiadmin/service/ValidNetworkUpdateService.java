package com.meizu.wifiadmin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.callback.TextCallback;
import com.meizu.wifiadmin.http.HttpManager;
import com.meizu.wifiadmin.http.jsonbean.ConnectInfoBean;
import com.meizu.wifiadmin.model.NetworkInfoBuilder;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the reports sent with action UPDATE_VALID_NETWORK: a valid network (flag 1, or the
 * Bundle under "args" from AuthenticateActivity) or a connect report (flag 2). Uploads run one at
 * a time on the service's own thread; the raw reply, "" on failure, goes to the upload callback.
 */
public class ValidNetworkUpdateService extends Service {
    private static final String TAG = "ValidNetworkUpdateService";
    private static final String VALID_NETWORK_URL = "https://wf.vendor.example/upload/valid_network?";
    private static final String CONNECT_INFO_URL = "https://wf.vendor.example/upload/connect_info?";

    private HandlerThread workerThread;
    private Handler workerHandler;
    private volatile TextCallback uploadCallback;

    public class ServiceBinder extends Binder {
        public ValidNetworkUpdateService getService() {
            return ValidNetworkUpdateService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            postIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        workerThread.quitSafely();
        super.onDestroy();
    }

    public void postIntent(final Intent intent) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                upload(intent);
            }
        });
    }

    public void setUploadCallback(TextCallback callback) {
        uploadCallback = callback;
    }

    public void clearUploadCallback() {
        uploadCallback = null;
    }

    private void upload(Intent intent) {
        Bundle args = intent.getBundleExtra("args");
        Bundle extras = args != null ? args : intent.getExtras();
        if (extras == null) {
            Logger2.error(TAG, "Nothing to upload");
            return;
        }
        Map<String, String> params = new HashMap<>();
        String url;
        if (extras.getInt("flag", 1) == 2) {
            ConnectInfoBean connectInfo = extras.getParcelable("connect_info");
            params.put("connect_info", connectInfo.toJson());
            url = CONNECT_INFO_URL;
        } else {
            params.put("network_info", buildNetworkInfo(extras));
            if (extras.getString("extra_phone_num") != null) {
                params.put("phone", extras.getString("extra_phone_num"));
            }
            url = VALID_NETWORK_URL;
        }
        if (extras.getString("extra_key") != null) {
            params.put("key", extras.getString("extra_key"));
        }
        String reply = "";
        try {
            reply = HttpManager.getInstance().postParams(url, params);
        } catch (IOException e) {
            Logger2.error(TAG, "Upload failed : " + e);
        }
        Logger2.debug(TAG, "Upload reply : " + reply);
        TextCallback callback = uploadCallback;
        if (callback != null) {
            callback.onText(reply);
        }
    }

    private String buildNetworkInfo(Bundle extras) {
        WifiConfiguration config = extras.getParcelable("current_config");
        WifiInfo wifiInfo = extras.getParcelable("current_wifi_info");
        Location location = CommonUtils.getLastKnownLocation(
                (LocationManager) getSystemService(Context.LOCATION_SERVICE));
        return new NetworkInfoBuilder()
                .setSsid(WifiUtils2.stripQuotes(config.SSID))
                .setBssid(wifiInfo.getBSSID())
                .setEncType(CommonUtils.getWifiKeyType(config))
                .setPassword(extras.getString("current_wifi_pwd"))
                .setLocation(String.valueOf(location.getLongitude()),
                        String.valueOf(location.getLatitude()))
                .setCellInfo(CommonUtils.getCellInfoString(
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)))
                .setCpOrig(extras.getInt("extra_cp_code", -1))
                .setBusiness(extras.getString("extra_owner_info"))
                .setType(extras.getInt("extra_type", -1))
                .setDevice(Build.MODEL)
                .toJson();
    }
}
