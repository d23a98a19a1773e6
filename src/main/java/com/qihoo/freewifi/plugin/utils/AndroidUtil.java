/*
 * Static helpers built on Android system services: resolving exported activity and service
 * components, rendering an Intent as readable text, reading network addresses, app version and
 * install state, inspecting running processes and the foreground task, waking the screen, and
 * probing overlay placement. Foreground detection branches on API level. From 21 up it goes
 * through getCurrentPkgName, which scans running processes by importance and a reflected
 * processState field; older releases read the top of getRunningTasks(1). isAtHome and isAtSetting
 * use this split, and popupCheckDesktop and popupCheckSetting wrap them behind a switch where zero
 * means skip. The class keeps no state, so its methods can be called in any order.
 */
package com.qihoo.freewifi.plugin.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.qihoo.freewifi.plugin.log.Logger;

import java.io.Closeable;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AndroidUtil {

	/**
	 * 兼容低版本fixpopupwindow 这个问题
	 * @param popupWindow
	 */
	public static void fixPopupWindow(final PopupWindow popupWindow) {
		// Before Ice Cream Sandwich, the popup's private scroll listener is swapped through
		// reflection for a wrapper. On each scroll the wrapper reads the weakly held anchor and
		// skips the original listener once that anchor is gone. If either private field cannot be
		// found or read, the stack trace is printed and the popup keeps its original listener.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				final Field fAnchor = PopupWindow.class.getDeclaredField("mAnchor");
				fAnchor.setAccessible(true);

				final Field fListener = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
				fListener.setAccessible(true);

				// The original listener is captured once here, so the wrapper always delegates to
				// the instance present when fixPopupWindow ran.
				final ViewTreeObserver.OnScrollChangedListener originalListener = (ViewTreeObserver.OnScrollChangedListener) fListener.get(popupWindow);
				ViewTreeObserver.OnScrollChangedListener listener = new ViewTreeObserver.OnScrollChangedListener() {
					public void onScrollChanged() {
						try {
							WeakReference mAnchor = (WeakReference) fAnchor.get(popupWindow);
							if (mAnchor == null || mAnchor.get() == null)
								return;
							originalListener.onScrollChanged();
						} catch (IllegalAccessException ignored) {
							ignored.printStackTrace();
						}
					}
				};
				fListener.set(popupWindow, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static ComponentName getComponentNameActivity(Context context, String packageName, Intent intent) {
		// Returns null when no resolved activity qualifies. The list is scanned from last to
		// first. When packageName is this app's own package, the first entry checked wins without
		// any export or owner test; otherwise an entry must be exported and declared by
		// packageName. Example: for a foreign package p with entries [A (p, exported), B (q,
		// exported)], B fails the owner check and A is returned.
		ComponentName cn = null;
		List<ResolveInfo> infos = null;
		try {
			infos = context.getPackageManager().queryIntentActivities(intent, 32);
			if (infos != null) {
				boolean isinner = context.getPackageName().equals(packageName);
				for (int i = infos.size() - 1; i >= 0; i--) {
					if (isinner || (infos.get(i).activityInfo.exported && packageName.equals(infos.get(i).activityInfo.packageName))) {
						cn = new ComponentName(packageName, infos.get(i).activityInfo.name);
						break;
					}
				}
			}
		} finally {
			// The finally block empties the resolved list even when the query throws.
			if (infos != null) {
				infos.clear();
			}
		}
		return cn;
	}

	public static ComponentName getComponentNameService(Context context, String packageName, Intent intent) {
		// Same selection rules as getComponentNameActivity, applied to the services resolved for
		// the intent.
		ComponentName cn = null;
		List<ResolveInfo> infos = null;
		try {
			infos = context.getPackageManager().queryIntentServices(intent, 32);
			if (infos != null) {
				boolean isinner = context.getPackageName().equals(packageName);
				for (int i = infos.size() - 1; i >= 0; i--) {
					if (isinner || (infos.get(i).serviceInfo.exported && packageName.equals(infos.get(i).serviceInfo.packageName))) {
						cn = new ComponentName(packageName, infos.get(i).serviceInfo.name);
						break;
					}
				}
			}
		} finally {
			if (infos != null) {
				infos.clear();
			}
		}
		return cn;
	}
	public static String toString(Intent intent) {
		// Builds a one-line summary of action, categories, data, type, nonzero flags in hex,
		// package, component, source bounds and extras, omitting each absent part; a null intent
		// yields null. Example: action VIEW with extras {a=1, b=2} gives "Intent { act = VIEW,
		// extras = [a = 1, b = 2] }".
		if (intent != null) {
			StringBuffer str = new StringBuffer();
			str.append("Intent { ");

			String act = intent.getAction();
			if (act != null) 
				str.append("act = ").append(act).append(",");

			Set<String> cats = intent.getCategories();
			if (cats != null) {
				str.append(" cat = [");
				boolean f = false;
				for (Iterator it = cats.iterator(); it.hasNext();) {
					String cat = (String) it.next();
					if (f) str.append(", ");
					f = true;
					str.append(cat);
				}
				str.append("]");
			}

			Uri data = intent.getData();
			if (data != null) 
				str.append(" dat = ").append(data).append(",");

			String type = intent.getType();
			if (type != null)
				str.append(" typ = ").append(type).append(",");

			int flags = intent.getFlags();
			if (flags != 0) 
				str.append(" flg = 0x").append(Integer.toHexString(flags)).append(",");

			String pkg = intent.getPackage();
			if (pkg != null) 
				str.append(" pkg = ").append(pkg).append(",");

			ComponentName cmp = intent.getComponent();
			if (cmp != null) 
				str.append(" cmp = ").append(cmp.flattenToShortString()).append(",");

			Rect bnds = intent.getSourceBounds();
			if (bnds != null) 
				str.append(" bnds = ").append(bnds.toShortString()).append(",");

			Bundle bundle = intent.getExtras();
			if (bundle != null)     
			{
				str.append(" extras = [");
				try{
					int i=0;
					// Byte-array values are decoded with the platform default charset, and a
					// nested Bundle is expanded one level deep only.
					for (Iterator it = bundle.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						str.append(key).append(" = ");
						Object object = bundle.get(key);
						if(object!=null&&object instanceof Bundle){
							str.append(" [extras2 = [");
							Bundle bundle2 = (Bundle)object;
							int i2=0;
							for (Iterator it2 = bundle2.keySet().iterator(); it2.hasNext();) {
								String key2 = (String) it2.next();
								Object object2 = bundle2.get(key2);
								str.append(key2).append(" = ");
								if(object2 instanceof byte[]){
									object2 = new String((byte[])object2);
								}
								str.append(object2);
								i2++;
								if(i2<=bundle2.size()-1){
									str.append(", ");
								}
							}
							str.append("] ]");
						}else{
							if(object instanceof byte[]){
								object = new String((byte[])object);
							}
							str.append(object);
						}
						// The counter adds ", " after every entry except the last. With two keys,
						// i becomes 1 after the first (1 <= 1, comma added) and 2 after the second
						// (2 <= 1 fails, no comma).
						i++;
						if(i<=bundle.size()-1){
							str.append(", ");
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				str.append("]");
			}

			str.append(" }");
			return str.toString();
		}
		return null;
	}
	public static String getLocalIpAddress(Context context) {
		// When Wi-Fi is enabled, only the Wi-Fi connection address counts, and an address of 0
		// returns null without trying the interfaces. Otherwise the result is the first interface
		// address that is non-loopback, non-empty and free of colons, which excludes IPv6 text
		// forms.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiManager.isWifiEnabled()) {
			if (wifiInfo != null && wifiInfo.getIpAddress() != 0)
				return Formatter.formatIpAddress(wifiInfo.getIpAddress());
		}else {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						String ip = inetAddress.getHostAddress();
						if (!inetAddress.isLoopbackAddress()&&!TextUtils.isEmpty(ip)&&!ip.contains(":")) {
							return ip;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public static String getLocalMacAddress(Context context){
		WifiManager wifiMg = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMg.getConnectionInfo();
		return wifiInfo != null ? wifiInfo.getMacAddress() : null;
	}
	public static int getVersionCode(Context context) {
		// Returns this app's own versionCode, or -1 when the package lookup fails.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	public  static boolean isAppInstalled(Context context,String packageName){
		try{
			// A missing package throws NameNotFoundException, which maps to false.
			return context.getPackageManager().getPackageInfo(packageName, 0)!=null;
		}catch(PackageManager.NameNotFoundException e){
			return false;
		}
	}
	public static boolean isAppProcessesRuning(Context context, String processName) {
		// True when any running process has processName as its process name or lists it among its
		// packages. A null or empty name returns false at once.
		boolean isInstalling = false;
		if (!(processName == null || processName.length() <= 0)) {
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runProcesses = mActivityManager.getRunningAppProcesses();
			if (runProcesses != null) {
				for (RunningAppProcessInfo runApp : runProcesses) {
					if (runApp != null) {
						if (processName.equals(runApp.processName)) {
							isInstalling = true;
							break;
						}
						if (runApp.pkgList != null) {
							for (int i = runApp.pkgList.length - 1; i >= 0; i--) {
								if (processName.equals(runApp.pkgList[i])) {
									isInstalling = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		return isInstalling;
	}
	public static boolean isAppOnForeground(Context context) {
		return isAppOnForeground(context, context.getPackageName());
	}

	public static boolean isAppOnForeground(Context context, String processName) {
		// True only when a running process with exactly this name has foreground importance; a
		// null name returns false.
		if (processName != null) {
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> mRunningProcess = mActivityManager.getRunningAppProcesses();

			if (mRunningProcess != null) {
				for (RunningAppProcessInfo runApp : mRunningProcess) {
					if (runApp.processName.equals(processName) && RunningAppProcessInfo.IMPORTANCE_FOREGROUND == runApp.importance) {
						return true;
					}
				}
			}
		}
		return false;
	}
	public static String getProcessName(Context context) {
		// Finds this process's name by matching its pid in the running-process list; returns null
		// when no entry matches.
		String processName = null;
		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runproList = mActivityManager.getRunningAppProcesses();
		if(runproList != null) {
			for (int i = 0, size = runproList.size(); i < size; i++) {
				RunningAppProcessInfo appProcess = runproList.get(i);
				if (appProcess.pid == pid) {
					processName = appProcess.processName;
					break;
				}
			}	
		}
		return  processName;
	}


	public static void turnSreenOn(Context context, long txMl){
		// Acquires a timed bright wake lock with ACQUIRE_CAUSES_WAKEUP, but only when the screen
		// is off. The lock releases itself after txMl milliseconds, and ON_AFTER_RELEASE lets the
		// screen stay on briefly after that. Failures are printed and ignored.
		try {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();
			if (!isScreenOn) {
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "ScreenOn");
				wl.acquire(txMl); // 点亮屏幕 
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	public static boolean isAtSetting(Context ctx){
		// Any exception leaves the result false. The match is a substring test, so any name
		// containing the settings package string counts.
		boolean checkSettings = false;
		try {
			if(Build.VERSION.SDK_INT >= 21){
				String topPkg = getCurrentPkgName(ctx);
				Logger.d("filterDesktop", "isatsetting top >= 50 is " + topPkg +"");
				if(TextUtils.isEmpty(topPkg) == false && topPkg.contains("com.android.settings")){
					checkSettings = true;
				}

			}else{
				ActivityManager am = (ActivityManager) ctx
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<RunningTaskInfo> runngingTask;
				runngingTask = am.getRunningTasks(1);
				if (runngingTask != null && !runngingTask.isEmpty()) {
					String topPkg = runngingTask.get(0).topActivity.getPackageName();
					Logger.d("filterDesktop", "isatsetting top is " + topPkg +"");
					checkSettings = topPkg.contains("com.android.settings");
				}else{
					Logger.d("filterDesktop", "isatsetting getRunningTasks is empty");
				}
			}
		} catch (Exception e) {
		}
		return checkSettings;
	}


	public static boolean popupCheckDesktop(Context ctx, int n_check_desktop) {
		boolean isatHome = false;
		// A zero switch skips the check and reports true, so callers treat "not checking" the same
		// as "at home".
		if(n_check_desktop == 0){
			Logger.d("filterDesktop", "n_check_desktop not check desktop");
			isatHome = true;
		}else{
			isatHome = AndroidUtil.isAtHome(ctx);
			Logger.d("filterDesktop", "isAtHome : " + isatHome +"");
		}
		return isatHome;
	}

	public static boolean popupCheckSetting(Context ctx, int n_check_desktop) {
		// Same zero-means-true rule as popupCheckDesktop, applied to the settings check.
		boolean isatSetting = false;
		if(n_check_desktop == 0){
			Logger.d("filterDesktop", "n_check_desktop not check desktop setting");
			isatSetting = true;
		}else{
			isatSetting = AndroidUtil.isAtSetting(ctx);
			Logger.d("filterDesktop", "isAtSetting : " + isatSetting +"");
		}
		return isatSetting;
	}
	public static boolean isAtHome(Context ctx){
		// Collects the package of every activity that answers the HOME intent, then reports
		// whether the current top package is one of them. The top package comes from
		// getCurrentPkgName on API 21 and later, and from the top running task before that; an
		// empty task list gives false.
		PackageManager pm = ctx.getPackageManager();

		List<String> allHomes = new ArrayList<String>();//所有桌面的包名

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);

		for (ResolveInfo resolveInfo : resolveInfos) {
			allHomes.add(resolveInfo.activityInfo.packageName);
		}
		boolean check = false;
		if(Build.VERSION.SDK_INT >= 21){
			String topPkg = getCurrentPkgName(ctx);
			Logger.d("filterDesktop", "top is " + topPkg +"");
			check = allHomes.contains(topPkg);

		}else{

			String runningPkg = null;

			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningTaskInfo> runngingTask;

			runngingTask = am.getRunningTasks(1);
			if (runngingTask != null && !runngingTask.isEmpty()) {
				runningPkg = runngingTask.get(0).topActivity.getPackageName();
				Logger.d("filterDesktop", "top is " + runningPkg +"");
				check = allHomes.contains(runningPkg);
			}else{
				check = false;
				Logger.d("filterDesktop", "isAtHome getRunningTasks is null");
			}
		}

		return check;
	}
	
	/**
	 * 获取当前PackageName的方法
	 * @param ctx
	 * @return
	 */
	public static String getCurrentPkgName(Context ctx){
		// Picks the first running process whose importance is foreground and whose reflected
		// processState field reads 2, and returns its process name. That name is not necessarily a
		// package name. If the field is absent or unreadable, each read fails and is printed, and
		// the result is null.
		String CurrentPkgName = null;
		Field processState = null;
		try {
			processState = RunningAppProcessInfo.class
					.getDeclaredField("processState");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> list = activityManager
				.getRunningAppProcesses();
		RunningAppProcessInfo currentInfo = null;

		for (RunningAppProcessInfo info : list) {
			if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				Integer state = null;
				try {
					state = processState.getInt(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (state != null && state == 2) {
					currentInfo = info;
					break;
				}
			}
		}
		if (currentInfo != null) {
			CurrentPkgName = currentInfo.processName;
		}
		
		Logger.e("dbg", "dbg test cur PackageName = " + CurrentPkgName);
		return CurrentPkgName;
	}
	
	/**
	 * Reads /proc/self/cmdline byte by byte until a zero byte, end of file, or 256 bytes. Only the
	 * first NUL-terminated argument, the process name, is kept and decoded as UTF-8. Any failure
	 * yields null, and the stream is closed in every case.
	 */
	public static String getCurrentProcessName() {
		FileInputStream in = null;

		String processName = null;

		String fn = "/proc/self/cmdline";

		try {
			in = new FileInputStream(fn);

			byte[] buffer = new byte[256];

			int len = 0;

			int b;

			while ((b = in.read()) > 0 && len < buffer.length) {

				buffer[len++] = (byte) b;

			}

			if (len > 0) {

				processName = new String(buffer, 0, len, "UTF-8");

			}

		} catch (Throwable e) {

			e.printStackTrace();

		} finally {

			closeSilently(in);

		}

		return processName;
	}

	/**
	 * Null is ignored, and any exception thrown by close is swallowed.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;

		try {
			c.close();

		} catch (Exception t) {
		}
	}

	/**
	 * True from API 21 upward.
	 */
	public static boolean isUpper50(){
		return Build.VERSION.SDK_INT >= 21;
	}
	public static boolean isFullScreen(Context context){
		// Adds a 50 by 50 pixel system overlay anchored at the top-left that takes neither focus
		// nor touches, reads its on-screen position, then removes it. It reports full screen when
		// that position is (0, 0). Adding a TYPE_SYSTEM_OVERLAY window requires the overlay
		// permission, otherwise addView throws.
		View view = new View(context);
		view.setBackgroundColor(Color.RED);
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  
		LayoutParams mflLayoutParams = new LayoutParams();  
		mflLayoutParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE;  
		mflLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;  
		mflLayoutParams.height = 50;  
		mflLayoutParams.width = 50;  
		mflLayoutParams.type = LayoutParams.TYPE_SYSTEM_OVERLAY;
		windowManager.addView(view, mflLayoutParams);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		windowManager.removeView(view);
		return location[0] == 0 && location[1] == 0;
	}



}
