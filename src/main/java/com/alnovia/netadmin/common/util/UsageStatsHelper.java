/*
 * Sends usage statistics events through a shared UsageStatsProxy, which is created on first use.
 * All events are suppressed while BuildFlags reports the customization flag. init also opens a
 * private SharedPreferences file named "common_sp" and exposes it in a public static field.
 */
package com.alnovia.netadmin.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnovia.netadmin.common.reflect.BuildFlags;
import com.meizu.statsapp.UsageStatsProxy;

import java.util.Map;

public class UsageStatsHelper {
    private static UsageStatsProxy usageStats;
    /**
     * Null until init has run, because neither getUsageStats nor onEvent creates it.
     */
    public static SharedPreferences sharedPreferences;

    public static void init(Context context) {
        if (usageStats == null) {
            usageStats = UsageStatsProxy.getOnlineInstance(context, true);
        }
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("common_sp", Context.MODE_PRIVATE);
        }
    }

    /**
     * Creates the proxy if init was not called first. The creation is not synchronized.
     */
    public static UsageStatsProxy getUsageStats(Context context) {
        if (usageStats == null) {
            usageStats = UsageStatsProxy.getOnlineInstance(context, true);
        }
        return usageStats;
    }

    public static void onEvent(Context context, String eventId, int i) {
        // The integer is sent as its decimal string, so 3 becomes "3".
        onEvent(context, eventId, String.valueOf(i));
    }

    public static void onEvent(Context context, String eventId, String value) {
        try {
            // While the flag is set, no event is sent. Exceptions thrown while sending are caught
            // and printed.
            if (!BuildFlags.isCustomizeChinaMobile()) {

                // The second argument is passed as an empty string.
                getUsageStats(context).onEvent(eventId, "", value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onEvent(Context context, String eventId, Map<String, String> keyValue) {
        try {
            if (!BuildFlags.isCustomizeChinaMobile()) {
                getUsageStats(context).onEvent(eventId, "", keyValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
