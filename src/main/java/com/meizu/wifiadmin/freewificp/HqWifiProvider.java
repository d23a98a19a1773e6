/*
 * Adapts the FreeHQWifiSDK plugin to the BaseSDKInterface contract as a singleton with SDK type
 * 16. Construction initializes the plugin, fetches its list and connection services, and registers
 * a listener on each. query hands the scan results to the list service. The answer arrives later
 * in listListener.onInnerDataChanged, which converts the plugin's free list into AccessPoint2
 * entries. It keeps only entries with a usable password and delivers them through notifyResult
 * unless the state is SDK_QUERY_ABORT. connect finds the chosen entry by BSSID in the list service
 * and asks the connection service to join it; connection progress is only logged.
 */
package com.meizu.wifiadmin.freewificp;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.Logger2;
import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.nb.NBConnectManager;
import com.qihoo.freewifi.plugin.nb.NBFailReason;
import com.qihoo.freewifi.plugin.nb.NBListManager;
import com.qihoo.freewifi.plugin.nb.NBNetCheckResult;
import com.qihoo.freewifi.plugin.nb.NBWiFiState;

import java.util.ArrayList;
import java.util.List;

public class HqWifiProvider extends BaseSDKInterface {
    private static volatile HqWifiProvider instance;

    private NBConnectManager connectManager;
    private NBListManager listManager;
    private Context appContext;

