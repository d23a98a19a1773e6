/*
 * Static helpers for the active network, install and screen state, the top running task, external
 * storage paths, dp conversion and view margins. It also holds thin wrappers that forward to
 * MD5Utils, NetUtil, OpenUtil, OpenBrowserUtil and PreferenceUtils. saveDownloadPro and
 * checkDownloadedApk share the preference keys "apkmd5" and "apkpath", so a save must come before
 * a check can succeed.
 */
package com.qihoo.freewifi.plugin.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUtilsPop {

  public static final String TAG = "AppUtilsPop";


  public static NetworkInfo getNetworkInfo(Context context) {
    ConnectivityManager conn =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // May be null when no network is active; the callers in this class check for that.
    NetworkInfo networkInfo = conn.getActiveNetworkInfo();
    return networkInfo;
  }

  public static boolean isConnectedWifi(Context context) {
    NetworkInfo ni = getNetworkInfo(context);

    if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI) {
      return true;
    }

    return false;
  }

  public static String getNetworkTypeName(Context context) {
    NetworkInfo ni = getNetworkInfo(context);

    String networkType = "";
    // Returns "" rather than null when no network is connected.
    if (ni != null && ni.isConnected()) {
      networkType = ni.getTypeName();
    }
    return networkType;
  }


  /**
   * 检查包名为packageName的应用是否已经安装
   * 
   * @param context
   * @param packageName
   * @return
   */
  public static boolean checkIfAppInstalled(Context context, String packageName) {
    // A null or empty name returns false without a lookup; a successful getApplicationInfo call
    // means the package is installed.
    if (packageName == null || "".equals(packageName)) {
      return false;
    }
    try {
      context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   *0-未知
   *1-开
   *2-关
   *
   */
  public static int getScreenStatus(Context context){
    // Returns 1 when the screen is on, 2 when it is off, and 0 if the PowerManager call throws.
    PowerManager pManager = null;
    try {
      pManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
      return pManager.isScreenOn() ? 1 : 2;
    } catch (Throwable e) {

    }
    return 0;

  }

  public static boolean isScreenOn(Context context){
    int flag = getScreenStatus(context);
    // An unknown status (0) counts as on, so only a confirmed off returns false.
    return 1 == flag || 0 == flag;
  }

  /**
   * 判断本应用是否位于栈顶
   */
  public static boolean isTopActivity(Context context){
    // Compares this app's package with the package of the top activity in the first running task.
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
    if(runningTaskInfos != null && runningTaskInfos.size() > 0 &&
            context.getPackageName().equals(runningTaskInfos.get(0).topActivity.getPackageName())){
      return true;
    }
    return false;
  }

  public static String getTopActivity(Context context) {
    String topActivity = "";
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
    if ((runningTaskInfos != null) && (runningTaskInfos.size() > 0)) {
      // Returns the top activity as ComponentName text, or "" when no task is listed.
      topActivity = runningTaskInfos.get(0).topActivity.toString();
    }
    return topActivity;
  }

  public static int getVersionCode(Context context, String packageName) {
    // Returns 0 when the package is missing or the lookup fails, unlike
    // AndroidUtil.getVersionCode, which returns -1.
    int versionCode = 0;
    try {
      versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  public static String contructFilePath(String filePath,String fileName){
    // filePath is appended directly to the storage root, so it should begin with "/". The
    // directory is created if it does not exist. Example: "/dl" and "a.apk" give the root path
    // followed by "/dl/a.apk".
    String sdpath =  Environment.getExternalStorageDirectory().getAbsolutePath()+filePath;
    File sdDir = new File(sdpath);
    if(!sdDir.exists()){
      sdDir.mkdirs();
    }
    return sdpath+"/"+fileName;
  }

  public static boolean isSdCardMounted() {
    String state = Environment.getExternalStorageState();
    return "mounted".equals(state);
  }

  /**
   * Holds the two external storage states that count as readable.
   */
  private static Set<String> mReadableStates = new HashSet<String>();
  static {
    mReadableStates.add(Environment.MEDIA_MOUNTED);
    mReadableStates.add(Environment.MEDIA_MOUNTED_READ_ONLY);
  }

  /**
   * convert dp to it's equivelent px
   * 
   * 将dp转化为与之相等的px
   */
  public static float dp2px(Context context, float dp) {
    // Example: at a display density of 2.0, 16 dp becomes 32 px.
    Resources r = context.getResources();
    float px =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    return px;
  }

  public static void setMargins(View v, int l, int t, int r, int b) {
    // Views whose layout params have no margin support are left untouched; requestLayout makes the
    // new margins take effect.
    if (v.getLayoutParams() instanceof MarginLayoutParams) {
      try {
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) v.getLayoutParams();
        marginLayoutParams.setMargins(l, t, r, b);
        v.requestLayout();
      } catch (Exception e) {
      }
    }
  }

  /** 获取文件的MD5 */
  public static String getMD5(File file) throws IOException {
    return MD5Utils.getMD5(file);
  }

  /** 获取字符串的MD5 */
  public static String getMD5(String s) {
    return MD5Utils.getMD5(s);
  }

  public static boolean isNetworkConnected(Context context) {
    return NetUtil.isNetworkConnected(context);
  }

  /** 打开文件 */
  public static boolean openFile(Context context, String filePath) {
    return OpenUtil.openFile(context, filePath);
  }

  public static int openBrowser(Context context, String url) {
    return OpenBrowserUtil.openBrowser(context, url);
  }

  /** 保存文件md5和路径信息，用于判断 */
  public static void saveDownloadPro(Context context, String apkPath, String apkMd5) {
    PreferenceUtils.setString(context, "apkmd5", apkMd5);
    PreferenceUtils.setString(context, "apkpath", apkPath);
  }

  /** 判断文件是否下载完成 */
  public static boolean checkDownloadedApk(Context context) {
    // Returns true only when both stored values are present, the file exists, its MD5 equals the
    // stored one, and opening it succeeds. A failed MD5 read leaves "", which fails the
    // comparison. A match also opens the file as a side effect.
    String apkMd5 = PreferenceUtils.getString(context, "apkmd5");
    String apkPath = PreferenceUtils.getString(context, "apkpath");

    if (TextUtils.isEmpty(apkMd5) || TextUtils.isEmpty(apkPath)) {
      return false;
    }

    File file = new File(apkPath);
    if (!file.exists()) {
      return false;
    }

    String md5 = "";
    try {
      md5 = getMD5(file);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (apkMd5.equals(md5)) {
      if (openFile(context, apkPath)) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }
}
