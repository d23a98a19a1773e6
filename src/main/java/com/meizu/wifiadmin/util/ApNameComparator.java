/*
 * Orders AccessPoint2 entries so that saved networks (those with a valid network id) come before
 * unsaved ones. Ties are broken alphabetically by SSID, ignoring case, and then by signal.
 */
package com.meizu.wifiadmin.util;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.meizu.wifiadmin.model.AccessPoint2;

import java.util.Comparator;

public class ApNameComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((AccessPoint2) lhs, (AccessPoint2) rhs);
    }

    public int compareEntries(AccessPoint2 e1, AccessPoint2 e2) {
        int result = -1;

        if (e1.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID &&
                e2.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID) {
            result = -1;
        } else if (e1.getNetworkId() == WifiConfiguration.INVALID_NETWORK_ID
                && e2.getNetworkId() != WifiConfiguration.INVALID_NETWORK_ID) {
            result = 1;
        } else {
            // Reached when both entries are saved or both are unsaved.
            result = e1.getSsid().compareToIgnoreCase(e2.getSsid());
            if (result == 0) {
                // An rssi of Integer.MAX_VALUE is treated as having no reading and placed after
                // any real reading. Otherwise the stronger signal comes first: e1 -50 and e2 -70
                // give -70 - (-50) = -20, so e1 sorts first.
                if (e1.getRssi() != Integer.MAX_VALUE
                        && e2.getRssi() == Integer.MAX_VALUE) {
                    result = -1;
                } else if (e1.getRssi() == Integer.MAX_VALUE
                        && e2.getRssi() != Integer.MAX_VALUE) {
                    result = 1;
                } else {
                    result = WifiManager.compareSignalLevel(e2.getRssi(), e1.getRssi());
                }
            }
        }

        return result;
    }
}
