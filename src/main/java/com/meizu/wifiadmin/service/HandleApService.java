/*
 * Runs a background Android service that follows Wi-Fi state through a StateController observer,
 * merges system scan results and configured networks with free Wi-Fi lists returned by provider
 * SDKs, and reports categorized AP lists and connection states to one bound DataCallback and to a
 * notification helper. Work is split over two handlers: WorkerHandler runs on its own
 * HandlerThread and handles query rounds, list rebuilding and network removal, while EventHandler
 * runs on the looper of the thread that builds it (onCreate's) and handles periodic scanning,
 * detection results, authentication errors and every callback delivery. The provider list is
 * fetched over HTTP on the first query round, after which each round records which providers were
 * asked and ends on QUERY_DONE when all have answered or on QUERY_TIME_OUT. Connection reports
 * leave the service as intents started within the same package.
 */
package com.meizu.wifiadmin.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alnovia.netadmin.common.reflect.WifiManagerReflect;
import com.alnovia.netadmin.common.util.CommonUtils;
import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.alnovia.netadmin.securelib.SecureDetectHandler;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.callback.DataCallback;
import com.meizu.wifiadmin.callback.ErrorCallback;
import com.meizu.wifiadmin.callback.ListCallback;
import com.meizu.wifiadmin.callback.StateObserver;
import com.meizu.wifiadmin.freewificp.BaseSDKInterface;
import com.meizu.wifiadmin.freewificp.CpFactory;
import com.meizu.wifiadmin.http.HttpManager;
import com.meizu.wifiadmin.http.jsonbean.AvailableCpBean;
import com.meizu.wifiadmin.http.jsonbean.ConnectInfoBean;
import com.meizu.wifiadmin.http.jsonbean.CpBean;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.model.MessageNames;
import com.meizu.wifiadmin.model.MultiValueMap;
import com.meizu.wifiadmin.state.EventNames;
import com.meizu.wifiadmin.state.StateController;
import com.meizu.wifiadmin.ui.widget.WifiNotificationHelper;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listens to three sources at once: preference changes, StateController events (onStateChanged)
 * and provider list and connect results (onList, onFlag).
 */
