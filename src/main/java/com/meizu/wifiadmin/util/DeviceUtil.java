/*
 * Static device helpers: a manufacturer check computed once at class load, and drawable loading
 * across API levels.
 */
package com.meizu.wifiadmin.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

public class DeviceUtil {
    /**
     * Starts at -1. The static block sets it to 0 when the lower-cased Build.MANUFACTURER equals a
     * fixed name, and isMeizu tests for 0.
     */
    public static int meizuFlag = -1;

    static {
        if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().equals("meizu")) {
            meizuFlag = 0;
        }
    }

    public static boolean isMeizu() {
        return meizuFlag == 0;
    }

    public static Drawable getDrawableCompat(Context ctx, int resId) {
        // Context.getDrawable exists from API 21; older levels fall back to the Resources call.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            return ctx.getResources().getDrawable(resId);
        }
        return ctx.getDrawable(resId);
    }
}
