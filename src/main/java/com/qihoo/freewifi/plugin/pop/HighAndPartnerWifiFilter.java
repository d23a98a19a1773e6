/*
 * Builds its output from the device's current Wi-Fi scan and ignores the list it is given, so in a
 * chain it replaces what the earlier step produced. Every non-null scan result has its BSSID
 * recorded. Those that pass the signal and security test are resolved to access points through the
 * SDK's Wi-Fi finder.
 */
package com.qihoo.freewifi.plugin.pop;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

class HighAndPartnerWifiFilter extends WifiFilter {

    /**
     * Holds the BSSID of every scanned network, not only the ones kept; nothing in this class
     * clears it, so repeated calls append duplicates.
     */
    private List<String> mBssids;

    public HighAndPartnerWifiFilter(WifiFilter filter) {
        super(filter);
        mBssids = new ArrayList<String>();
    }

    public HighAndPartnerWifiFilter() {
        super();
        mBssids = new ArrayList<String>();
    }

    public List<String> getApBssids() {
        return mBssids;
    }

    @Override
    protected List<AccessPoint> filterChain(Context context, List<AccessPoint> result) {
        List<AccessPoint> myResult = new ArrayList<AccessPoint>();
        // With Wi-Fi off or no scan results, the method returns an empty list, not the input.
        if (NetUtil.isWifiEnabled(context)) {
            List<ScanResult> scanResults = NetUtil.getScanResults(context);
            if (scanResults != null) {
                log("hq min_signal ：" + FreeHQWifiSDKBase.getInstance().getConfig().n_min_signal);
                for (ScanResult cur : scanResults) {
                    if (cur != null) {
                        mBssids.add(cur.BSSID);
                        // strong enough signal and security type other than 3
                        if (AccessPoint.getLevel(cur.level, 101) >= FreeHQWifiSDKBase.getInstance().getConfig().n_min_signal
                                && 3 != AccessPoint.getSecurity(cur)) {
                            // Scan results that the finder returns as null are dropped.
                            AccessPoint ap = FreeHQWifiSDKBase.getInstance().getWifiFinder().find(cur);
                            if (ap != null) {
                                log("find ap = " + ap.ssid());
                                myResult.add(ap);
                            }
                        }
                    }
                }
                log("find num : " + myResult.size() + " hq WiFi");
            }
        }
        return myResult;
    }
}
