/*
 * Gathers static helpers used across the plugin: speed, duration and date formatting, lenient
 * string-to-number parsing, density and screen-size conversions, device checks by brand or system
 * property, app launch and browser intents, Wi-Fi network removal, toast display and channel-id
 * extraction. Most methods stand alone and take a Context or plain values. Shared state is limited
 * to three things: the density cached by dpToPx, the channel cached by getAppChannel under sLock,
 * and a soft reference to the last toast so each new toast cancels the previous one. Toast
 * requests from background threads are reposted to the main looper before any toast is built.
 */
package com.qihoo.freewifi.plugin.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.qihoo.freewifi.plugin.domain.APInfo;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Util {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "Util";

    public static String USER_AGENT = null;

    /**
     * Last screen density seen by dpToPx with usable metrics, reused as the fallback when no
     * Context or metrics are available; it stays 0 until the first successful call, so early
     * fallbacks yield 0.
     */
    static float defdensity;

    /**
     * Preference key from which loadApkChannel reads the stored channel.
     */
    private static final String APK_CHANNEL = "apk_channel";
    /**
     * Preference key written by saveApkChannel.
     */
    private static final String APK_INFO = "apk_info";
    /**
     * Lock object that serialises the lazy fill of sAppChannel in getAppChannel.
     */
    private static Object sLock = new Object();
    /**
     * Cached channel; empty means not yet resolved. After the first getAppChannel call it holds
     * either the stored channel or "0", so it is never empty again.
     */
    private static String sAppChannel = "";

    /**
     * Soft reference to the last toast shown, so hideToast can cancel it; if the toast has been
     * collected, hideToast cancels nothing.
     */
    private static SoftReference<Toast> sToastRef = null;

    /**
     * Scales a bytes-per-second rate by repeated division by 1024 and stops at the first unit
     * whose value is under 1024. For example, 3,000,000 gives 3,000,000/1024/1024 ≈ 2.86 in the
     * MB/s branch. Exactly zero yields "0 KB/s", negative values fall into the B/s branch, and
     * 1024 GB/s or more matches no branch and returns an empty string.
     */
    public static String speedMethodNormal(float size) {
        DecimalFormat df = new DecimalFormat(" ");
        String mm = "";
        if (size == 0) {
            mm = "0 KB/s";
        } else if (size < 1024d) {
            mm = df.format(size) + " B/s";
        } else if (size / 1024d < 1024d) {
            mm = df.format(size / 1024d) + " KB/s";
        } else if (size / 1024d / 1024d < 1024d) {
            mm = df.format(size / 1024d / 1024d) + " MB/s";
        } else if (size / 1024d / 1024d / 1024d < 1024d) {
            mm = df.format(size / 1024d / 1024d / 1024d) + " GB/s";
        }
        return mm;
    }

    /**
     * Picks the pattern by comparing the deprecated Date.getYear of the argument with that of now:
     * dates in the current year omit the year, others include it. A new SimpleDateFormat is built
     * on every call, and date must not be null.
     */
    @SuppressWarnings("deprecation")
    public static String getFormartedTime(Date date) {

        SimpleDateFormat formater = null;

        Date today = new Date(System.currentTimeMillis());

        if (today.getYear() != date.getYear()) {
            formater = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        } else {
            formater = new SimpleDateFormat("MM-dd HH:mm");
        }

        return formater.format(date);
    }

    /**
     * Formats a duration in seconds with Chinese unit suffixes. Under 60 it shows seconds, under
     * an hour it shows whole minutes, and otherwise it shows hours plus the leftover minutes,
     * dropping seconds; for example, 3725 gives min 62, then "1小时2分钟".
     */
    public static String getTimeByUnixtime(long unixtime) {
        String timestring = "";
        if (unixtime < 60) {
            timestring = unixtime + "秒";
        } else {
            long min = unixtime / 60;
            if (min < 60) {
                timestring = min + "分钟";
            } else {
                timestring = min / 60 + "小时" + min % 60 + "分钟";
            }
        }
        return timestring;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 because Date expects milliseconds; zero
     * or negative input formats the current time instead.
     */
    public static String getFormartedTimeByUnixtimeL(long unixtime) {

        String timestring = "";
        if (unixtime <= 0) {
            unixtime = System.currentTimeMillis();
            timestring = getFormartedTime(new Date(unixtime));
        } else {
            timestring = getFormartedTime(new Date(unixtime * 1000));
        }

        return timestring;
    }

    public static String getFormartedTimeByUnixtime(String unixtime_) {
        long unixtime = 0;
        try {
            unixtime = Long.parseLong(unixtime_);
        } catch (Exception e) {
        }
        String timestring = "";
        if (unixtime <= 0) {
            timestring = getFormartedTime(new Date(System.currentTimeMillis()));
        } else {
            timestring = getFormartedTime(new Date(unixtime * 1000));
        }

        return timestring;
    }

    /**
     * Builds a clock string from milliseconds, discarding any part below a second. For example,
     * 3,725,000 gives sec 3725, min 62 and remainSec 5, so the result is "01:02:05", while 45,000
     * gives "00:45".
     */
    public static String getTimeByMillis(long millis) {
        long sec = millis / 1000;
        String timestring = "";
        if (sec < 60) {
            timestring = "00:" + getFormatStr(sec);
        } else {
            long min = sec / 60;
            long remainSec = sec % 60;
            if (min < 60) {
                timestring = getFormatStr(min) + ":" + getFormatStr(remainSec);
            } else {
                timestring = getFormatStr(min / 60) + ":" + getFormatStr(min % 60) + ":"
                        + getFormatStr(remainSec);
            }
        }
        return timestring;
    }

    /**
     * Adds a leading zero to values below 10 so each clock field has two digits; values of 10 or
     * more are returned unchanged.
     */
    private static String getFormatStr(long num) {
        if (num < 10) {
            return "0" + num;
        } else {
            return "" + num;
        }
    }

    /**
     * Asks ActivityManager for the single most recent task and compares the package of its top
     * activity with this context's own package; a null or empty task list gives false.
     */
    public static boolean isTopActivity(Context context) {
        boolean isTop = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
        if (taskInfoList != null && taskInfoList.size() > 0) {
            String packageName = context.getPackageName();
            ComponentName cn = taskInfoList.get(0).topActivity;
            String currentPackageName = cn.getPackageName();
            if (packageName.equals(currentPackageName)) {
                isTop = true;
            }
        }

        return isTop;
    }

    /**
     * Returns the class name (not the package) of the top activity in the most recent task, or
     * null when the task list is null or empty.
     */
    public static String getTopActivity(Context context) {

        String packageName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        if (null != runningTaskInfos && runningTaskInfos.size() > 0) {
            packageName = runningTaskInfos.get(0).topActivity.getClassName();
        }

        return packageName;
    }

    /**
     * Lenient parse: null, empty, non-numeric or out-of-range text such as "9223372036854775808"
     * all return 0, so callers cannot tell a real 0 from a failure.
     */
    public static long getLong(String str) {
        long v = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                v = Long.valueOf(str);
            } catch (Exception e) {
            }

        }
        return v;
    }

    /**
     * Same lenient rule as getLong: any text Integer.valueOf rejects, including values beyond int
     * range, yields 0.
     */
    public static int getInt(String str) {
        int v = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                v = Integer.valueOf(str);
            } catch (Exception e) {
            }

        }
        return v;
    }

    /**
     * Same lenient rule; note that Float.parseFloat also accepts forms such as "NaN" or "1e3".
     */
    public static float getFloat(String str) {
        float v = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                v = Float.parseFloat(str);
            } catch (Exception e) {
            }

        }
        return v;
    }

    /**
     * Same lenient rule, with the result held as a double.
     */
    public static double getDouble(String str) {
        double v = 0;
        if (!TextUtils.isEmpty(str)) {
            try {
                v = Double.valueOf(str);
            } catch (Exception e) {
            }

        }
        return v;
    }

    /**
     * Converts dp to pixels using the context's display metrics without rounding; for example, 10
     * dp at density 2.0 gives 20.0.
     */
    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Reads widthPixels from the resources' display metrics; any Context works despite the
     * parameter name.
     */
    public static int getScreenWidth(Context activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Returns "WxH" only when both sides lie strictly between 0 and 10000, otherwise an empty
     * string; for example, 1080 and 1920 give "1080x1920".
     */
    public static String getScreensize(int width, int height) {
        return (width > 0 && width < 10000 && height > 0 && height < 10000) ? Integer
                .toString(width) + "x" + Integer.toString(height) : "";
    }

    /**
     * Uses the timestamp stored under key. With nothing stored (value ≤ 0), it records now and
     * returns false. Otherwise it computes today's local midnight, leaving the millisecond field
     * as is, and returns true when the stored time falls from midnight up to one day after it;
     * otherwise it stores now and returns false. A true result never refreshes the stored time.
     */
    public static boolean hasShownFreeWifiToday(Context context, String key) {
        long lastTime = PreferenceUtils.getLong(context, key);
        if (lastTime <= 0) {
            PreferenceUtils.setLong(context, key, System.currentTimeMillis());
        } else {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            long todayStartTime = c.getTimeInMillis();
            if ((lastTime - todayStartTime) / (24 * 3600 * 1000.0f) >= 0
                    && (lastTime - todayStartTime) / (24 * 3600 * 1000.0f) <= 1) {
                return true;
            } else {
                PreferenceUtils.setLong(context, key, System.currentTimeMillis());
            }
        }
        return false;
    }

    /**
     * Truncates density × dp to an int; for example, 3 dp at density 1.5 gives 4.5, then 4. Valid
     * metrics also refresh defdensity for later fallback calls.
     */
    public static int dpToPx(int dp, Context c) {
        int out = 0;
        if (c == null) {
            out = (int) (dp * defdensity);
        } else {
            DisplayMetrics metrics = c.getResources().getDisplayMetrics();
            if (metrics == null) {
                out = (int) (dp * defdensity);
            } else {
                defdensity = metrics.density;
                out = (int) (metrics.density * dp);
            }
        }
        return out;
    }

    /**
     * Streams the asset into outFile in 4 KB chunks, overwriting the file, and returns true only
     * after every chunk is written and flushed. Any exception is logged and yields false, possibly
     * leaving a partial file. Both streams go to IOUtil.safeClose in finally, even when still
     * null.
     */
    public static boolean copyAssetsFile(Context context, String assetsPath, File outFile) {
        boolean copy = false;
        AssetManager assetsManager = context.getAssets();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = assetsManager.open(assetsPath);
            outputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
            outputStream.flush();
            copy = true;
        } catch (Exception e) {
            Logger.i(TAG, e.getMessage());
        } finally {
            IOUtil.safeClose(inputStream);
            IOUtil.safeClose(outputStream);
        }
        return copy;
    }

    /**
     * Formats the current time with the shared DateTimeUtil.DF_YYYYMMDD formatter.
     */
    public static String getCurrentDateString() {
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = DateTimeUtil.DF_YYYYMMDD;
        return simpleDateFormat.format(today);
    }

    /**
     * Round-trips today's date string through the same formatter so the time of day is dropped,
     * giving the start of today as that pattern parses it; a ParseException yields 0.
     */
    public static Long getCurrentDateTimeStamp() {
        Date d;
        Long date = 0L;
        try {
            SimpleDateFormat simpleDateFormat = DateTimeUtil.DF_YYYYMMDD;
            String today = getCurrentDateString();
            d = simpleDateFormat.parse(today);
            date = d.getTime();
        } catch (ParseException e) {
            date = 0L;
        }
        return date;
    }

    /**
     * Starts the package's launch intent only when the package manager returns one; packages
     * without a launcher entry and any exception are silently ignored.
     */
    public static void launchApp(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent appStartIntent = pm.getLaunchIntentForPackage(pkgName);
            if (null != appStartIntent) {
                context.startActivity(appStartIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start it, and a malformed URL or a missing handler is swallowed.
     */
    public static void openInBrowser(Context context, String detailUrl) {

        try {
            Uri uri = Uri.parse(detailUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Before LocalAppUtils has been initialised, scans the full installed-package list for an
     * exact name match, so a null name gives false. After initialisation, the answer comes from
     * LocalAppUtils.isApkInstalled.
     */
    public static boolean appInstalled(Context context, String pkgName) {
        if (!LocalAppUtils.haveInited()) {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                if (packages.get(i).packageName.equals(pkgName))
                    return true;
            }
            return false;
        }
        return LocalAppUtils.isApkInstalled(pkgName);
    }

    public static void showInZhushouOrLaunch(Context context, String pkg, String qid) {

        if (appInstalled(context, pkg)) {
            launchApp(context, pkg);
        } else {
            try {
                if (appInstalled(context, "com.qihoo.appstore")) {
                    Uri uri = Uri.parse("market://details?id=" + pkg);
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    it.setData(uri);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.setPackage("com.qihoo.appstore");
                    context.startActivity(it);
                }

            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the dialog's window type so it can appear as a system-level window. On one brand from
     * KitKat on, the fixed number in the code is written directly into the window attributes;
     * elsewhere TYPE_SYSTEM_ALERT is set. A null dialog is ignored.
     */
    public static void adapterDialogAlert(Dialog dialog) {

        if (dialog != null) {

            if ("Xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 小米4.4。。。
                dialog.getWindow().getAttributes().type = 999999999;
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
    }

    /**
     * Reads a system property through the hidden Build.getString method.
     */
    public static String getSysProp(String propName) {
        // Stays empty when any of the four caught reflective exceptions occurs; each is printed
        // and swallowed, while other runtime exceptions propagate.
        String prop = "";
        try {
            Method getString = Build.class.getDeclaredMethod("getString", String.class);
            getString.setAccessible(true);
            prop = (String) getString.invoke(null, propName);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return prop;
    }

    /**
     * Reports only whether the GPS provider is switched on, not whether a location fix exists.
     */
    public static final boolean isGPSOpened(Context context) {
        LocationManager locationManager = ((LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE));
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the stored SSID is non-empty and occurs as a substring of the stored BSSID string.
     * Because matching is by substring, an SSID contained inside a longer entry also matches.
     */
    public static final boolean IsConnectedShareWifi(Context conn) {
        String curShareWifiSsid = PreferenceUtils.getString(conn, "connect_wifi_ssid");
        String bssids_key = PreferenceUtils.getString(conn, "user_connect_wifi_bssd");

        return ((curShareWifiSsid != null) && (bssids_key != null) && (curShareWifiSsid.length() > 0) && bssids_key
                .contains(curShareWifiSsid));
    }

    /**
     * 判断是否小米的v6及以上系统
     */
    public static boolean isXiaomiV6Upper() {
        boolean is = false;

        if ("Xiaomi".equalsIgnoreCase(android.os.Build.BRAND)) {
            String v = getSysProp("ro.miui.ui.version.name");
            if (!TextUtils.isEmpty(v)) {
                try {
                    // Parses the text after the first 'V', or 'v' if there is none. When neither
                    // letter appears, index is -1, so the whole string is parsed. For example,
                    // "V8" gives 8 and true, while "V6.5" fails parseInt, is logged and leaves
                    // false.
                    int index = v.indexOf('V');
                    if (index == -1) {
                        index = v.indexOf('v');
                    }
                    int vcode = Integer.parseInt(v.substring(index + 1));
                    if (vcode >= 6) {
                        is = true;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "isXiaomiV6Upper vcode err: " + v);
                }
            }

        }
        return is;
    }

    /**
     * 判断是否小米的v5系统
     */
    public static boolean isXiaomiV5() {
        boolean is = false;

        if ("Xiaomi".equalsIgnoreCase(android.os.Build.BRAND)) {
            String v = getSysProp("ro.miui.ui.version.name");
            if (!TextUtils.isEmpty(v)) {
                try {
                    // Same version parsing as isXiaomiV6Upper, but the check is true only for
                    // exactly 5.
                    int index = v.indexOf('V');
                    if (index == -1) {
                        index = v.indexOf('v');
                    }
                    int vcode = Integer.parseInt(v.substring(index + 1));
                    if (vcode == 5) {// 当前系统为v5。
                        is = true;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "isXiaomiV6Upper vcode err: " + v);
                }
            }

        }
        return is;
    }

    /**
     * Compares Build.BRAND case-insensitively with a fixed brand and also requires API 17
     * (JELLY_BEAN_MR1) or later.
     */
    public static boolean isVivo3xt() {
        return "vivo".equalsIgnoreCase(android.os.Build.BRAND)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Same pattern as isVivo3xt: a case-insensitive brand match plus API 17 or later.
     */
    public static boolean isHuaWei() {
        return "Huawei".equalsIgnoreCase(android.os.Build.BRAND)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    
    
    
    
    /**
     * Reduces the cached channel to a short id and records in param whether it carried an "ec_"
     * marker. It first drops a "qch_np_" prefix. If "wf_" follows, it strips that, then either
     * strips "ec_" (setting ec) or keeps only the text after the last underscore. Without "wf_",
     * an "ec_" prefix sets ec and is stripped; otherwise the last-underscore rule applies. For
     * example, "qch_np_wf_ec_123" gives "123" with ec true, and "abc_456" gives "456" with ec
     * false.
     */
    public static String getAppSharQid(Context context, GetAppChannelParam param) {

        String channel = getAppChannel(context);
        if (channel != null && channel.length() != 0) {

            if (param != null) {
                param.setEc(false);
            }
            if (channel.startsWith("qch_np_")) {
                channel = channel.substring(7);
            }
            if (channel.startsWith("wf_")) {
                if (channel.length() > 3) {
                    channel = channel.substring(3);
                    if (channel.startsWith("ec_")) {
                        if (channel.length() > 3) {
                            channel = channel.substring(3);
                            if (param != null) {
                                param.setEc(true);
                            }
                        }
                    } else {
                        int index = channel.lastIndexOf("_");
                        if (index >= 0 && index + 1 < channel.length()) {
                            channel = channel.substring(index + 1);
                        }
                    }
                }
            } else {
                if (channel.startsWith("ec_")) {
                    if (param != null) {
                        param.setEc(true);
                    }
                    if (channel.length() > 3) {
                        channel = channel.substring(3);
                    }
                } else {
                    int index = channel.lastIndexOf("_");
                    if (index >= 0 && index + 1 < channel.length()) {
                        channel = channel.substring(index + 1);

                    }
                }
            }

            return channel;
        }else {
            return "0";
        }

    }
    
    /**
     * Out-parameter for getAppSharQid holding the "ec_" flag; it is reset to false each time a
     * non-empty channel is processed.
     */
    public static class GetAppChannelParam {

        
        private boolean ec = false;

        public boolean isEc() {
            return ec;
        }

        public void setEc(boolean ec) {
            this.ec = ec;
        }

    }
    
    
   /**
    * Resolves the channel once under sLock: the stored preference value, or "0" when that value is
    * empty or starts with "qch_default". Because the result is never empty, later calls return the
    * cache without reading preferences again.
    */
   private static String getAppChannel(Context context) {
        synchronized (sLock) {
            if (!TextUtils.isEmpty(sAppChannel)) {
                Logger.e(TAG, "getAppChannel sAppChannel=" + sAppChannel);
                return sAppChannel;
            }

            String apkChannel = getApkChannel(context);
            sAppChannel = TextUtils.isEmpty(apkChannel) ? "0" :  apkChannel;
            if (sAppChannel != null && (sAppChannel.startsWith("qch_default") )) {
                sAppChannel = "0";
            }
        }
        Logger.e(TAG, "getAppChannel=" + sAppChannel);
        return sAppChannel;
    }

    /**
     * Returns the channel loaded from preferences and logs it; a null or empty value is passed
     * back as is.
     */
    private static String getApkChannel(Context context) {
        String savedChannel = loadApkChannel(context);
        Logger.e(TAG, "loadApkChannel=" + savedChannel);
        if (TextUtils.isEmpty(savedChannel)) {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String sourceDir = appInfo.sourceDir;
        }
        Logger.e(TAG, "readApkChannel=" + savedChannel);
        return savedChannel;
    }

    
    private static String loadApkChannel(Context context) {
        return PreferenceUtils.getString(context, APK_CHANNEL);
    }
    
    private static boolean saveApkChannel(Context context, String channel) {
        PreferenceUtils.setString(context, APK_INFO, channel);
        return true;
    }
    
    /**
     * Treats its argument as epoch milliseconds, despite the name, and formats it as six digits
     * (year then month) in the default time zone.
     */
    public static String formatMonth(long month) {
        Date todayDate = new Date(month);
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyyMM");

        return formater.format(todayDate);
    }
    
    /**
     * True only for an exact case-insensitive match of one brand string and one model string.
     */
    public static boolean isNote3() {

        return "samsung".equalsIgnoreCase(android.os.Build.BRAND) && "SM-N9006".equalsIgnoreCase(Build.MODEL);
    }

    /**
     * Checks the brand alone, case-insensitively.
     */
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(android.os.Build.BRAND);

    }
    
    /**
     * 使用NDK md-sign 加密
     * @param mdkey
     */
    public static String getMDToken(Context mContext,String data,String mdkey){
        // Empty or null data returns an empty string without calling the native signer.
        if(TextUtils.isEmpty(data)){
            return "";
        }
        // An empty key is replaced with the fixed default key before
        // SecurityUtils.encryptStringByNDK_Sign runs.
        if(TextUtils.isEmpty(mdkey)){
            mdkey = "md-default-key";
        }
        return SecurityUtils.encryptStringByNDK_Sign(mContext, data,mdkey);
    }
    
    /**
     * Scans running processes for the one named by the fixed package string. It returns true only
     * when that process is found with an importance other than IMPORTANCE_FOREGROUND; if the
     * process is not found, it returns false, the same as foreground.
     */
    public static boolean isBackground(Context context) {

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        for (RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals("com.qihoo.freewifi")) {
                if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }
    
    /**
     * Calls the status-bar service by reflection, using "collapse" up to API 16 and
     * "collapsePanels" from API 17. A missing method, a null service or a permission error is
     * printed and ignored.
     */
    public static void collapseStatusBar(Context context) { 
        try { 
            Object statusBarManager = context.getSystemService("statusbar"); 
            Method collapse;

            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion <= 16) {
             collapse =   statusBarManager.getClass().getMethod("collapse");
            }else {
             collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager); 
        } catch (Exception ex) { 
            ex.printStackTrace(); 
        } 
    } 
    
    /**
     * Cancels the last toast if its soft reference still holds it.
     */
    public static void hideToast() {
        /* 关闭toast */
        if (sToastRef != null) {
            Toast toast = sToastRef.get();
            if (toast != null) {
                toast.cancel();
            }
        }
    }
    
    public static void showToast(final Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(final Context context, final String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    /**
     * Shows the message only when highPriority is true; false does nothing.
     */
    public static void showToast(final Context context, final String message, boolean highPriority) {
        if (highPriority) {
            showToast(context, message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Resolves the string resource on the calling thread, then shows it with LENGTH_LONG.
     */
    public static void showToastLong(final Context context, int resId) {
        String string = context.getString(resId);
        showToastLong(context, string);
    }

    public static void showToastLong(final Context context, final String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Off the main thread, reposts itself to the main looper and re-enters there, since a toast
     * needs a looper thread. On the main thread, it creates the toast, cancels the previous one,
     * shows the new one and stores it, so rapid calls replace earlier toasts instead of queueing
     * them.
     */
    private static void showToast(final Context context, final String message, final int duration) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            Toast toast = Toast.makeText(context, message, duration);
            /* 关闭toast */
            hideToast();
            toast.show();
            sToastRef = new SoftReference<Toast>(toast);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    showToast(context, message, duration);
                }
            });
        }
    }
    
    /**
     * Returns at once for a null access point; otherwise it copies the BSSID, SSID and password
     * into an APInfo and logs.
     */
    public static void sendAuthenticatingError(Context cxt, AccessPoint wiFiInfo) {

        if (null == wiFiInfo) {
            return;
        }
        APInfo info = new APInfo();
        info.mac = wiFiInfo.bssid();
        info.ssid = wiFiInfo.ssid();
        String wifiPwd = wiFiInfo.password();
            info.password = wifiPwd;
            Logger.e(TAG,
                    "sendFailInfo send authenticating_error HTTP Msg");
            if (NetUtil.isConnected(cxt)) {
            }
    }
    
    
    /**
     * Persists with saveConfiguration only when removal succeeded; the result reflects the
     * removal, not the save.
     */
    public static boolean removeNetwork(WifiManager wm, int networkId) {
        boolean ret = wm.removeNetwork(networkId);
        if (ret) {
            wm.saveConfiguration();
        }
        return ret;
    }
    
    /**
     * Unlike removeNetwork, returns true only when both the disable and the save succeed; the
     * short-circuit && skips the save when disabling fails.
     */
    public static boolean disableNetwork(WifiManager wm, int netId) {
        boolean result = wm.disableNetwork(netId);
        return result && wm.saveConfiguration();
    }
    
    /**
     * Tri-state result: 1 means screen on, 2 means off, and 0 means the PowerManager query threw.
     */
    public static int getScreenStatus(Context hostContext) {
        int isScreenOn = 0;
        try {
            PowerManager pm = null;
            pm = (PowerManager) hostContext.getSystemService(Context.POWER_SERVICE);
            isScreenOn = pm.isScreenOn() ? 1 : 2;
        } catch (Throwable e) {
        }
        return isScreenOn;
    }
    
    /**
     * Treats the unknown state 0 as on, so only a confirmed off (2) returns false.
     */
    public static boolean isScreenOn(Context hostContext) {
        int i = getScreenStatus(hostContext);
        return 1 == i || i == 0;
    }
    
    /**
     * Spawns an am shell command to start the fixed service component as user 0; the process is
     * not waited on, and any failure is ignored.
     */
    public static void startWifiService() {
        try {
            Runtime.getRuntime().exec(
                    "am startservice --user 0 -n com.qihoo.freewifi/.service.WifiService");
        } catch (Throwable localThrowable) {
        }
    }
    
    
    /**
     * Formats now as yyyy-MM-dd and parses it back to drop the time of day, giving local midnight
     * in milliseconds. If parsing fails, the unmodified current time is returned.
     */
    public static long getTodayTimeStamp(){
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = formatter.format(currentTime);
            Date currentTime_2 = currentTime;
            try {
             currentTime_2 = formatter.parse(dateString);
            } catch (ParseException e) {
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentTime_2);
            return  calendar.getTimeInMillis();
    }

    /**
     * Returns today as an eight-digit int in year-month-day order, which fits within int range.
     */
    public static int  getToday(){
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(currentTime);
        return Integer.valueOf(dateString);
        
    }
    
    
    /**
     * Builds an id from "1" and the last 8 digits of the current time in
     * milliseconds followed by a random number from 1 to 100.
     */
    public static int genUniqID() {
        StringBuilder sb = new StringBuilder();
        long s = System.currentTimeMillis();
        // r runs from 1 to 100, adding one to three digits after the millisecond time.
        int r = (int)(Math.random()*100+1);
        sb.append(String.valueOf(s)+String.valueOf(r));
        // The last 8 characters mix low time digits with r. For example, a time ending in 12345678
        // with r 42 gives "34567842", then 134567842. The "1" prefix keeps the value between
        // 100000000 and 199999999, inside int range.
        return getInt("1"+sb.substring(sb.length()-8));
    }
    
    public static String getBusinessSalt2()
    {
        return "BUSINESS_SALT_PLACEHOLDER";
    }
    
    public static String getStatisticsSalt2()
    {
        return "STATISTICS_SALT_PLACEHOLDER";
    }
    
    /**
     * Matches a running service whose flattened component name exactly equals the fixed
     * package/class string. A null context, an empty list or any exception gives false.
     */
    public static boolean isMainServiceAlive(Context context) {
        try {

            if (context == null) {
                return false;
            }

            List<RunningServiceInfo> runningServiceInfos = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);

            if (runningServiceInfos == null || runningServiceInfos.isEmpty()) {
                return false;
            }

            for (RunningServiceInfo runningServiceInfo : runningServiceInfos) {

                if (runningServiceInfo.service.flattenToString().equals(
                        "com.qihoo.freewifi" + "/com.qihoo.freewifi.service.WifiService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    } 
    
    /**
     * Loads this app's icon and returns its bitmap; a caught NameNotFoundException leaves the
     * result null.
     */
    public static Bitmap getAppIcon(Context context) {
        Bitmap bitmap = null;
        try {
            String currentPackageName = context.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            // 根据包名获取ApplicationInfo
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(currentPackageName, 0);

            Drawable drawable = applicationInfo.loadIcon(packageManager);
            BitmapDrawable bd = (BitmapDrawable)drawable;
            bitmap = bd.getBitmap();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
      
}
