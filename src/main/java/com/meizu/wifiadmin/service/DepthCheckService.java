/*
 * Runs a staged check of the connected Wi-Fi network and scores it. A client binds through
 * LocalBinder, sets a ResultCallback and calls startDepthCheck. That call builds the check list
 * and posts message 0 to DepthCheckHandler, which drives the chain: diagnose first, then secure
 * detection and a speed test on message 8. Each stage runs on its own HandlerThread and posts back
 * to the same handler. Results collect in checkItems and statusMap, and message 38 makes
 * reportResult merge them into a mark from 0 to 100.
 */
package com.meizu.wifiadmin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnovia.netadmin.common.ArpCacheEntry;
import com.alnovia.netadmin.common.SpeedTestMessages;
import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.alnovia.netadmin.diagnose.DiagnoseHandler;
import com.alnovia.netadmin.securelib.SecureDetectHandler;
import com.alnovia.netadmin.speedtestlib.SpeedTestHandler;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.CodeCallback;
import com.meizu.wifiadmin.callback.ResultCallback;
import com.meizu.wifiadmin.model.CheckInfo;
import com.meizu.wifiadmin.receiver.WifiConnectedReceiver;
import com.meizu.wifiadmin.util.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DepthCheckService extends Service implements CodeCallback {
    /**
     * Created in init on the thread running onCreate, so it runs on that thread's looper; the
     * workers reach it through WeakReferences.
     */
    private DepthCheckHandler handler;
    private Context appContext;
    private TelephonyManager telephonyManager;
    private PackageManager packageManager;
    private ConnectivityManager connectivityManager;
    private WifiConnectedReceiver wifiReceiver;
    private List<CheckInfo> checkItems;
    /**
     * Event parameters sent in reportResult; cleared at each startDepthCheck so values from a
     * previous run do not carry over.
     */
    private Map<String, String> statusMap;
    private ResultCallback callback;
    private DiagnoseHandler diagnoseHandler;
    private SecureDetectHandler secureHandler;
    private SpeedTestHandler speedTestHandler;
    /**
     * Counts retries of messages 22 and 25 during the current speed test; startSpeedTest resets
     * it.
     */
    private int speedTestRetries;
    private int speedTestFlags;
    /**
     * Set by updateCheckItem case 35 and turned into speed marks in reportResult.
     */
    private int speedTestResult;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Logger2.debug("DepthCheckService", "onCreate");
        super.onCreate();
        init();
    }

    private void init() {
        appContext = getApplicationContext();
        handler = new DepthCheckHandler(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        packageManager = getPackageManager();
        statusMap = new HashMap<>();
        // Registering here routes Wi-Fi state changes to onCode for the service's whole life,
        // until onDestroy unregisters.
        wifiReceiver = new WifiConnectedReceiver(appContext, this);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        this.callback = null;
    }

    private void buildCheckItems() {
        // Positions matter: updateCheckItem writes up to index 12, so the array needs at least 13
        // entries. Items 0, 1 and those past 7 get initial statuses here; the others keep
        // CheckInfo's defaults.
        String[] array = getResources().getStringArray(R.array.wa_check_item);
        checkItems = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            CheckInfo item = new CheckInfo();
            item.setName(array[i]);
            if (i == 0) {
                item.setStatus(11);
                item.setValue(0);
            } else if (i == 1) {
                item.setStatus(7);
            } else if (i > 7) {
                item.setStatus(12);
            }
            checkItems.add(item);
        }
        // The list is handed over by reference, so later setStatus calls change what the callback
        // holds.
        if (callback != null)
            callback.onListReady(checkItems);
    }

    private void reportSsid() {
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String ssid = info.getSSID();
        String mac = info.getBSSID();
        Logger2.info("DepthCheckService", "ssid : " + ssid + " , mac : " + mac);
        // getSSID wraps UTF-8 names in double quotes, which the next step strips; a string shorter
        // than 2 characters cannot hold that pair.
        if (TextUtils.isEmpty(ssid) || ssid.length() < 2)
            return;
        ssid = ssid.substring(1, ssid.length() - 1);
        // After stripping, the platform placeholder "<unknown ssid>" reads "unknown ssid" and is
        // not reported.
        if (!ssid.equals("unknown ssid") && callback != null) {
            callback.onResult(ssid);
        }
    }

    public void startDepthCheck() {
        // isWifiConnected also posts message 39 or 40 through onCode, so the client learns the
        // Wi-Fi state even when the check does not start.
        if (!isWifiConnected()) return;
        Logger2.debug("DepthCheckService", "start Depth Check");
        buildCheckItems();
        reportSsid();
        statusMap.clear();
        // Message 0 makes the handler call startDiagnose; every later step follows from messages
        // posted back to the handler.
        if (handler != null)
            handler.sendEmptyMessage(0);
    }

    private void startDiagnose() {
        // The old looper is quit before a new thread is made, so a repeated check does not leave a
        // second diagnose thread running.
        if (diagnoseHandler != null)
            diagnoseHandler.getLooper().quit();
        HandlerThread thread = new HandlerThread("Diagnose");
        thread.start();
        diagnoseHandler = new DiagnoseHandler(thread.getLooper(),
                new WeakReference<>(handler), new WeakReference<>(getApplicationContext()));
        diagnoseHandler.start();
    }

    public void startSecureDetect() {
        if (secureHandler != null)
            secureHandler.getLooper().quit();
        HandlerThread thread = new HandlerThread("SecureDetect");
        thread.start();
        int routerLoad = 0;
        // The router load comes from item 4, which updateCheckItem case 3 fills; 0 is passed when
        // no list has been built.
        if (checkItems != null)
            routerLoad = checkItems.get(4).getStatus();
        secureHandler = new SecureDetectHandler(thread.getLooper(),
                new WeakReference<>(handler), new WeakReference<>(getApplicationContext()));
        secureHandler.start(routerLoad);
    }

    private void startSpeedTest() {
        Logger2.debug("DepthCheckService", "startSpeedTest");
        int routerLoad = 0;
        if (checkItems != null)
            routerLoad = checkItems.get(4).getStatus();
        // Status 2 at item 4 skips the test: the flags are reset and 25 is recorded, giving 8. The
        // handler's case 8 then adds bit 1 for 9, and a later message 16 brings it to 11, which
        // triggers the report.
        if (routerLoad == 2) {
            //路由负载不合理，直接设置标志
            Logger2.debug("DepthCheckService", "startSpeedTest status is abnormal");
            speedTestFlags = 0;
            updateSpeedTestFlag(25);
        } else {
            if (speedTestHandler != null)
                speedTestHandler.getLooper().quit();
            HandlerThread thread = new HandlerThread("SpeedTest");
            thread.start();
            speedTestHandler = new SpeedTestHandler(thread.getLooper(),
                    new WeakReference<>(handler),
                    new WeakReference<>(getApplicationContext()));
            speedTestHandler.start2();
            // These counters are reset only on the path that really starts a test.
            speedTestRetries = 0;
            speedTestFlags = 0;
            speedTestResult = 0;
        }
    }

    // collects the speed test messages as bit flags
    private void updateSpeedTestFlag(int msg) {
        // Each message owns one bit: 8 sets 1, 16 sets 2, 24 sets 4 and 25 sets 8. Any other
        // value, such as 22, leaves the flags unchanged.
        switch (msg) {
            case 8:
                speedTestFlags |= 1;
                break;
            case 16:
                speedTestFlags |= 2;
                break;
            case 24:
                speedTestFlags |= 4;
                break;
            case 25:
                speedTestFlags |= 8;
                break;
        }
        Logger2.debug("DepthCheckService", "mSpeedTestFlag : " + speedTestFlags);
        // 7 means 8, 16 and 24 all arrived: message 33 interrupts the download after 10 seconds,
        // 26 goes to the speed test worker, and the flags restart at 0. 11 means 8, 16 and 25
        // arrived, and the report is posted at once.
        if (speedTestFlags == 7) {
            handler.sendEmptyMessageDelayed(33, 10000);
            if (speedTestHandler != null)
                speedTestHandler.sendEmptyMessage(26);
            speedTestFlags = 0;
        } else if (speedTestFlags == 11)
            handler.sendEmptyMessage(38);
    }

    private void finishSpeedTest() {
        if (speedTestHandler != null)
            speedTestHandler.interruptDownload();
    }

    private void reportResult() {
        // Stored before the callback check, so item 0 gets the speed value even when no report is
        // delivered.
        statusMap.put("speed_test_result", String.valueOf(speedTestResult));
        checkItems.get(0).setValue(speedTestResult);

        if (callback == null || diagnoseHandler == null) return;
        int diagnoseMarks = 0;
        String diagnoseTip = null;
        int secureMarks = 0;
        String secureTip = null;
        int speedMarks = 0;
        int marks = 0;
        int routerScore = 0;
        String result = statusMap.get("diagn_router_load");
        // Only an all-digit value is parsed, so a missing or non-numeric load leaves routerScore
        // at 0.
        if (!TextUtils.isEmpty(result) && result.matches("[\\d]+"))
            routerScore = Integer.valueOf(result);
        diagnoseMarks = diagnoseHandler.getScore(routerScore);//诊断得分
        diagnoseTip = diagnoseHandler.getTip();//诊断提示语
        Map<String, String> map = diagnoseHandler.getResultMap();
        // Diagnose results overwrite any key of the same name already in statusMap.
        statusMap.putAll(map);
        int routerLoadStatus = checkItems.get(4).getStatus();
        // With a router load status of 2, marks stays 0 and the diagnose tip is sent; secure and
        // speed scores are never computed.
        if (routerLoadStatus == 2)
            callback.onError(marks, diagnoseTip);
        else {
            StringBuffer sb = new StringBuffer();
            if (secureHandler != null) {
                secureMarks = secureHandler.appendResultText(sb);
                Logger2.debug("DepthCheckService", "secureTip : " + sb);
            }
            // The secure text is used when it is non-empty; otherwise the diagnose tip is shown.
            if (!TextUtils.isEmpty(sb.toString()))
                secureTip = sb.toString();
            else
                secureTip = diagnoseTip;
            // Example: a speed result of 1000 gives 80 speed marks, and any result of 1250 or more
            // is capped at 100.
            speedMarks = (int) (0.08f * speedTestResult);
            if (speedMarks > 100) speedMarks = 100;
            // Weighted 30/50/20: diagnose 90, secure 100 and speed 80 give 27 + 50 + 16 = 93, then
            // the total is clamped to 0..100.
            marks = (int) (0.3f * diagnoseMarks + 0.5f * secureMarks + 0.2f * speedMarks);
            if (marks < 0) marks = 0;
            else if (marks > 100) marks = 100;
            Logger2.debug("DepthCheckService", "diagnoseMarks : " + diagnoseMarks + ", secureMarks : " + secureMarks + ", speedMarks : " + speedMarks);
            callback.onError(marks, secureTip);
        }
        statusMap.put("check_marks", String.valueOf(marks));
        UsageStatsHelper.onEvent(appContext, "net_depth_check", statusMap);
        Logger2.debug("DepthCheckService", "mStatusMap : " + statusMap.toString());
    }


    public ArrayList<ArpCacheEntry> getSecureResults() {
        // Returns null until secure detection has been started once.
        return secureHandler == null ? null : secureHandler.getArpCachesList();
    }

    private void updateCheckItem(int what, int result) {
        // what names the check and result carries its value. 1 and 2 both write item 3, and 3 to 5
        // write items 4 to 6. 6 sets item 1's count and the router load stat, 12 to 14 map bit
        // masks to statuses, and 35 stores the speed result.
        switch (what) {
            case 1:
                checkItems.get(3).setStatus(result);
                break;
            case 2:
                checkItems.get(3).setStatus(result);
                break;
            case 3:
                checkItems.get(4).setStatus(result);
                break;
            case 4:
                checkItems.get(5).setStatus(result);
                break;
            case 5:
                checkItems.get(6).setStatus(result);
                break;
            case 6:
                checkItems.get(1).setNum(result);
                statusMap.put("diagn_router_load", String.valueOf(result));
                break;
            case 12:
                if ((result & 0x2) > 0)
                    checkItems.get(8).setStatus(9);
                else
                    checkItems.get(8).setStatus(8);
                break;
            case 13:
                // Either bit 0x8 or bit 0x4 marks items 10 to 12 together.
                if (((result & 0x8) > 0) || ((result & 0x4) > 0)) {
                    checkItems.get(10).setStatus(9);
                    checkItems.get(11).setStatus(9);
                    checkItems.get(12).setStatus(9);
                } else {
                    checkItems.get(10).setStatus(8);
                    checkItems.get(11).setStatus(8);
                    checkItems.get(12).setStatus(8);
                }
                break;
            case 14:
                // Item 9 alone uses status 10 when its bit is set, where items 8 and 10 to 12 use
                // 9.
                if ((result & 1) > 0)
                    checkItems.get(9).setStatus(10);
                else
                    checkItems.get(9).setStatus(8);
                break;
            case 35:
                speedTestResult = result;
                break;
        }
    }

    public void removeMessages() {
        Logger2.debug("DepthCheckService", "removeMessage");
        // Quitting each worker looper drops its queued work; the speed test worker is stopped
        // before its looper quits.
        if (diagnoseHandler != null)
            diagnoseHandler.getLooper().quit();
        if (secureHandler != null)
            secureHandler.getLooper().quit();
        if (speedTestHandler != null) {
            speedTestHandler.stop();
            speedTestHandler.getLooper().quit();
        }
        // Also removes pending main-handler messages, including a delayed 33, so no step runs
        // after cancellation.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        Logger2.debug("DepthCheckService", "onDestroy");
        removeMessages();
        callback = null;
        unregisterWifiReceiver();
        super.onDestroy();
    }

    @Override
    public void onCode(int code) {
        Logger2.debug("DepthCheckService", "onConnected : " + code);
        // The switch has no case for 39 or 40, so the handler only forwards them to
        // callback.onMessage; code 3 from the receiver is ignored here.
        if (code == 1)
            handler.sendEmptyMessage(39);
        else if (code == 2)
            handler.sendEmptyMessage(40);
    }

    private void unregisterWifiReceiver() {
        if (wifiReceiver != null)
            wifiReceiver.unregister(appContext);
    }

    private boolean isWifiConnected() {
        // The state is read fresh on each call, and the outcome is also sent to the client through
        // onCode.
        NetworkInfo.State state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
        Logger2.debug("DepthCheckService", "NetworkInfo.State : " + state);
        if (state == NetworkInfo.State.CONNECTED) {
            onCode(1);
            return true;
        } else {
            onCode(2);
            return false;
        }
    }

    public static class DepthCheckHandler extends Handler {
        /**
         * A weak reference lets the service be collected while messages are still queued; once it
         * is cleared, handleMessage drops every message.
         */
        WeakReference<DepthCheckService> serviceRef;

        DepthCheckHandler(DepthCheckService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message message) {
            DepthCheckService service = serviceRef.get();
            // Without a callback every message is dropped, so setCallback must come before
            // startDepthCheck or the chain stops at message 0.
            if (service == null || service.callback == null) return;
            Logger2.debug("DepthCheckService", "message : " + SpeedTestMessages.names[message.what] + ", msg.what : "
                    + message.what + ", arg1: " + message.arg1 + ", arg2: " + message.arg2 + ", obj: "
                    + message.obj);
            switch (message.what) {
                case 0:
                    service.startDiagnose();
                    break;
                case 8:
                    // startSpeedTest resets the flags, so bit 1 is recorded only after it returns.
                    service.startSecureDetect();
                    service.startSpeedTest();
                    service.updateSpeedTestFlag(message.what);
                    break;
                case 16:
                    service.updateSpeedTestFlag(message.what);
                    break;
                case 22:
                case 25:
                    // retry the speed test up to three times before recording the failure
                    if (service.speedTestRetries < 3 && service.speedTestHandler != null) {
                        service.speedTestRetries++;
                        service.speedTestHandler.retryAfterError(message.what);
                        // The early return skips forwarding to callback.onMessage, so the client
                        // never sees a retried failure.
                        return;
                    } else
                        service.updateSpeedTestFlag(message.what);
                    break;
                case 24:
                    service.updateSpeedTestFlag(message.what);
                    break;
                case 26:
                    // Message 33 then interrupts the download after 3 seconds.
                    sendEmptyMessageDelayed(33, 3000);
                    break;
                case 27:
                    sendEmptyMessage(38);
                    break;
                case 30:
                    service.startSpeedTest();
                    break;
                case 37:
                    // Message 37 logs and then falls through into 32, so both update a check item.
                    Logger2.debug("DepthCheckService", "MSG_UPDATE : " + SpeedTestMessages.names[message.arg1]);
                case 32:
                    if (message.obj != null && (message.obj instanceof Float))
                        message.arg2 = (int) (float) (Float) message.obj;
                    service.updateCheckItem(message.arg1, message.arg2);
                    break;
                case 33:
                    service.finishSpeedTest();
                    break;
                case 38:
                    service.reportResult();//显示检测结果
                    break;
            }
            if (service.callback != null)
                service.callback.onMessage(message);
        }
    }

    /**
     * Gives a client in the same process the service object itself, so it can call setCallback and
     * startDepthCheck directly.
     */
    public class LocalBinder extends Binder {
        public DepthCheckService getService() {
            return DepthCheckService.this;
        }
    }
}
