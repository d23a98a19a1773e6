/*
 * Issues int IDs built from the elapsed realtime plus a random three-digit suffix, cut to the last
 * nine digits, and retries until the ID is not among those saved since the list was last cleared.
 * genID is synchronized, which guards the shared static list; save clears the list once it holds
 * 100 IDs and sleeps 10 ms so the clock moves on.
 */
package com.qihoo.freewifi.download.utils;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates int IDs from the elapsed realtime and a random suffix,
 * avoiding the most recently issued IDs.
 */
public class IDGenUtils {

    private static int ID_MAX_LENGTH = 9;
    private static int ID_LIST_SIZE = 100;
    private static List<Integer> mIDList;

    public synchronized static int genID() {
        if (mIDList == null) {
            mIDList = new ArrayList<Integer>(ID_LIST_SIZE);
        }

        int id = genRandomID();
        while (find(id)) {
            id = genRandomID();
        }

        save(id);
        return id;
    }

    private static void save(int id) {
        if (ID_LIST_SIZE == mIDList.size()) {
            mIDList.clear();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        mIDList.add(id);
    }

    private static boolean find(int id) {
        boolean find = false;
        int count = mIDList.size();
        for (int i = 0; i < count; i++) {
            int iTemp = mIDList.get(i);
            if (iTemp < 0) {
                break;
            }

            if (iTemp == id) {
                find = true;
            }
        }

        return find;
    }

    private static int genRandomID() {
        // Yields 1 to 100; %03d pads it, so 7 becomes 007 and 100 stays 100.
        int id = (int) (Math.random() * ID_LIST_SIZE + 1);

        try {
            String time = String.valueOf(SystemClock.elapsedRealtime());
            time += String.format("%1$03d", id);
            // keep at most the last ID_MAX_LENGTH digits
            int i = time.length() - ID_MAX_LENGTH;
            // Example: realtime 123456789 plus suffix 042 gives 123456789042, and 456789042 is
            // kept, which fits in an int; if parsing fails, the bare suffix is returned.
            int tmp = (i > 0) ? Integer
                    .valueOf(time.substring(time.length() - ID_MAX_LENGTH)) : Integer.valueOf(time);

            id = tmp;
        } catch (Throwable e) {
            // ignore
        }

        return id;
    }
}
