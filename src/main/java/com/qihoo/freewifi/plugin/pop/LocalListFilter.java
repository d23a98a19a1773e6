/*
 * Narrows the given list to non-partner access points that match a network saved on the device,
 * and returns them sorted. For each saved network, the first remaining access point with the same
 * unquoted SSID and the same security is updated from that configuration and added.
 */
package com.qihoo.freewifi.plugin.pop;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.utils.NetUtil;
import com.qihoo.freewifi.plugin.utils.WifiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class LocalListFilter extends WifiFilter {

    public LocalListFilter(WifiFilter filter) {
        super(filter);
    }

    public LocalListFilter() {
        super();
    }

    @Override
    protected List<AccessPoint> filterChain(Context context, List<AccessPoint> result) {
        // compare with the local configured list, keeping matching non-partner WiFi
        List<AccessPoint> myResult = new ArrayList<AccessPoint>();

        // If Wi-Fi is off or there are no saved networks, the result is an empty list, not the
        // input list.
        if (NetUtil.isWifiEnabled(context)) {
            // All configured access points.
            List<WifiConfiguration> wifiConfigurationList = WifiUtils
                    .getConfiguredNetworks(context);
            if (wifiConfigurationList != null) {

                // 去掉渠道WiFi
                List<AccessPoint> cloneResult = new ArrayList<AccessPoint>();
                // Entries that are null, have no apInfo, or are partner Wi-Fi are left out before
                // matching.
                for (AccessPoint ap : result) {
                    if (ap != null && ap.apInfo() != null) {
                        if (!ap.apInfo().isPartnerWiFi(context)) {
                            cloneResult.add(ap);
                        }
                    }
                }
                // Filter configured APs
                for (WifiConfiguration wifiConfig : wifiConfigurationList) {
                    final int security = AccessPoint.getSecurity(wifiConfig);
                    // WifiConfiguration stores a plain SSID wrapped in double quotes, so the
                    // quotes are stripped before comparing.
                    String ssid = AccessPoint.removeDoubleQuotes(wifiConfig.SSID);
                    // mac address vender ignored here.
                    for (AccessPoint accessPoint : cloneResult) {
                        if (accessPoint.ssid().equals(ssid) && accessPoint.security() == security) {
                            // hit match
                            accessPoint.update(wifiConfig);
                            myResult.add(accessPoint);
                            // Stops at the first match, so one saved network adds at most one
                            // access point; two saved networks with the same SSID and security
                            // would add the same one twice.
                            break;
                        }
                    }
                }

                Collections.sort(myResult, AccessPoint.Comparator());
            }
        }
        return myResult;
    }
}
