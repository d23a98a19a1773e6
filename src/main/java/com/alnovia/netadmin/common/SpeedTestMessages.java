package com.alnovia.netadmin.common;

/**
 * Log names of the message numbers shared by the diagnosis, the security scan, the speed test and
 * their UI handler. Entries are positional: names[what] is the name of message what.
 */
public class SpeedTestMessages {
    public static final String[] names = {
            "MSG_DIAGNOSE_START",        // 0
            "MSG_CHECK_GATEWAY",         // 1
            "MSG_PING_GATEWAY",          // 2
            "MSG_PING_DNS",              // 3
            "MSG_CHECK_HOST",            // 4
            "MSG_CHECK_SIGNAL",          // 5
            "MSG_SCAN_ARP",              // 6
            "MSG_DECIDE_TIP",            // 7
            "MSG_DIAGNOSE_DONE",         // 8
            "MSG_UNUSED_9",              // 9
            "MSG_DETECT_NETWORK",        // 10
            "MSG_DEFEND_TYOSQUAT",       // 11
            "MSG_DEFEND_ARP",            // 12
            "MSG_DEFEND_DNS",            // 13
            "MSG_CHECK_ENCRYPT",         // 14
            "MSG_DETECT_START",          // 15
            "MSG_DETECT_DONE",           // 16
            "MSG_UNUSED_17",             // 17
            "MSG_UNUSED_18",             // 18
            "MSG_UNUSED_19",             // 19
            "MSG_UNUSED_20",             // 20
            "MSG_UNUSED_21",             // 21
            "MSG_DOWNLOAD_ERROR",        // 22
            "MSG_UNUSED_23",             // 23
            "MSG_SPEED_TEST_READY",      // 24
            "MSG_SERVER_ERROR",          // 25
            "MSG_START_DOWNLOAD",        // 26
            "MSG_SPEED_TEST_DONE",       // 27
            "MSG_UNUSED_28",             // 28
            "MSG_UNUSED_29",             // 29
            "MSG_RESTART",               // 30
            "MSG_UNUSED_31",             // 31
            "MSG_UPDATE_SPEED",          // 32
            "MSG_INTERRUPT_DOWNLOAD",    // 33
            "MSG_UNUSED_34",             // 34
            "FIELD_SPEED",               // 35
            "MSG_UNUSED_36",             // 36
            "MSG_UPDATE",                // 37
            "MSG_REPORT",                // 38
            "MSG_WIFI_CONNECTED",        // 39
            "MSG_WIFI_DISCONNECTED",     // 40
    };
}
