/*
 * Orders AccessPoint2 entries by descending score, and within equal scores by descending signal
 * according to WifiManager.compareSignalLevel.
 */
package com.meizu.wifiadmin.util;

import android.net.wifi.WifiManager;

import com.meizu.wifiadmin.model.AccessPoint2;

import java.util.Comparator;

public class ApLevelComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareEntries((AccessPoint2) lhs, (AccessPoint2) rhs);
    }

    public int compareEntries(AccessPoint2 e1, AccessPoint2 e2) {
        // Subtracting e1 from e2 reverses the order. For example, e1 score 5 and e2 score 3 give
        // -2, so e1 sorts first.
        int score = e2.getScore() - e1.getScore();

        return score == 0 ? WifiManager.compareSignalLevel(e2.getRssi(), e1.getRssi()) : score;
    }
}