    /**
     * The SDK type is set before the volatile field is written, so any thread that sees a non-null
     * instance also sees type 16.
     */
    public static HqWifiProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (HqWifiProvider.class) {
                if (instance == null) {
                    HqWifiProvider provider = new HqWifiProvider(context);
                    provider.setSdkType(16);
                    instance = provider;
                }
            }
        }

        return instance;
    }

    private HqWifiProvider(Context context) {
        super(context);
        appContext = context.getApplicationContext();

        setupSdk();

        FreeHQWifiSDK.initialize(appContext, "YOUR_HQ_WIFI_APP_ID", true);
        // The services are looked up by the keys "conn" and "list", and the casts rely on the
        // plugin returning those manager types.
        connectManager = (NBConnectManager) FreeHQWifiSDK.getWifiService("conn");
        listManager = (NBListManager) FreeHQWifiSDK.getWifiService("list");

        //register a listener to get connect info
        connectManager.registerWifiConnectListener(connectListener);
        //register a listener to get list info.
        listManager.registerWifiListListener(listListener);

    }

    @Override
    public int getCpCode() {
        return super.getCpCode();
    }

    private void setupSdk() {

    }


    @Override
    public void query(List<ScanResult> sourceAps) {
        Logger2.debug("HqWifiProvider", "Query free ap !");
        queryState = QueryState.SDK_QUERYING;
        listManager.queryFreeList(sourceAps);
    }

    @Override
    public void connect(AccessPoint2 targetAp) {
        // Proceeds only after setConnecting(true); while the flag is false the call does nothing.
        if (!isConnecting()) {
            return;
        }

        // The plugin's own AccessPoint is required for connect, so the entry is matched by BSSID
        // against the list service. An unknown BSSID is logged and ignored.
        AccessPoint ap = listManager.getAccessPointByBssid(targetAp.getBssid());
        if (ap == null) {
            Logger2.error("HqWifiProvider", "Request AP not found: " + targetAp);
            return;
        }

        connectManager.connect(ap);
    }

    @Override
    public void abort() {

    }


    @Override
    public void release() {
        super.release();
        FreeHQWifiSDK.dispose();
    }

    private NBListManager.ListListener listListener = new NBListManager.ListListener() {
        @Override
        public void onScanned() {
            Logger2.debug("HqWifiProvider", "onScanned");
        }

        @Override
        public void onRSSIChanged() {
            Logger2.debug("HqWifiProvider", "onRSSIChanged");
        }

        @Override
        public void onInnerDataChanged() {
            Logger2.debug("HqWifiProvider", "onInnerDataChanged");
            // When the list is null nothing is delivered, and the query state stays SDK_QUERYING.
            List<AccessPoint> freeList = listManager.getFreeList();
            if (freeList == null) {
                Logger2.debug("HqWifiProvider", "No free wifi available");
            } else {
                Logger2.debug("HqWifiProvider", "The source is : " + freeList.toString());
                List<AccessPoint2> accessPoint2s = new ArrayList<>();
                for (AccessPoint sourceAp : freeList) {
                    String pwd = sourceAp.password();
                    AccessPoint2 ap = new AccessPoint2();
                    // Each entry is tagged with sdkType (16) as its provider code. Its priority
                    // comes from getCpCode, which returns whatever setCpCode stored.
                    ap.setCpCode(sdkType);
                    ap.setType(sourceAp.getWifiType());
                    ap.setSsid(sourceAp.ssid());
                    ap.setBssid(sourceAp.bssid());

                    ap.setDescription(sourceAp.apInfo() == null ? "" : sourceAp.apInfo().display_name);
                    ap.setPriority(getCpCode());
                    ap.setCount(sourceAp.connectTimes());
                    // A score of zero from the plugin is replaced by 3, so these entries never
                    // carry 0. For example, plugin score 0 becomes 3 and score 5 stays 5.
                    if (sourceAp.getScore() != 0) {
                        ap.setScore(sourceAp.getScore());
                    } else {
                        ap.setScore(3);
                    }

                    // Entries without a password are skipped entirely. Entries with one are marked
                    // with security value 2.
                    if (!TextUtils.isEmpty(pwd)) {
                        ap.setPassword(pwd);
                        ap.setSecurity(2);
                    } else {
                        continue;
                    }

                    // Entries whose password fails AccessPoint2's own validity check are also
                    // dropped.
                    if (!ap.isPasswordValid()) {
                        Logger2.debug("HqWifiProvider", "The pwd is filtered by invalid pwd");
                        continue;
                    }

                    ap.setDescription(sourceAp.apInfo() == null ? "" : sourceAp.apInfo().display_name);
                    ap.setPriority(getCpCode());
                    accessPoint2s.add(ap);
                }
                Logger2.debug("HqWifiProvider", "The convert list is : " + accessPoint2s.toString());

                // Only SDK_QUERY_ABORT suppresses delivery. Any other state, including
                // SDK_QUERY_FINISHED, lets a later callback notify the listener again.
                if (queryState != QueryState.SDK_QUERY_ABORT) {
                    notifyResult(sdkType, accessPoint2s);
                    setQueryState(QueryState.SDK_QUERY_FINISHED);
                }
            }
        }
    };

    private NBConnectManager.NBConnectListener connectListener = new NBConnectManager.NBConnectListener() {
        @Override
        public void onWifiStateChange(int wifiState) {
            Logger2.debug("HqWifiProvider", "onWifiStateChange state = " + wifiState);
        }

        @Override
        public void onWifiConnChange(NBWiFiState wifiState) {
            Logger2.debug("HqWifiProvider", "onWifiConnChange state = " + wifiState);
            // Only the CHECKED state triggers the connectivity check. resConnectivity 0 is logged
            // as usable and any other value as unavailable; nothing is reported to the listener.
            if (wifiState == NBWiFiState.CHECKED) {
                NBNetCheckResult netCheckResult = connectManager.getCurrentCheckResult();
                int res = netCheckResult.resConnectivity;
                if (res == 0) {
                    //网络可用
                    Logger2.debug("HqWifiProvider", "onWifiConnChange state = " + wifiState + " ok");
                } else {
                    //网络不可用
                    Logger2.debug("HqWifiProvider", "onWifiConnChange state = " + wifiState + " resConnectivity = " + res);
                }
            }
        }

        @Override
        public void onFail(AccessPoint curApInfo, NBFailReason failReason) {
            // When an access point is given, the reason's message and the SSID are logged;
            // otherwise only the reason itself.
            if (curApInfo == null) {
                Logger2.debug("HqWifiProvider", "onFail reason = " + failReason);
            } else {
                Logger2.debug("HqWifiProvider", "onFail reason = " + failReason.getErrmsg() + " ssid = " + curApInfo.ssid());
            }
        }
    };
}
