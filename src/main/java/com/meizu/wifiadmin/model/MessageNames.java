package com.meizu.wifiadmin.model;

/**
 * Lists message names by array position, so messageNames[2] is MSG_QUERY_DONE; inserting or
 * reordering entries changes the name every later index returns.
 */
public class MessageNames {
    public static final String[] messageNames = {
            "MSG_START_QUERY",
            "MSG_QUERY_TIMEOUT",
            "MSG_QUERY_DONE",
            "MSG_REFRESH_UI",
            "MSG_CONNECT_TIMEOUT",
            "MSG_SCAN_RESULT_CHANGED",
            "MSG_SCAN_LOCATION_CHANGED",
            "MSG_QUERY_PARTIAL_DONE",
            "MSG_REMOVE_AP",
            "MSG_INTEGRATE_FREE_AP",
            "MSG_UPDATE_DATA",
            "MSG_CP_QUERY_RESULT",
    };

}
