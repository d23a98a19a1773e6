package com.meizu.wifiadmin.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.meizu.wifiadmin.model.AccessPoint2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiGroupAdapterTest {
    private final MultiGroupAdapter adapter = new MultiGroupAdapter(RuntimeEnvironment.getApplication());

    private static AccessPoint2 ap(String ssid, int security, int cpCode, int score) {
        AccessPoint2 ap = new AccessPoint2();
        ap.setSsid(ssid);
        ap.setBssid("02:00:00:00:00:" + Integer.toHexString(ssid.hashCode() & 0xff));
        ap.setCpCode(cpCode);
        ap.setSecurity(security);
        ap.setScore(score);
        ap.setRssi(-60);
        return ap;
    }

    private static SparseArray<List<AccessPoint2>> groups(List<AccessPoint2> free, List<AccessPoint2> open, List<AccessPoint2> other) {
        SparseArray<List<AccessPoint2>> groups = new SparseArray<>();
        groups.put(3, new ArrayList<>(free));
        groups.put(4, new ArrayList<>(open));
        groups.put(5, new ArrayList<>(other));
        return groups;
    }

    @Test
    public void groupsHaveHeadersAndCountsWhileFreeOrOpenNetworksExist() {
        AccessPoint2 low = ap("Low", 2, 1, 2), high = ap("High", 2, 8, 5), open = ap("Open", 0, -1, 0), other = ap("Other", 2, -1, 0);
        adapter.updateData(groups(Arrays.asList(low, high), Arrays.asList(open), Arrays.asList(other)));
        assertEquals(7, adapter.getCount());
        assertEquals(Arrays.asList(null, high, low, null, open, null, other),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3),
                        adapter.getItem(4), adapter.getItem(5), adapter.getItem(6)));
        assertFalse(adapter.isEnabled(0));
        assertEquals(2, adapter.getFreeCount());
        assertTrue(adapter.isConnected(high));
        assertFalse(adapter.isConnected(other));

        // Only other networks: one group, without its header.
        adapter.updateData(groups(Arrays.asList(), Arrays.asList(), Arrays.asList(other)));
        assertEquals(1, adapter.getCount());
        assertEquals(other, adapter.getItem(0));
        assertFalse(adapter.hasFreeAps());

        adapter.updateData(null);
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void currentNetworkIsHeldOutOfTheListUntilItIsPutBack() {
        AccessPoint2 open = ap("Open", 0, -1, 0), other = ap("Other", 2, -1, 0);
        adapter.setCurrentAp(open);
        adapter.updateData(groups(Arrays.asList(), Arrays.asList(open), Arrays.asList(other)));
        assertEquals(1, adapter.getCount());

        adapter.deleteAp(null);
        assertEquals(Arrays.asList(null, open, null, other),
                Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3)));
    }

    @Test
    public void rowAnimatedAwayIsNotReused() {
        adapter.updateData(groups(Arrays.asList(), Arrays.asList(ap("Open", 0, -1, 0)), Arrays.asList()));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.getView(1, null, parent);
        assertEquals(row, adapter.getView(1, row, parent));
        ((ItemViewHolder) row.getTag()).removed = true;
        assertNotSame(row, adapter.getView(1, row, parent));
        assertNull(adapter.getItem(0));
    }
}
