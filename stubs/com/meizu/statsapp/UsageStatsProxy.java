package com.meizu.statsapp;

import android.content.Context;

import java.util.Map;

/** Stand-in for the usage-statistics client, outside code not available here: accepts pages and events and sends nothing. */
public class UsageStatsProxy {
    private static UsageStatsProxy sInstance;

    public static synchronized UsageStatsProxy getOnlineInstance(Context context, boolean online) {
        if (sInstance == null) {
            sInstance = new UsageStatsProxy();
        }
        return sInstance;
    }

    public void onPageStart(String page) {
    }

    public void onPageStop(String page) {
    }

    public void onEvent(String eventId, String page, String value) {
    }

    public void onEvent(String eventId, String page, Map<String, String> keyValue) {
    }
}
