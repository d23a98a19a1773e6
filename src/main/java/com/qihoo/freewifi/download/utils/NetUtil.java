package com.qihoo.freewifi.download.utils;

import android.content.Context;

/**
 * Network state for the downloader.
 */
public class NetUtil {

    /** True when any network is connected. */
    public static boolean isConnected(Context context) {
        return com.qihoo.freewifi.plugin.utils.NetUtil.isNetworkConnected(context);
    }
}