public class HandleApService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener,
        StateObserver, ListCallback {
    private static final String TAG = "HandleApService";

    private static final String KEY_SELECT_CP = "wa_key_select_cp";
    private static final String KEY_NOTIFICATION_ICON = "key_notification_icon";
    // 默认选中的cp掩码
    private static final int CP_ALL = 31;
    /**
     * Cp code of an AP that came from no provider; such APs are skipped by reportConnectResult and
     * releaseCurrentCp and are the only ones tracked by updateApPasswordState.
     */
    private static final int CP_UNKNOWN = -1;
    private static final int WIFI_NETWORK_NOT_FOUND = -1;
    private static final int INVALID_RSSI = -127;
    private static final int SECURITY_NONE = 0;
    /**
     * A connect report carrying this BSSID has it replaced by the BSSID of the matching free Wi-Fi
     * entry.
     */
    private static final String ZERO_BSSID = "00:00:00:00:00:00";

    // 会话标志及连接类型
    private static final int SESSION_CONNECTIVITY = 0;
    private static final int SESSION_SCAN = 2;
    private static final int TYPE_WIFI = 0;

    // 状态控制器回调的事件
    private static final int EVENT_CONNECTIVITY_CHANGED = 1;
    private static final int EVENT_SCAN_RESULTS = 2;
    private static final int EVENT_CONNECT_STATE_CHANGED = 4;
    private static final int EVENT_NETWORK_CONNECTED = 8;
    private static final int EVENT_SCAN_STATE_CHANGED = 16;
    private static final int EVENT_WIFI_STATE_CHANGED = 32;
    private static final int EVENT_RSSI_CHANGED = 64;
    private static final int EVENT_SUPPLICANT_ERROR = 128;
    /**
     * 255 is the sum of the eight single-bit events 1 through 128, so registering with it
     * subscribes to all of them.
     */
    private static final int EVENT_ALL = 255;

    // EventHandler的消息
    private static final int DETECT_CAPTIVE_PORTAL = 15;
    private static final int DETECT_DONE = 16;
    private static final int CONNECT_NETWORK = 100;
    private static final int ACTIVE_SCAN = 101;
    // 处理连接失败/断开的message值
    private static final int ERROR_AUTHENTICATING = 102;
    private static final int DETAILED_STATE_CALLBACK = 103;
    // 解析出的ap列表回调的message值
    private static final int DATA_LIST_CALLBACK = 104;
    private static final int REMOVE_AUTHENTICATING = 105;

    // WorkerHandler的消息
    private static final int START_QUERY = 0;
    private static final int QUERY_TIME_OUT = 1;
    private static final int QUERY_DONE = 2;
    private static final int REFRESH_UI = 3;
    private static final int CONNECT_TIME_OUT = 4;
    private static final int REFRESH_AND_QUERY = 5;
    private static final int SCAN_REFRESH_AND_QUERY = 6;
    private static final int DATA_RECEIVED = 7;
    private static final int REMOVE_NETWORK = 8;
    private static final int FREE_WIFI_RESULT = 9;
    private static final int UPDATE_AP_LISTS = 10;
    private static final int BUILD_PROVIDERS = 11;

    // 通知给界面的状态
    private static final int STATE_CONNECTIVITY_ON = 1;
    private static final int STATE_CONNECTIVITY_OFF = 2;
    private static final int STATE_CONNECTING = 4;
    private static final int STATE_CONNECTED = 5;
    private static final int STATE_DISCONNECTED = 6;
    private static final int STATE_SIGNAL_LEVEL = 7;
    private static final int STATE_DETECT_DONE = 9;
    private static final int STATE_CAPTIVE_PORTAL = 10;
    private static final int STATE_QUERY_TIMEOUT = 11;
    private static final int STATE_REFRESH = 13;
    private static final int STATE_IN_RANGE = 14;
    private static final int STATE_OUT_OF_RANGE = 15;
    private static final int STATE_FINAL = 16;

    // 分类列表的类型
    private static final int TYPE_FREE_WIFI = 3;
    private static final int TYPE_OPEN = 4;
    private static final int TYPE_OTHER = 5;

    // 获取和配置WIFI
    private WifiManager wifiManager;
    private LocationManager locationManager;
    private WifiNotificationHelper notifier;
    /**
     * APs with no provider whose last connect ended in an authentication error; mergeScanResults
     * marks their scan entries disabled.
     */
    private List<AccessPoint2> wrongPasswordAps;
    // 存储所有类型wifi列表的数据结构
    private SparseArray<List<AccessPoint2>> mApListsByType;
    /**
     * Messages to this handler are run one at a time on workerThread, so list merging and query
     * bookkeeping never overlap each other.
     */
    private WorkerHandler workerHandler;
    private EventHandler eventHandler;
    private HandlerThread workerThread;
    private StateController wifiController;
    /**
     * Bits of the providers asked in the current round; reset by queryFreeWifiList, never by a
     * result.
     */
    private int expectedCpMask = 0;
    /**
     * Bits of selected providers that have answered in the current round; cleared when the round
     * completes or times out.
     */
    private int receivedCpMask = 0;

    /**
     * Key from the provider list response; each SDK receives it and both update bundles carry it
     * as "extra_key".
     */
    private String queryKey;
    private HttpManager httpClient;
    /**
     * Keyed by the app flag of each provider; replaced as a whole when BUILD_PROVIDERS is handled,
     * and looked up by an AP's cp code in onLineAp and releaseCurrentCp.
     */
    private SparseArray<BaseSDKInterface> wifiProviders;
    /**
     * True from startFreeWifiQuery until QUERY_DONE or QUERY_TIME_OUT; while set, no second round
     * is started.
     */
    private boolean freeWifiQuerying;

    // 当前要连接的ap
    private AccessPoint2 pendingAp;
    // 当前ap（连接的ap）
    private AccessPoint2 currentAp;
    // 当前连接wifi的网络ID
    private int currentNetworkId = -1;

    // 自动查询开关
    private boolean autoQueryEnabled;
    /**
     * Read from preferences with a default of true; when false, handleStateExtra skips the
     * notifier entirely.
     */
    private boolean notificationIconEnabled;
    /**
     * While true, DETECT_DONE and DETECT_CAPTIVE_PORTAL results are dropped and updateApLists
     * posts no in-range or out-of-range state.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Provider mask chosen in preferences and stored there as a string; it decides which providers
     * are queried and which results are merged and counted.
     */
    private int currentCpCode;
    /**
     * True between forgetCurrentNetwork and the handling of REMOVE_NETWORK; meanwhile CONNECTED
     * and CONNECTING states still reach the notifier but not the callback.
     */
    private AtomicBoolean removingAp = new AtomicBoolean(false);
    /**
     * Rebuilt on every startSecureDetect with a fresh thread; it holds only weak references to
     * eventHandler and the application context.
     */
    private SecureDetectHandler secureDetector;
    // 扫描开关
    private AtomicBoolean activeScanEnabled = new AtomicBoolean(false);
    /**
     * When set, an authentication error with arg1 equal to 1 makes handleDisconnect disable and
     * forget the network; it is cleared at the end of every handleDisconnect and on CONNECTED.
     */
    private AtomicBoolean removeOnDisconnect = new AtomicBoolean(false);
    /**
     * The only client that receives lists and states; null after onUnbind or clearResultCallback,
     * in which case both are dropped.
     */
    private DataCallback resultCallback;
    // 免费wifi列表
    private volatile List<AccessPoint2> freeWifiAps;
    // 开放（无密码）的ap列表
    private List<AccessPoint2> knownAps;

    @Override
    public void onCreate() {
        // initComponents runs before loadSettings so the handlers, lists and notifier used by
        // onSharedPreferenceChanged exist before the listener is registered.
        super.onCreate();
        Logger2.info(TAG, "onCreate !!!");
        initComponents();
        loadSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service; there is then no
        // broadcast to forward.
        if (intent == null) {
            Logger2.debug(TAG, "The Service is probably started by system automatically");
        } else {
            // Broadcasts received elsewhere are carried here wrapped in the "extra_from_observer"
            // extra and replayed into the controller, which then calls back onStateChanged.
            Intent msg = intent.getParcelableExtra("extra_from_observer");
            wifiController.onBroadcast(msg);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    private void initComponents() {
        // The lists are created before initWifiState because buildCurrentAp, called from it, reads
        // freeWifiAps and knownAps.
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        notifier = WifiNotificationHelper.getInstance(this);
        wifiProviders = new SparseArray<>();
        mApListsByType = new SparseArray<>();
        wrongPasswordAps = Collections.synchronizedList(new ArrayList<AccessPoint2>());
        freeWifiAps = Collections.synchronizedList(new ArrayList<AccessPoint2>());
        knownAps = Collections.synchronizedList(new ArrayList<AccessPoint2>());
        workerThread = new HandlerThread("HandleApService");
        workerThread.start();
        // The handlers get weak references, so messages still queued do not keep a destroyed
        // service alive.
        workerHandler = new WorkerHandler(workerThread.getLooper(), new WeakReference<HandleApService>(this));
        eventHandler = new EventHandler(new WeakReference<HandleApService>(this));
        httpClient = HttpManager.getInstance();
        wifiController = StateController.getInstance(this);
        initWifiState();
        // The mask is kept as a string preference, so it is parsed here with "31" as the default.
        currentCpCode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_SELECT_CP, String.valueOf(CP_ALL)));

    }

    public void startScan() {
        // Repeated calls while scanning is on do nothing, so there is never more than one
        // ACTIVE_SCAN loop.
        if (activeScanEnabled.get()) {
            return;
        }
        activeScanEnabled.set(true);
        // The EventHandler case re-posts ACTIVE_SCAN every 10 seconds for as long as
        // activeScanEnabled stays true.
        sendMessage2(ACTIVE_SCAN, true);
    }

    public void stopScan() {
        Logger2.debug(TAG, "Stop scan wifi");
        // Clearing the flag first also stops an ACTIVE_SCAN message already being dispatched,
        // since the handler checks the flag before scanning.
        activeScanEnabled.set(false);
        removeMessages2(ACTIVE_SCAN);
    }

    // 初始化wifi状态
    private void initWifiState() {
        wifiController.initSessionState();
        // Subscribes to all eight controller events, so every case in onStateChanged can fire.
        wifiController.registerObserver(this, EVENT_ALL);
        updateAutoQueryEnabled();
        // Picks up a network that was already connected before the service started.
        buildCurrentAp();
    }

    private void setNotificationIconEnabled(boolean notificationEnabled) {
        notificationIconEnabled = notificationEnabled;
        // Turning the icon on shows nothing at once; the next state event brings the notification
        // back.
        if (!notificationEnabled) {
            notifier.cancelNotification();
        }
    }

    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        notificationIconEnabled = preferences.getBoolean(KEY_NOTIFICATION_ICON, true);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case KEY_NOTIFICATION_ICON:
                boolean notificationEnabled = sharedPreferences.getBoolean(key, true);
                Logger2.debug(TAG, "key ---> " + key + ";  enabled ---> " + notificationEnabled);
                if (TextUtils.equals(key, KEY_NOTIFICATION_ICON)) {
                    setNotificationIconEnabled(notificationEnabled);
                }
                break;
            case KEY_SELECT_CP:
                // A changed mask affects only later rounds; the round in progress keeps its
                // expectedCpMask.
                currentCpCode = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(CP_ALL)));
                Logger2.debug(TAG, "key ---> " + key + ";  mCurrentCpCode ---> " + currentCpCode);
                freeWifiAps.clear();
                postWorkerMessage(UPDATE_AP_LISTS, freeWifiAps);
                break;
            default:
                break;
        }
    }

    // 自动查询开关
    private boolean isAutoQueryEnabled() {
        return autoQueryEnabled;
    }

    private void updateAutoQueryEnabled() {
        // Auto query is on only when the controller reports Wi-Fi state 1; isWifiOff treats state
        // 0 as off.
        autoQueryEnabled = wifiController
                .getWifiState() == 1;
        Logger2.debug(TAG, "mAutoQueryEnabled : " + autoQueryEnabled);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the callback on unbind keeps later lists and states from reaching a client that
        // is gone.
        resultCallback = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Every cleanup step shares one try block, so an exception stops the remaining steps, but
        // super.onDestroy is still reached.
        try {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(this);
            // HandlerThread.quit discards worker messages that have not run yet.
            workerThread.quit();
            disposeProviders();
            wifiController.unregisterObserver(this);
            stopScan();
            stopSecureDetect();
        } catch (Exception e) {
            Logger2.info(TAG, "There is an exception when destroy the service : " + e.toString());
        }
        Logger2.debug(TAG, "onDestroy !!!");
        super.onDestroy();
    }

    private void disposeProviders() {
        for (int i = 0; i < wifiProviders.size(); ++i) {
            wifiProviders.valueAt(i).release();
        }
    }

    @Override
    public void onList(int cpCode, List<AccessPoint2> results) {
        Logger2.debug(TAG, "From the cp : " + cpCode + ", current cp code : "
                + currentCpCode + "\nresult -> " + results);
        postWorkerMessageWithArg(FREE_WIFI_RESULT, cpCode, results);
    }

    private void dispatchDataChanged() {
        // With no provider asked (mask 0), results never complete a round and it ends only through
        // QUERY_TIME_OUT.
        if (expectedCpMask == 0) {
            return;
        }
        // With expected 6 (providers 2 and 4), a result from 4 leaves received at 4, and one from
        // 2 then makes it 6, which matches and ends the round.
        if (receivedCpMask == expectedCpMask) {
            Logger2.info(TAG, "onDataChanged !!!");
            receivedCpMask = 0;
            sendEvent(QUERY_DONE);
        }
    }

    @Override
    public void onFlag(int cpCode, boolean connectResult) {
        Logger2.debug(TAG, "onConnectResult: " + "from : " + cpCode + ", connected : " + connectResult + ", mCurrentAp "
                + currentAp + ", mPendingConnectAp ： " + pendingAp);
        setConnecting(false);
        removeDelayedMessage(CONNECT_TIME_OUT);
        if (!connectResult) {
            postStateMessage(STATE_DISCONNECTED, null);
        }
        pendingAp = null;
    }

    private boolean isUnknownCpCode(int cpCode) {
        // Both -1 and 1 count as "no provider" here, so sendValidNetworksUpdate sends nothing for
        // either.
        return cpCode == CP_UNKNOWN
                || cpCode == 1;
    }

    private void uploadConnectInfo(int state) {
        // currentAp is read once into a local so both reports describe the same AP.
        AccessPoint2 ap = currentAp;
        if (ap == null) {
            return;
        }
        Logger2.debug(TAG, "uploadConnectInfo");
        // Callers pass 0 when a network connects, 1 after an authentication error and 2 when a
        // failed network is forgotten; only 0 counts as a successful result.
        boolean connectResult = state == 0;
        reportConnectResult(ap, connectResult);
        reportConnectInfo(ap, state);
    }

    private void reportConnectResult(AccessPoint2 ap, boolean result) {
        // Only provider APs produce the usage event; it carries the last known location with the
        // AP details.
        if (ap.getCpCode() == CP_UNKNOWN) {
            return;
        }
        Location location = CommonUtils.getLastKnownLocation(locationManager);
        Map<String, String> map = new HashMap<>();
        map.put("BSSID", ap.getBssid());
        map.put("SSID", ap.getSsid());
        map.put("security", String.valueOf(ap.getSecurity()));
        map.put("RSSI", String.valueOf(ap.getRssi()));
        map.put("WifiType", String.valueOf(ap.getType()));
        map.put("cpCode", String.valueOf(ap.getCpCode()));
        map.put("connectResult", String.valueOf(result));
        map.put("longitude", String.valueOf(location.getLongitude()));
        map.put("latitude", String.valueOf(location.getLatitude()));
        UsageStatsHelper.onEvent(this, "wa_sd_connect_result",
                map);
    }

    private void reportConnectInfo(AccessPoint2 ap, int state) {

        // A non-provider AP is reported only for state 0; provider APs are reported for every
        // state.
        if (ap.getCpCode() == CP_UNKNOWN && state != 0) {
            return;
        }
        Logger2.debug(TAG, ap.getSsid() + " connect state : " + state);
        ConnectInfoBean connectInfoBean = new ConnectInfoBean();
        connectInfoBean.setSsid(ap.getSsid())
                .setBssid(ap.getBssid())
                .setConnState(state)
                .setCpCode(ap.getCpCode())
                .setCtime(String.valueOf(System.currentTimeMillis()))
                .setSecurity(ap.getSecurity())
                .setFrequency(ap.getExtraInfo())
                .setRssi(ap.getRssi())
                .setUniqueId(ap.getUniqueId());
        // 连接时如果bssid为0000.......,进行一次本地查询
        if (ZERO_BSSID.equalsIgnoreCase(ap.getBssid())) {
            // A list from Collections.synchronizedList must be locked by hand while iterating.
            synchronized (freeWifiAps) {
                for (AccessPoint2 accessPoint : freeWifiAps) {
                    if (accessPoint.equals(ap)) {
                        connectInfoBean.setBssid(accessPoint.getBssid());
                        break;
                    }
                }
            }
        }
        connectInfoBean.toJson();
        Bundle bundle = new Bundle();
        //将ConnectInfo中的内容转存Bundle
        bundle.putParcelable("connect_info", connectInfoBean);
        bundle.putString("extra_key", queryKey);
        bundle.putInt("flag", 2);
        sendUpdateIntent(bundle);
    }

    @Override
    public void onStateChanged(int eventId) {
        Logger2.debug(TAG, "The state event is : " + EventNames.eventNames.get(eventId));
        switch (eventId) {
            case EVENT_CONNECTIVITY_CHANGED:
                boolean sessionConnectivity = wifiController
                        .getSessionFlag(SESSION_CONNECTIVITY);
                // On connectivity loss both the free list and the category map are emptied; a
                // client with the scan session on gets the empty map, otherwise null.
                if (!sessionConnectivity) {
                    freeWifiAps.clear();
                    mApListsByType.clear();
                    if (wifiController
                            .getSessionFlag(SESSION_SCAN)) {
                        sendEventObject(DATA_LIST_CALLBACK, mApListsByType);
                    } else {
                        sendEventObject(DATA_LIST_CALLBACK, null);
                    }
                }
                notifyConnectionChanged(sessionConnectivity);
                break;
            case EVENT_SCAN_RESULTS:
                // New scan results rebuild the lists and may start a query round.
                sendEvent(REFRESH_AND_QUERY);
                break;
            case EVENT_CONNECT_STATE_CHANGED:
                notifyConnectState();
                break;
            case EVENT_NETWORK_CONNECTED:
                // On a completed connection the service starts secure detection, forces a query
                // round, sends the network config of a provider AP and reports a successful
                // connect, in that order.
                startSecureDetect();
                startFreeWifiQuery(true);
                sendValidNetworksUpdate();
                uploadConnectInfo(0);
                break;
            case EVENT_SCAN_STATE_CHANGED:
                if (wifiController
                        .getSessionFlag(SESSION_SCAN)) {
                    // A client that turned the scan session on gets rebuilt lists; turning it off
                    // sends null.
                    sendEvent(SCAN_REFRESH_AND_QUERY);
                } else {
                    sendEventObject(DATA_LIST_CALLBACK, null);
                }
                break;
            case EVENT_WIFI_STATE_CHANGED:
                updateAutoQueryEnabled();
                // A connect that waited for a Wi-Fi state change in pendingAp is retried here.
                resumePendingConnect();
                break;
            case EVENT_RSSI_CHANGED:
                postStateMessage(STATE_SIGNAL_LEVEL,
                        WifiUtils2.calculateSignalLevel(wifiController.getRssi()));
                break;
            case EVENT_SUPPLICANT_ERROR:
                int authError = wifiController.getAuthError();
                Logger2.info(TAG, "The error code is :" + authError);
                // The error waits 2 seconds and replaces any earlier one; a CONNECTING state or a
                // new connectToAp within that time removes it, so handleDisconnect never sees it.
                sendMessageDelayed(ERROR_AUTHENTICATING, authError, 2000, true);
                break;
            default:
                break;
        }
    }

    private void notifyConnectionChanged(boolean sessionConnectivity) {
        if (sessionConnectivity) {
            postStateMessage(STATE_CONNECTIVITY_ON, null);
        } else {
            postStateMessage(STATE_CONNECTIVITY_OFF, null);
        }
    }

    private void notifyConnectState() {
        // 主要提示用户连接状态信息
        NetworkInfo.DetailedState networkState = wifiController
                .getDetailedState(TYPE_WIFI);
        Logger2.debug(TAG, "notifyConnectState : " + networkState);
        if (networkState == NetworkInfo.DetailedState.CONNECTING) {
            removeMessages2(ERROR_AUTHENTICATING);
            setConnecting(true);
            buildCurrentAp();
            postStateMessage(STATE_CONNECTING, getCurrentAp());
        } else if (networkState == NetworkInfo.DetailedState.CONNECTED) {
            // A finished connection cancels the connect timeout and any queued authentication
            // error and clears the pending AP before the current AP is rebuilt.
            removeDelayedMessage(CONNECT_TIME_OUT);
            removeMessages2(ERROR_AUTHENTICATING);
            setConnecting(false);
            setRemoveOnDisconnect(false);
            pendingAp = null;
            buildCurrentAp();
            postStateMessage(STATE_CONNECTED, getCurrentAp());
            // 获取当前连接wifi的网络参数信息
            WifiInfo wifiInfo = wifiController.getWifiInfo();
            if (wifiInfo != null) {
                postStateMessage(STATE_SIGNAL_LEVEL,
                        WifiUtils2.calculateSignalLevel(wifiInfo.getRssi()));
            }
            // A non-provider AP that connected had a correct password, so it leaves
            // wrongPasswordAps and is enabled again.
            updateApPasswordState(true);
        }
    }

    private void removeDelayedMessage(int what) {
        // Acts on workerHandler only; removeMessages2 is the counterpart for eventHandler.
        if (workerHandler.hasMessages(what)) {
            workerHandler.removeMessages(what);
        }
    }

    /**
     * These helpers all send to workerHandler, with ints in arg1 and lists or strings in obj.
     */
    private void sendDelayedEvent(int what, long delayMillis) {
        workerHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    private void sendEvent(int what) {
        workerHandler.sendEmptyMessage(what);
    }

    private void sendWorkerMessage(int message, int arg1) {
        Message msg = workerHandler.obtainMessage(message, arg1, 0);
        workerHandler.sendMessage(msg);
    }

    private void postWorkerMessage(int message, Object obj) {
        Message msg = workerHandler.obtainMessage(message, obj);
        workerHandler.sendMessage(msg);
    }

    private void postWorkerMessageWithArg(int message, int arg1, Object obj) {
        Message msg = workerHandler.obtainMessage(message, arg1, 0, obj);
        workerHandler.sendMessage(msg);
    }

    private void resetScanState() {
        // Called on timeout: answers still arriving from aborted providers count toward a fresh
        // mask, while expectedCpMask is left for the next queryFreeWifiList to reset.
        receivedCpMask = 0;
        for (int i = 0; i < wifiProviders.size(); ++i) {
            wifiProviders.valueAt(i).abort();
        }
    }

    private void refreshUi() {
        Logger2.debug(TAG, "Refresh the ui");
        // REFRESH_UI posts STATE_REFRESH and then rebuilds the lists on the worker thread.
        sendEvent(REFRESH_UI);
    }

    private void logProviderStates() {
        for (int i = 0; i < wifiProviders.size(); ++i) {
            BaseSDKInterface sdkInterface = wifiProviders.valueAt(i);
            Logger2.debug(TAG, "The state of cp " + sdkInterface.getSdkType()
                    + " is : " + sdkInterface.getQueryState());
        }
    }

    private void addFreeWifi(int cpCode, List<AccessPoint2> accessPoints) {
        // Free entries are merged only while the connectivity session flag is on; otherwise the
        // result is dropped.
        if (wifiController
                .getSessionFlag(SESSION_CONNECTIVITY)) {
            Logger2.debug(TAG, "Add free wifi");
            // The merge works on a copy and then swaps in a new list, so a reference already
            // queued in an UPDATE_AP_LISTS message keeps the old contents.
            List<AccessPoint2> free = new ArrayList<>();
            free.addAll(freeWifiAps);

            List<AccessPoint2> cpAccessPoints = new ArrayList<>();
            for (AccessPoint2 ap : free) {
                if (ap.getCpCode() == cpCode) {
                    cpAccessPoints.add(ap);
                }
            }
            // Everything this provider reported before is dropped first, so its new answer
            // replaces its old one completely.
            free.removeAll(cpAccessPoints);
            for (AccessPoint2 accessPoint : accessPoints) {
                if (free.contains(accessPoint)) {
                    AccessPoint2 ap = free.get(free.indexOf(accessPoint));
                    // An AP that another provider also offers is taken over when the new priority
                    // is equal or higher: existing 3 against new 5 switches to the new entry,
                    // against new 1 keeps the old.
                    if (ap.getPriority() <= accessPoint.getPriority()) {
                        free.remove(accessPoint);
                        free.add(accessPoint);
                    }
                } else {
                    free.add(accessPoint);
                }
            }
            freeWifiAps = Collections.synchronizedList(free);
            Logger2.debug(TAG, "Add free wifi done !");
        }
    }

    public AccessPoint2 getCurrentAp() {
        Logger2.debug(TAG, "Get current ap is : " + currentAp);
        return currentAp;
    }

    public void setCurrentAp(AccessPoint2 currentAp) {
        // The network id is kept in step with the AP so updateCurrentNetworkId can tell when a
        // lookup is needed.
        this.currentAp = currentAp;
        if (currentAp == null) {
            currentNetworkId = -1;
        } else {
            currentNetworkId = this.currentAp.getNetworkId();
        }
        Logger2.debug(TAG, "Set current ap : " + this.currentAp);
    }

    private void buildCurrentAp() {
        // When WifiInfo or the configured list is missing, only the network id is reset and
        // currentAp keeps its value.
        WifiInfo info = wifiController.getWifiInfo();
        Logger2.debug(TAG, "Build current ap with WifiInfo : " + info);
        if (info == null) {
            currentNetworkId = -1;
            return;
        }
        String bssid = info.getBSSID();
        List<WifiConfiguration> configurations = wifiManager
                .getConfiguredNetworks();
        if (configurations != null) {
            AccessPoint2 newAp = new AccessPoint2();
            // The configuration whose network id matches the connection fills the new AP; without
            // a match it starts empty apart from the fields set below.
            for (WifiConfiguration configuration : configurations) {
                if (info.getNetworkId() == configuration.networkId) {
                    // 得到当前连接的ap的整体配置信息
                    newAp.updateFromConfig(configuration);
                    break;
                }
            }
            // 最新的ssid
            newAp.setSsid(WifiUtils2.stripQuotes(info.getSSID()));
            // A matching free entry supplies cp code, description, RSSI, password and unique id;
            // otherwise a matching known open AP supplies cp code and unique id.
            if (freeWifiAps.contains(newAp)) {
                AccessPoint2 tempAp = freeWifiAps.get(freeWifiAps.indexOf(newAp));
                int cpCode = tempAp.getCpCode();
                String description = tempAp.getDescription();
                Logger2.debug(TAG, "The mFreeWifiList contains the current ap " + newAp + "\n And the cp code is : " + cpCode);
                newAp.setCpCode(cpCode);
                newAp.setDescription(description);
                newAp.setRssi(tempAp.getRssi());
                newAp.setPassword(tempAp.getPassword());
                newAp.setUniqueId(tempAp.getUniqueId());
            } else if (knownAps.contains(newAp)) {
                AccessPoint2 tempAp = knownAps.get(knownAps.indexOf(newAp));
                newAp.setCpCode(tempAp.getCpCode());
                newAp.setUniqueId(tempAp.getUniqueId());
            }
            newAp.setBssid(bssid);
            //get最新扫描到的结果，根据bssid设置frequency
            List<ScanResult> results = wifiManager.getScanResults();
            for (ScanResult result :
                    results) {
                if (bssid != null && bssid.equals(result.BSSID)) {
                    newAp.setExtraInfo(String.valueOf(result.frequency));
                    break;
                }

            }
            int rssi = info.getRssi();
            // The live RSSI overrides the one copied from the free list unless WifiInfo reports
            // -127.
            if (rssi != INVALID_RSSI) {
                newAp.setRssi(rssi);
            }
            // An AP that isConnectable rejects is discarded and the previous currentAp stays.
            if (newAp.isConnectable()) {
                Logger2.debug(TAG, "Build the current ap : " + newAp);
                setCurrentAp(newAp);
            }
        } else {
            currentNetworkId = -1;
        }
    }

    private void syncCurrentApWithFreeList() {
        // Points currentAp at the equal entry of the free list so it shares that entry's RSSI and
        // frequency; unlike setCurrentAp this leaves currentNetworkId unchanged.
        if (freeWifiAps.contains(currentAp)) {
            currentAp = freeWifiAps.get(freeWifiAps.indexOf(currentAp));
        }
    }

    private void queryFreeWifiList() {
        Logger2.info(TAG, "queryFreeWifiList");
        // Runs on the worker thread for START_QUERY and right after BUILD_PROVIDERS; each provider
        // whose type shares a bit with currentCpCode gets the current scan results.
        expectedCpMask = 0;
        for (int i = 0; i < wifiProviders.size(); ++i) {
            BaseSDKInterface sdkInterface = wifiProviders.valueAt(i);
            if ((sdkInterface.getSdkType() & currentCpCode) != 0) {
                // expectedCpMask collects the key of every queried provider, and
                // dispatchDataChanged sends QUERY_DONE once receivedCpMask holds the same bits.
                // With providers keyed 2 and 8 queried, the round completes when results from
                // both have set receivedCpMask to 10.
                expectedCpMask |= wifiProviders.keyAt(i);
                sdkInterface.query(wifiManager.getScanResults());
            }
        }

    }

    public void refreshAccessPoints() {
        // The lists are rebuilt later on the worker thread, while the current AP is rebuilt at
        // once on the caller's thread.
        postWorkerMessage(UPDATE_AP_LISTS, freeWifiAps);
        buildCurrentAp();
    }

    private void updateApLists(List<AccessPoint2> scanResultList) {

        boolean sessionScanEnabled = wifiController
                .getSessionFlag(SESSION_SCAN);
        // With the scan session off the client gets null and mApListsByType keeps its previous
        // contents.
        if (!sessionScanEnabled) {
            sendEventObject(DATA_LIST_CALLBACK, null);
            return;
        }

        // constructAccessPoints removes entries from the list it receives, so it works on a copy.
        // The AccessPoint2 objects are shared, so their network id, rssi and frequency updates
        // still show in freeWifiAps.
        List<AccessPoint2> scanResults = new ArrayList<>();
        scanResults.addAll(scanResultList);

        // On return the copy holds only free APs still in range and not weak, and the returned
        // list holds the other scanned or configured APs.
        List<AccessPoint2> accessPoints = constructAccessPoints(scanResults);

        // When nothing is left the client gets an empty map rather than null.
        if (scanResults.size() == 0 && accessPoints.size() == 0) {
            mApListsByType.clear();
        } else {
            // Open APs are pulled out of both lists, non-free ones first, so the free and other
            // categories end up holding only secured APs.
            knownAps.clear();
            knownAps.addAll(splitOpenNetworks(accessPoints));
            knownAps.addAll(splitOpenNetworks(scanResults));
            for (AccessPoint2 accessPoint : knownAps) {
                if (accessPoint.getPortal() == 0) {
                    accessPoint.setDescription(getString(R.string.wa_wifi_portal_network));
                }
            }
            // The map holds the lists themselves, including the knownAps field, rather than
            // copies.
            mApListsByType.put(TYPE_FREE_WIFI, scanResults);
            mApListsByType.put(TYPE_OPEN, knownAps);
            mApListsByType.put(TYPE_OTHER, accessPoints);

            // The in-range and out-of-range hints are posted only when no connection exists or is
            // under way, and free APs in range take precedence.
            if (!isWifiConnected() && !connecting.get()) {
                if (scanResults.size() > 0) {
                    postStateMessage(STATE_IN_RANGE, null);
                } else if (accessPoints.size() > 0) {
                    postStateMessage(STATE_OUT_OF_RANGE, null);
                }
            }
        }
        sendEventObject(DATA_LIST_CALLBACK, mApListsByType);
    }

    /**
     * Removes the open APs from the list it is given and returns them; removeAll matches by
     * equals, so entries equal to an open one go too.
     */
    private List<AccessPoint2> splitOpenNetworks(List<AccessPoint2> scanResults) {
        List<AccessPoint2> openNetworks = new ArrayList<>();
        for (AccessPoint2 accessPoint : scanResults) {
            if (accessPoint.getSecurity() == SECURITY_NONE) {
                openNetworks.add(accessPoint);
            }
        }
        scanResults.removeAll(openNetworks);
        return openNetworks;
    }

    private void dispatchApLists(SparseArray<List<AccessPoint2>> apLists) {
        // Reached through DATA_LIST_CALLBACK, so the client receives lists on eventHandler's
        // thread.
        if (resultCallback != null) {
            resultCallback.onDataList(apLists);
        }
    }

    private boolean isWifiConnected() {
        return wifiController
                .getDetailedState(TYPE_WIFI) == NetworkInfo.DetailedState.CONNECTED;
    }

    private void initWifiProviders() {
        // Any failure while sending the request is only logged; the QUERY_TIME_OUT already
        // scheduled by startProviderQuery still ends the round.
        try {
            queryWifiProviderList();
        } catch (Exception e) {
            Logger2.debug(TAG, "initWifiProviders : " + e.toString());
        }
    }

    private void queryWifiProviderList() throws Exception {
        // Sends the device brand and model; the answer reaches this code only through
        // ErrorCallback.onError.
        Logger2.info(TAG, "Query the wifi providers");
        Map<String, String> map = new HashMap<>();
        map.put("brand", WifiUtils2.getBrand());
        map.put("model", WifiUtils2.getModel());
        //post异步请求
        httpClient.postParamsAsync("https://wf.vendor.example/query/cplist?", map, new ErrorCallback() {
            @Override
            public void onError(int code, String msg) {
                // Code 1 is only logged; any other code with a non-null message treats the message
                // as the response body and builds providers from it on the worker thread.
                if (code == 1) {
                    Logger2.debug(TAG, "queryWifiProvider : " + msg);
                } else {
                    if (msg != null) {
                        postWorkerMessage(BUILD_PROVIDERS, msg);
                    }
                }
            }
        });
    }

    /**
     * Returns an empty array when the JSON parses to null or the response code is 201, so the next
     * queryFreeWifiList asks no provider and the round ends by timeout.
     */
    private SparseArray<BaseSDKInterface> buildProviders(String result, Context context) {
        Logger2.info(TAG, "Build the wifi providers");
        SparseArray<BaseSDKInterface> wifiProviderList = new SparseArray<>();
        AvailableCpBean availableCpBean = httpClient
                .getGson().fromJson(result, AvailableCpBean.class);
        if (availableCpBean == null) {
            Logger2.error(TAG, "The availableCpBean is null");
        } else {
            if (availableCpBean.getCode() == 201) {
                Logger2.error(TAG, "The remote service has shut down");
            } else {
                // The key is stored before the loop because every SDK created below receives it.
                queryKey = availableCpBean.getKey();
                CpFactory cpFactory = CpFactory.getInstance(context);
                String cpName;
                for (CpBean cpBean : availableCpBean.getCpList()) {
                    cpName = cpBean.getName();
                    // Each entry's name maps to an app flag, which picks the SDK from the factory
                    // and becomes its key; entries with no SDK are skipped and a repeated flag
                    // keeps the last entry.
                    int appFlag = httpClient.getAppFlag(cpName);
                    int priority = cpBean.getPriority();
                    BaseSDKInterface sdkInterface = cpFactory.createCpSdk(appFlag);
                    if (sdkInterface != null) {
                        sdkInterface.setQueryKey(queryKey);
                        // The service passes itself as context, so its onList receives each
                        // provider's results.
                        if (context instanceof ListCallback) {
                            sdkInterface.setListener((ListCallback) context);
                        }
                        // setCpCode receives the entry's priority.
                        sdkInterface.setCpCode(priority);
                        wifiProviderList.put(appFlag, sdkInterface);
                    }
                }
            }
        }
        return wifiProviderList;
    }

    public void startFreeWifiQuery(boolean forceQuery) {
        Logger2.debug(TAG, "start query : " + forceQuery);
        // A round already running is left alone, even when forced.
        if (freeWifiQuerying) {
            Logger2.debug(TAG, "The free wifi query has been started");
        } else {
            // Queued START_QUERY and QUERY_TIME_OUT messages are dropped before a new round so an
            // old timeout cannot end it early.
            removeDelayedMessage(START_QUERY);
            removeDelayedMessage(QUERY_TIME_OUT);
            // Without force and with auto query off nothing is sent and freeWifiQuerying stays
            // false.
            if (forceQuery || isAutoQueryEnabled()) {
                freeWifiQuerying = true;
                // 发送消息，启动免费wifi查询
                sendEvent(START_QUERY);
            }
        }
    }

    private void startProviderQuery() {
        final int providerSize = wifiProviders.size();
        // Known providers are queried at once with a 5-second limit; otherwise the list is fetched
        // first and the limit grows to 11 seconds to cover the request and the queries after it.
        if (providerSize > 0) {
            Logger2.info(TAG, "The size of mWifiProviderMap is : " + providerSize);
            sendDelayedEvent(QUERY_TIME_OUT, 5000);

            queryFreeWifiList();
        } else {
            sendDelayedEvent(QUERY_TIME_OUT, 11000);
            initWifiProviders();
        }
    }

    public void setResultCallback(DataCallback dataCallback) {
        resultCallback = dataCallback;
    }

    public void clearResultCallback() {
        resultCallback = null;
    }

    /**
     * Rebuilds the list of configured and scanned APs and, through mergeScanResults, strips the
     * given free list down to entries seen in the scan; it changes the list it receives, which is
     * why updateApLists passes a copy.
     */
    public List<AccessPoint2> constructAccessPoints(List<AccessPoint2> freeWifiAccessPointList) {
        Logger2.debug(TAG, "constructAccessPoints !!!");
        // 存储扫描出来的accessPoint list
        List<AccessPoint2> accessPoints = new ArrayList<>();
        // 存储多值的map
        MultiValueMap multiValueMap = new MultiValueMap<>();
        // 参数信息发生变化，重新初始化network id
        for (AccessPoint2 accessPoint : freeWifiAccessPointList) {
            // Only free APs that match a configuration found below end up with a network id.
            accessPoint.setNetworkId(WIFI_NETWORK_NOT_FOUND);
        }
        // 获取已添加到手机无线网络列表中的所有wifi连接的配置
        List<WifiConfiguration> wifiConfigurations = wifiManager
                .getConfiguredNetworks();
        if (wifiConfigurations != null) {
            for (WifiConfiguration configuration : wifiConfigurations) {
                // 确保没有企业级的wifi
                if (!AccessPoint2.isNonEnterpriseConfig(configuration)) {
                    continue;
                }
                AccessPoint2 accessPoint = new AccessPoint2();
                accessPoint.updateFromConfig(configuration);
                // A configured network that is also a free AP gives that free entry its network
                // id.
                if (freeWifiAccessPointList.contains(accessPoint)) {
                    AccessPoint2 oldAp = freeWifiAccessPointList
                            .get(freeWifiAccessPointList.indexOf(accessPoint));
                    oldAp.setNetworkId(accessPoint.getNetworkId());
                }
                // Configured APs are grouped by SSID so each scan result is checked against every
                // configuration with that SSID.
                multiValueMap.addValue(accessPoint.getSsid(), accessPoint);
            }
        }
        // 获取扫描结果
        List<ScanResult> scanResultList = wifiManager.getScanResults();
        if (scanResultList != null) {
            for (ScanResult result : scanResultList) {
                // Results with no SSID, ad-hoc (IBSS) networks and WAPI networks are skipped, and
                // EAP networks below as well.
                if (result.SSID == null || result.SSID.length() == 0
                        || result.capabilities.contains("[IBSS]")
                        || result.capabilities.contains("WAPI")) {
                    continue;
                }
                if (result.capabilities.contains("EAP")) {
                    continue;
                }

                boolean found = false;
                for (AccessPoint2 accessPoint : (List<AccessPoint2>) multiValueMap
                        .getValues(result.SSID)) {
                    // A configured AP that accepts this result through updateFromScan takes its
                    // frequency and joins the list once, and only if it has a network id.
                    if (accessPoint.updateFromScan(result)) {
                        found = true;
                        accessPoint.setExtraInfo(String.valueOf(result.frequency));
                        if (accessPoint.getNetworkId() != WIFI_NETWORK_NOT_FOUND
                                && !accessPoints.contains(accessPoint)) {
                            accessPoints.add(accessPoint);
                        }
                    }
                }

                // A result matching no configuration becomes an unconfigured AP, kept only when it
                // has RSSI and added to the map so a later result with the same SSID is offered to
                // it first.
                if (!found) {
                    AccessPoint2 accessPoint = new AccessPoint2();

                    accessPoint.setSsid(result.SSID);
                    accessPoint.setSecurity(AccessPoint2.getSecurityType(result));
                    accessPoint.setBssid(result.BSSID);
                    accessPoint.setRssi(result.level);
                    accessPoint.setExtraInfo(String.valueOf(result.frequency));

                    if (accessPoint.hasRssi()) {
                        accessPoints.add(accessPoint);
                        multiValueMap.addValue(accessPoint.getSsid(),
                                accessPoint);
                    }
                }
            }
        }
        // 更新freeWifiAccessPointList和accessPoints
        mergeScanResults(freeWifiAccessPointList, accessPoints);
        // Runs after the merge so currentAp follows the free entry that now holds fresh RSSI and
        // frequency.
        syncCurrentApWithFreeList();
        return accessPoints;
    }

    /**
     * Each free AP seen in the scan takes the scan's RSSI and frequency and leaves accessPoints; a
     * weak one or one not seen is removed from the free list. Free {A, B} with scan {A, C} leaves
     * free {A} and accessPoints {C}.
     */
    private void mergeScanResults(List<AccessPoint2> freeWifiAccessPoints, List<AccessPoint2> accessPoints) {
        List<AccessPoint2> removingList = new ArrayList<>();
        for (AccessPoint2 accessPoint : freeWifiAccessPoints) {
            if (accessPoints.contains(accessPoint)) {
                AccessPoint2 temp = accessPoints.get(accessPoints.indexOf(accessPoint));
                accessPoint.setRssi(temp.getRssi());
                accessPoint.setExtraInfo(temp.getExtraInfo());
                if (accessPoint.isWeak()) {
                    Logger2.debug(TAG, "The wifi : [ "
                            + accessPoint.getSsid() + " : " + accessPoint.getBssid()
                            + " ] was filtered cause weak signal: "
                            + accessPoint.getRssi());
                    removingList.add(accessPoint);
                }
                accessPoints.remove(accessPoint);
            } else {
                removingList.add(accessPoint);
            }
        }
        freeWifiAccessPoints.removeAll(removingList);
        // Scanned APs that failed authentication before are shown disabled with the password-error
        // description.
        synchronized (wrongPasswordAps) {
            for (AccessPoint2 accessPoint : wrongPasswordAps) {
                if (accessPoints.contains(accessPoint)) {
                    AccessPoint2 temp = accessPoints.get(accessPoints
                            .indexOf(accessPoint));
                    temp.setEnabled(false);
                    temp.setDescription(getString(R.string.wa_wifi_password_error));
                }
            }
        }
    }

    public void connectToAp(AccessPoint2 accessPoint) {
        // Any queued authentication error and running secure detection belong to the previous
        // network, so both are cleared before the new attempt.
        removeMessages2(ERROR_AUTHENTICATING);
        stopSecureDetect();
        setConnecting(true);
        pendingAp = null;
        // An AP that isNotCpLocked goes online at once; otherwise it connects at once only when
        // Wi-Fi is off, and waits in pendingAp for the next Wi-Fi state change when it is not.
        if (accessPoint.isNotCpLocked()) {
            onLineAp(accessPoint);
        } else {
            if (isWifiOff()) {
                onLineAp(accessPoint);
                // 发送消息，移除错误状态
                eventHandler.sendEmptyMessageDelayed(
                        REMOVE_AUTHENTICATING, 1000);
            } else {
                this.pendingAp = accessPoint;
            }
        }
    }

    private boolean isWifiOff() {
        return wifiController
                .getWifiState() == 0;
    }

    public void setConnecting(boolean connecting) {
        Logger2.info(TAG, "Set connecting state : " + connecting);
        this.connecting.set(connecting);
    }

    private void resumePendingConnect() {
        // pendingAp is not cleared here; onFlag, CONNECTED and CONNECT_TIME_OUT clear it, so each
        // Wi-Fi state change until then calls onLineAp again.
        if (pendingAp != null) {
            Logger2.debug(TAG, "pendingOnLine for : " + pendingAp);
            onLineAp(pendingAp);
        }
    }

    private void onLineAp(AccessPoint2 accessPoint) {
        // The provider is found by the AP's cp code, marked as connecting and asked to connect,
        // and then the lists are rebuilt so the UI shows the new state.
        int cpCode = accessPoint.getCpCode();
        wifiProviders.get(cpCode).setConnecting(true);
        wifiProviders.get(cpCode).connect(accessPoint);
        Logger2.info(TAG, "onLine immediately with " + cpCode);
        postWorkerMessage(UPDATE_AP_LISTS, freeWifiAps);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    private void sendValidNetworksUpdate() {
        Logger2.info(TAG, "updateValidNetworks");
        AccessPoint2 accessPoint = currentAp;
        // Only provider APs send their network config; no AP, cp code -1 and cp code 1 send
        // nothing.
        if (accessPoint == null || isUnknownCpCode(accessPoint.getCpCode())) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // A negative network id means WifiInfo describes no configured network, so there is no
        // config to send.
        if (wifiInfo == null || wifiInfo.getNetworkId() < 0) {
            Logger2.error(TAG, "Wifi info is not available : " + wifiInfo);
            return;
        }
        WifiConfiguration currentConfig = null;
        int networkId = wifiInfo.getNetworkId();
        // 获取已有的网络配置信息
        List<WifiConfiguration> configuredNetworks = wifiManager
                .getConfiguredNetworks();
        if (configuredNetworks != null) {
            // The loop keeps the last configuration whose id equals the connected one.
            for (WifiConfiguration configuration : configuredNetworks) {
                if (configuration.networkId == networkId) {
                    currentConfig = configuration;
                }
            }
            if (currentConfig != null) {
                // Flag 1 marks the config update; the bundle carries the configuration, WifiInfo,
                // cp code, type, description, password and query key.
                Bundle bundle = new Bundle();
                bundle.putParcelable(
                        "current_config",
                        currentConfig);
                bundle.putParcelable("current_wifi_info", wifiInfo);
                bundle.putInt("extra_cp_code", accessPoint.getCpCode());
                bundle.putInt("extra_type", accessPoint.getType());
                bundle.putString("extra_owner_info", accessPoint.getDescription());
                bundle.putString("current_wifi_pwd", accessPoint.getPassword());
                bundle.putString("extra_key", queryKey);
                bundle.putInt("flag", 1);
                // 将此bundle发送出去
                sendUpdateIntent(bundle);
            }
        }
    }

    public void forgetCurrentNetwork() {
        // removingAp is set first so states raised during removal are kept from the client; the
        // provider's connecting flag is released, the id resolved, and the actual removal runs on
        // the worker thread.
        removingAp.set(true);
        releaseCurrentCp();
        updateCurrentNetworkId();
        sendWorkerMessage(REMOVE_NETWORK, currentNetworkId);
    }

    // 更新当前连接的ap的networkid
    private void updateCurrentNetworkId() {
        Logger2.debug(TAG, "updateCurrentNetworkId : " + currentNetworkId);
        // Only a missing id (-1) triggers the search: the configuration equal to currentAp
        // supplies the id for both the field and the AP.
        if (currentNetworkId == WIFI_NETWORK_NOT_FOUND) {
            List<WifiConfiguration> configuredNetworks = wifiManager
                    .getConfiguredNetworks();
            if (configuredNetworks == null) {
                return;
            }
            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                AccessPoint2 configuredAp = new AccessPoint2();
                configuredAp.updateFromConfig(configuredNetwork);
                if ((currentAp != null)
                        && (currentAp.equals(configuredAp))) {
                    currentNetworkId = configuredAp.getNetworkId();
                    currentAp.setNetworkId(currentNetworkId);
                    Logger2.debug(TAG, "updateCurrentNetworkId : " + currentAp);
                    break;
                }
            }
        }
    }

    private void releaseCurrentCp() {
        AccessPoint2 accessPoint = currentAp;
        if (accessPoint != null) {
            int cpCode = accessPoint.getCpCode();
            // Only APs with a provider have one to release; cp code -1 is skipped.
            if (cpCode != CP_UNKNOWN) {
                wifiProviders.get(cpCode).setConnecting(false);
            }
        }
    }

    public void disconnectAndDisableAll() {
        // Every configured network is disabled before the disconnect, so nothing reconnects on its
        // own afterwards.
        stopSecureDetect();
        List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
        if (wifiConfigurations != null) {
            for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                wifiManager.disableNetwork(wifiConfiguration.networkId);
            }
        }
        wifiManager.disconnect();
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the running service instance itself to the bound client.
         */
        public HandleApService getService() {
            return HandleApService.this;
        }
    }

    /**
     * This family targets eventHandler; with isRemoveBefore set, queued messages of the same code
     * are removed first so only the newest stays pending.
     */
    public void sendMessage2(int what, boolean isRemoveBefore) {
        sendMessageWithArg(what, 0, isRemoveBefore);
    }

    public void sendMessageWithArg(int what, int arg, boolean isRemoveBefore) {
        if (isRemoveBefore) {
            removeMessages2(what);
        }
        // The int argument travels in arg1, which is where handleDisconnect and CONNECT_NETWORK
        // read it.
        Message message = this.eventHandler.obtainMessage(what, arg, 0);
        this.eventHandler.sendMessage(message);
    }

    public void removeMessages2(int what) {
        this.eventHandler.removeMessages(what);
    }

    public void sendMessageDelayed(int what, int arg, long millis, boolean isRemoveBefore) {
        if (isRemoveBefore) {
            removeMessages2(what);
        }
        Message message = this.eventHandler.obtainMessage(what, arg, 0);
        this.eventHandler.sendMessageDelayed(message, millis);
    }

    public void sendEventObject(int what, Object object) {
        Message message = this.eventHandler.obtainMessage(what, object);
        this.eventHandler.sendMessage(message);
    }

    private void connectToNetwork(int networkId) {
        // 移除当前的消息队列中相应的handler ERROR_AUTHENTICATING事件
        removeMessages2(ERROR_AUTHENTICATING);
        // 关闭安全探测操作
        stopSecureDetect();
        Logger2.debug(TAG, "connect to network: " + networkId);

        WifiManagerReflect.connect(wifiManager, networkId);
    }

    public void startSecureDetect() {
        // Any earlier detector is stopped first, so only the newest detector thread runs, and the
        // supplicant error is reset to -2 before detection starts.
        stopSecureDetect();
        resetNetworkState();
        Logger2.info(TAG, "startSecureDetect !!!");
        HandlerThread thread = new HandlerThread("SecurityDetector");
        thread.start();
        secureDetector = new SecureDetectHandler(
                thread.getLooper(),
                new WeakReference<>(eventHandler),
                new WeakReference<>(getApplicationContext()));
        secureDetector.start(0);
    }

    private void stopSecureDetect() {
        // Releases the detector and quits its looper, which ends the thread created in
        // startSecureDetect.
        if (secureDetector != null) {
            Logger2.debug(TAG, "stopSecureDetect");
            secureDetector.release();
            secureDetector.getLooper().quit();
        }
    }

    private void updateApPasswordState(boolean passwordCorrect) {
        AccessPoint2 accessPoint = currentAp;
        // Only APs with no provider are tracked: true enables the AP and removes it from
        // wrongPasswordAps, false disables it and adds it.
        if (accessPoint != null && accessPoint.getCpCode() == CP_UNKNOWN) {
            //  根据accessPoint当前状态将此accessPoint从错误密码列表中移除，
            //  或将此accessPoint添加至错误密码列表中
            accessPoint.setEnabled(passwordCorrect);
            if (passwordCorrect) {
                wrongPasswordAps.remove(accessPoint);
            } else {
                wrongPasswordAps.add(accessPoint);
            }
        }
    }

    public void resetNetworkState() {
        wifiController.setSupplicantError(-2);
    }

    // 通过EventHandler把状态通知到UI
    private <T> void postStateMessage(int eventId, T extra) {
        if (this.eventHandler != null) {
            Message msg = this.eventHandler.obtainMessage(DETAILED_STATE_CALLBACK, eventId, 0, extra);
            this.eventHandler.sendMessage(msg);
        }
    }

    private <T> void notifyState(int changedEvent, T extra) {
        Logger2.debug(TAG, "The state is : " + changedEvent
                + ", and the extra is : " + extra);
        // The notifier is updated first and always, even when the callback is skipped during AP
        // removal.
        handleStateExtra(changedEvent, extra);
        if ((changedEvent == STATE_CONNECTED
                || changedEvent == STATE_CONNECTING)
                && removingAp.get()) {
            Logger2.debug(TAG, "notifyStateMsg : ap removing");
        } else {
            if (resultCallback != null) {
                resultCallback.onData(changedEvent, extra);
            }
        }
    }

    private <T> void handleStateExtra(int changedEvent, T extra) {
        // For DETECT_DONE the extra is the integer detection result; with no current AP nothing at
        // all is shown for it.
        if (changedEvent == STATE_DETECT_DONE) {
            AccessPoint2 accessPoint = currentAp;
            if (accessPoint == null) {
                Logger2.error(TAG, "showNotification current ap is null");
            } else {
                int result = (Integer) extra;
                Logger2.info(TAG, "Handle detect done result : " + result);
                // The risk screen opens only for a result from 1 to 15 that is not weak while the
                // app is in the background: 6 opens it, 3 does not.
                if (isCaptivePortalResult(result) && !isWeakResult(result)
                        && WifiUtils2.isAppInBackground(this)) {
                    //跳到风险提示界面
                    showRiskTip(accessPoint.getSsid(), accessPoint.getNetworkId());
                }
                if (notificationIconEnabled) {
                    // The notification is updated only for result -1 or 1 to 15, and then
                    // STATE_FINAL with the AP is sent before the detection result itself.
                    if (result == -1 || isCaptivePortalResult(result)) {
                        notifier.onWifiStateChanged(
                                STATE_FINAL, accessPoint);
                        notifier.onWifiStateChanged(
                                changedEvent, extra);
                    }
                }
            }
        } else if (notificationIconEnabled) {
            notifier.onWifiStateChanged(changedEvent, extra);
        }
    }

    private boolean isCaptivePortalResult(int result) {
        // True for 1 through 15, any mix of the four low bits with nothing higher: 2 gives true,
        // 16 and 0 give false.
        return result >= 1
                && result < 16;
    }

    private boolean isWeakResult(int result) {
        // Bit 2 set with bits 4 and 8 clear: 3 (2 and 1) is weak, 6 (2 and 4) is not.
        return (result & 2) != 0 &&
                (result & 4) == 0 &&
                (result & 8) == 0;
    }

    private void sendUpdateIntent(Bundle bundle) {
        Intent intent = new Intent("com.meizu.wifiadmin.action.UPDATE_VALID_NETWORK");
        // The package is set so only a component of this app receives it, and it is delivered as a
        // service start.
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        startService(intent);
    }

    private void handleDisconnect(Message msg) {
        // Reached through ERROR_AUTHENTICATING, with arg1 holding the controller's authentication
        // error.
        Logger2.info(TAG, "Handle the event disconnected : " + msg.arg1);
        removeDelayedMessage(CONNECT_TIME_OUT);
        setConnecting(false);
        postStateMessage(STATE_DISCONNECTED, null);
        stopSecureDetect();
        resetNetworkState();
        // 更新本页面所有已获取List的连接状态
        postWorkerMessage(UPDATE_AP_LISTS, freeWifiAps);
        // 更新连接状态为： 已断开
        wifiController.setDetailedState(TYPE_WIFI,
                NetworkInfo.DetailedState.DISCONNECTED);
        // Error 1 with removeOnDisconnect set marks the password wrong, disables and forgets the
        // network and reports state 2; error 1 without it reports nothing; any other error reports
        // state 1.
        if (msg.arg1 == 1) {
            if (removeOnDisconnect.get()) {
                Logger2.debug(TAG, "Remove The network : " + currentNetworkId);
                updateApPasswordState(false);
                wifiManager.disableNetwork(currentNetworkId);
                wifiManager.disconnect();
                // forget移除当前wifi信息
                WifiManagerReflect.forget(wifiManager, currentNetworkId);
                // The report and the forget both need currentAp and currentNetworkId, so they run
                // before the current AP is cleared below.
                uploadConnectInfo(2);
            }

        } else {
            // 上报cp连接信息
            uploadConnectInfo(1);
        }
        setRemoveOnDisconnect(false);
        setCurrentAp((AccessPoint2) null);
    }

    public void setRemoveOnDisconnect(boolean removeOnDisconnect) {
        this.removeOnDisconnect.set(removeOnDisconnect);
    }

    public void startConnectTimeout() {
        // A new timer replaces any earlier one; after 20 seconds CONNECT_TIME_OUT clears the
        // pending and current AP unless CONNECTED, onFlag or handleDisconnect cancels it first.
        removeDelayedMessage(CONNECT_TIME_OUT);
        sendDelayedEvent(CONNECT_TIME_OUT, 20000);
    }

    private void showRiskTip(String ssid, int networkId) {
        Logger2.debug(TAG, "The ssid : " + ssid + " with network id : " + networkId + " is dangerous");
        Intent intent = new Intent("com.meizu.wifiadmin.action.RISK_TIP_ACTIVITY");
        intent.putExtra("ssid", ssid);
        intent.putExtra("network_id", networkId);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(intent);
    }

    public void clearNotification() {
        // With the icon disabled the notification was already cancelled in
        // setNotificationIconEnabled.
        if (notificationIconEnabled) {
            notifier.cancelNotification();
        }
    }

    /**
     * Created without a looper, so it runs on the looper of the thread that ran onCreate; the weak
     * reference lets a destroyed service be collected while messages are queued.
     */
    private static class EventHandler extends Handler {
        private WeakReference<HandleApService> serviceReference;
        /**
         * Counts consecutive startScan failures and resets on the first success.
         */
        private int retryCount = 0;

        EventHandler(WeakReference<HandleApService> service) {
            serviceReference = service;
        }

        @Override
        public void handleMessage(Message msg) {
            HandleApService service = serviceReference.get();
            if (service == null) {
                Logger2.error(TAG, "The service is null !!!");
                return;
            }
            Logger2.debug(TAG, "EventHandler handle msg : "
                    + com.meizu.wifiadmin.model.EventNames.names.get(msg.what));
            switch (msg.what) {
                case ACTIVE_SCAN:
                    if (!service.activeScanEnabled.get()) {
                        Logger2.info(TAG, "The active scan is disabled");
                        return;
                    }
                    Logger2.debug(TAG, "Start scan network !!!");
                    // Failures 1 to 3 still reschedule; the fourth in a row pushes the count to 4,
                    // above 3, and turns active scanning off.
                    if (service.wifiManager.startScan()) {
                        retryCount = 0;
                    } else if (++retryCount > 3) {
                        retryCount = 0;
                        service.activeScanEnabled.set(false);
                        Logger2.info(TAG, "Scan failed after 3 times retry");
                        return;
                    }
                    // Any other queued ACTIVE_SCAN is removed so exactly one scan stays scheduled,
                    // 10 seconds out.
                    removeMessages(ACTIVE_SCAN);
                    sendEmptyMessageDelayed(ACTIVE_SCAN, 10000);
                    break;
                case DATA_LIST_CALLBACK:
                    if (msg.obj != null) {
                        service.dispatchApLists((SparseArray<List<AccessPoint2>>) msg.obj);
                    } else {
                        service.dispatchApLists(null);
                    }
                    break;
                case DETECT_DONE:
                    if (service.connecting.get()) {
                        Logger2.debug(TAG, "DETECT_DONE result maybe is belong to last ap");
                        return;
                    }
                    // The detection result arrives in arg2; it is stored as the controller's
                    // supplicant error and then shown as STATE_DETECT_DONE.
                    service.wifiController.setSupplicantError(msg.arg2);
                    service.postStateMessage(STATE_DETECT_DONE, msg.arg2);
                    break;
                case ERROR_AUTHENTICATING:
                    // Runs 2 seconds after the supplicant error unless a new connect attempt or
                    // REMOVE_AUTHENTICATING removed it first.
                    service.handleDisconnect(msg);
                    break;
                case DETAILED_STATE_CALLBACK:
                    service.notifyState(msg.arg1, msg.obj);
                    break;
                case CONNECT_NETWORK:
                    service.connectToNetwork(msg.arg1);
                    break;
                case DETECT_CAPTIVE_PORTAL:
                    if (service.connecting.get()) {
                        Logger2.debug(TAG, "DETECT_CAPTIVE_PORTAL result maybe " +
                                "is belong to last ap");
                        return;
                    }
                    // Like DETECT_DONE, the result comes in arg2 and is dropped while a connection
                    // is under way.
                    service.postStateMessage(STATE_CAPTIVE_PORTAL, msg.arg2);
                    break;
                case REMOVE_AUTHENTICATING:
                    service.removeMessages2(ERROR_AUTHENTICATING);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on workerThread, so every case here is kept off the thread that delivers callbacks.
     */
    private static class WorkerHandler extends Handler {
        private WeakReference<HandleApService> serviceReference;

        WorkerHandler(Looper looper, WeakReference<HandleApService> apService) {
            super(looper);
            serviceReference = apService;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HandleApService service = serviceReference.get();
            if (service == null) {
                Logger2.error(TAG, "The service is null !!!");
                return;
            }
            Logger2.info(TAG, "WorkerHandler handle msg : " + MessageNames.messageNames[msg.what]);
            switch (msg.what) {
                case START_QUERY:
                    // Asks the known providers, or fetches the provider list first, and arms
                    // QUERY_TIME_OUT.
                    service.startProviderQuery();
                    break;
                case QUERY_TIME_OUT:
                    // A late QUERY_DONE is removed so the round does not end twice; the timeout
                    // state is posted, providers are aborted and the lists refreshed with whatever
                    // arrived.
                    removeMessages(QUERY_DONE);
                    service.postStateMessage(STATE_QUERY_TIMEOUT, null);
                    service.resetScanState();
                    service.freeWifiQuerying = false;
                    service.refreshUi();
                    service.logProviderStates();
                    break;
                case QUERY_DONE:
                    // Ending normally cancels the timeout, so QUERY_TIME_OUT and QUERY_DONE never
                    // both act for one round.
                    removeMessages(QUERY_TIME_OUT);
                    service.freeWifiQuerying = false;
                    service.refreshUi();
                    break;
                case REFRESH_UI:
                    service.postStateMessage(STATE_REFRESH, null);
                    // freeWifiAps is read when this message is handled, so the rebuild uses the
                    // latest merged list.
                    sendMessage(obtainMessage(UPDATE_AP_LISTS, service.freeWifiAps));
                    break;
                case CONNECT_TIME_OUT:
                    // The 20-second connect limit passed with no result, so the attempt is dropped
                    // and shown as disconnected.
                    service.pendingAp = null;
                    service.setCurrentAp((AccessPoint2) null);
                    service.postStateMessage(STATE_DISCONNECTED, null);
                    break;
                case REFRESH_AND_QUERY:
                case SCAN_REFRESH_AND_QUERY:
                    sendMessage(obtainMessage(UPDATE_AP_LISTS, service.freeWifiAps));
                    // The non-forced start runs only when auto query is on; startFreeWifiQuery
                    // would also ignore a running round.
                    if (!service.freeWifiQuerying) {
                        service.startFreeWifiQuery(false);
                    }
                    break;
                case DATA_RECEIVED:
                    // Sent for the first answer of a round, so the UI shows partial results before
                    // all providers have replied.
                    service.refreshUi();
                    break;
                case REMOVE_NETWORK:
                    int netWorkId = msg.arg1;
                    Logger2.info(TAG, "Remove the network : " + netWorkId);
                    // The id may come from updateCurrentNetworkId; the network is disabled,
                    // disconnected and then forgotten through reflection.
                    service.wifiManager.disableNetwork(netWorkId);
                    service.wifiManager.disconnect();
                    WifiManagerReflect.forget(service.wifiManager, netWorkId);
                    service.removingAp.set(false);
                    // 网络连接状态更改为已断开
                    service.wifiController.updateDetailedState(TYPE_WIFI,
                            NetworkInfo.DetailedState.DISCONNECTED);
                    break;
                case FREE_WIFI_RESULT:
                    int cpCode = msg.arg1;
                    List<AccessPoint2> results = (List<AccessPoint2>) msg.obj;
                    // Results from a provider outside the selected mask (the plugin lists after
                    // its own scans, unasked) are neither merged nor counted below.
                    if ((service.currentCpCode & cpCode) != 0) {
                        service.addFreeWifi(cpCode, results);
                    }
                    // A mask still at 0 marks the first answer of this round, so an early refresh
                    // is sent before the bit is recorded.
                    if (service.receivedCpMask == 0) {
                        sendEmptyMessage(DATA_RECEIVED);
                    }
                    // Only selected bits count: with currentCpCode 31 an answer from 8 adds 8,
                    // while an answer from 32 adds nothing.
                    service.receivedCpMask |= cpCode & service.currentCpCode;
                    service.dispatchDataChanged();
                    break;
                case UPDATE_AP_LISTS:
                    service.updateApLists((List<AccessPoint2>) msg.obj);
                    break;
                case BUILD_PROVIDERS:
                    // The new providers are queried at once within the round begun by START_QUERY,
                    // whose 11-second timeout is still running.
                    service.wifiProviders = service.buildProviders((String) msg.obj, serviceReference.get());
                    service.queryFreeWifiList();
                    break;
                default:
                    break;
            }
        }
    }
}
