package com.meizu.wifiadmin.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps integer event codes to readable names, such as 100 to EVENT_CONNECT_NETWORK; a code not
 * listed gives null from get, and the map is public and mutable.
 */
public class EventNames {
    public static Map<Integer, String> names = new HashMap<>();

    static {
        names.put(100, "EVENT_CONNECT_NETWORK");
        names.put(101, "EVENT_SCAN_NETWORK");
        names.put(102, "EVENT_DISCONNECTED");
        names.put(103, "EVENT_NOTIFY_STATE");
        names.put(104, "EVENT_UPDATE_LIST");
        names.put(105, "EVENT_REMOVE_DISCONNECT");

        names.put(16, "DETECT_DONE");
        names.put(15, "DETECT_CAPTIVE_PORTAL");
    }
}
