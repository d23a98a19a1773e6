/*
 * Keeps only access points whose apInfo reports partner Wi-Fi for the given context, in their
 * original order.
 */
package com.qihoo.freewifi.plugin.pop;

import android.content.Context;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.ArrayList;
import java.util.List;

class SimplePartnerFilter extends WifiFilter {

    public SimplePartnerFilter(WifiFilter filter) {
        super(filter);
    }

    public SimplePartnerFilter() {
        super();
    }

    @Override
    protected List<AccessPoint> filterChain(Context context, List<AccessPoint> result) {
        List<AccessPoint> resultList = new ArrayList<AccessPoint>();
        for (AccessPoint cur : result) {
            // Entries without apInfo are logged with their SSID and BSSID, then dropped.
            if (cur.apInfo() == null) {
                log("getPartnerList ssid: " + cur.ssid() + " bssid: " + cur.bssid()
                        + " apInfo == null");
                continue;
            }
            if (cur.apInfo().isPartnerWiFi(context)) {
                resultList.add(cur);
            }
        }
        return resultList;
    }
}
