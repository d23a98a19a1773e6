/*
 * Maps each event code passed to StateObserver.onStateChanged to a readable name. Every key is a
 * distinct power of two, so codes can be ORed into the observer masks that StateController tests
 * with a bitwise AND.
 */
package com.meizu.wifiadmin.state;

import java.util.HashMap;
import java.util.Map;

public class EventNames {

    static public Map<Integer, String> eventNames = new HashMap<>();
    static {
        eventNames.put(1, "EVENT_WIFI_STATE_CHANGED");
        eventNames.put(2, "EVENT_SCAN_RESULT_CHANGED");
        eventNames.put(4, "EVENT_NETWORK_STATE_CHANGED");
        eventNames.put(8, "EVENT_CONNECTIVITY_STATE_CHANGED");
        eventNames.put(16, "EVENT_LOCATION_CHANGED");
        eventNames.put(32, "EVENT_NETWORK_TYPE_CHANGED");
        eventNames.put(64, "EVENT_RSSI_CHANGED");
        eventNames.put(128, "EVENT_SUPPLICANT_STATE_CHANGED");
        eventNames.put(256, "EVENT_DETECT_RESULT_CHANGED");
    }
}
