/*
 * Keeps a process-wide map of installed packages keyed by package name, updated by a
 * package-change broadcast receiver, and offers direct package-manager queries beside it. init
 * stores the application context, registers the receiver and runs a full scan; the state moves
 * from UNINIT through INIT and LOCAL_LOADING to UPDATE_SUCCESS, and only after that do lookups
 * trust the map instead of asking the package manager. Add and remove events change the map and
 * notify registered UpdateListener objects. init must run before the methods that read mContext.
 */
package com.qihoo.freewifi.plugin.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.dependency.LocalAppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LocalAppUtils {

    private static final String TAG = TagUtils.Utils.getLocalAppUtils();
    /**
     * Only init and initApkInfo change the state, and it never returns to UNINIT.
     */
    private static int mState = LocalAppUtils.UNINIT;
    /**
     * Application context saved by init; null until then, so isApkInstalled and the fallback in
     * getAppInfoByPackageName throw NullPointerException before init.
     */
    public static Context mContext;

    public static final int UNINIT = -1;
    public static final int INIT = 0;
    public static final int LOCAL_LOADING = 1;
    public static final int UPDATE_SUCCESS = 2;

    public static int getState() {
        return mState;
    }

    private static void changeState(int state) {
        mState = state;
    }

    public static boolean haveInited() {

        // True only in UPDATE_SUCCESS, so the map is ignored while a scan is running.
        return mState > LOCAL_LOADING;
    }

    public static void init(Context context) {
        // State becomes INIT before the scan because initApkInfo returns at once while the state
        // is still UNINIT; a second call does nothing.
        if (mState == UNINIT) {
            changeState(INIT);
            mContext = context.getApplicationContext();
            registerReceiver(mContext);
            initApkInfo(mContext);
        }
    }

    private static void registerReceiver(Context mContext2) {
        BroadcastReceiver mPkgChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String strAction = intent.getAction();

                Logger.e(TAG, "onReceive >> action: " + strAction);

                if (Intent.ACTION_PACKAGE_ADDED.equals(strAction)
                        || Intent.ACTION_PACKAGE_REPLACED.equals(strAction)) {
                    String packageName = intent.getDataString();
                    if (packageName != null) {
                        // Data is a URI such as "package:com.example.app"; text after the first
                        // colon is the name, and with no colon indexOf gives -1 so the whole
                        // string is kept.
                        packageName = packageName.substring(packageName.indexOf(':') + 1);
                        if (packageName != null && !"".equals(packageName)) {

                            // A REPLACED event counts only when EXTRA_REPLACING is set and an
                            // ADDED event only when it is not, so an ADDED that is part of a
                            // replacement is skipped.
                            if (Intent.ACTION_PACKAGE_REPLACED.equals(strAction)
                                    && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                                // 替换成功
                                Logger.e(TAG, "replace one app > onReceive >> action: " + strAction
                                        + ", packageName: " + packageName);
                                addOneApp(context, packageName);
                            } else if (Intent.ACTION_PACKAGE_ADDED.equals(strAction)
                                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                                // 安装应用
                                Logger.e(TAG, "install one app > onReceive >> action: " + strAction
                                        + ", packageName: " + packageName);
                                addOneApp(context, packageName);
                            }

                        }
                    }

                } else if (strAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    String packageName = intent.getDataString();
                    if (packageName != null) {
                        packageName = packageName.substring(packageName.indexOf(':') + 1);
                        // The app's own package is never removed, and a removal flagged as
                        // replacing is skipped so the entry survives an upgrade.
                        if (packageName != null && !"".equals(packageName)
                                && !packageName.equals(context.getPackageName())
                                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                            // 卸载应用
                            Logger.e(TAG, "uninstall one app > onReceive >> action: " + strAction
                                    + ", packageName: " + packageName);
                            removeOneApp(context, packageName);
                        }
                    }
                } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(strAction)) {
                    // 外部应用可用（更新后可用）
                    String[] packageNames = intent
                            .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                    if (packageNames != null && packageNames.length != 0) {
                        // Only the first package in the changed list is added; others in the same
                        // broadcast are ignored.
                        String packageName = packageNames[0];
                        if (packageName != null && !"".equals(packageName)) {
                            // 多媒体应用替换package
                            Logger.e(TAG, "replace one app > onReceive >> action: " + strAction
                                    + ", packageName: " + packageName);
                            addOneApp(context, packageName);
                        }
                    }
                }
            }
        };

        Logger.e(TAG, "注册应用变化通知");
        IntentFilter intentFilter = new IntentFilter();
        // The package actions need the "package" data scheme to match; the external-applications
        // action goes on a second filter with no scheme, since that broadcast names packages in an
        // extra.
        intentFilter.addDataScheme("package");
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED); // 安装
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED); // 替换
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED); // 删除
        mContext2.registerReceiver(mPkgChangeReceiver, intentFilter);

        try {
            // The second filter is registered only on API 8 and above, and any error from it is
            // swallowed, leaving the first registration in place.
            if (Build.VERSION.SDK_INT >= 8) {
                IntentFilter mOtherIntentFilter = new IntentFilter();
                mOtherIntentFilter
                        .addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE); // 外部应用可用（多媒体）
                mContext2.registerReceiver(mPkgChangeReceiver, mOtherIntentFilter);
            }
        } catch (Throwable t) {
        }
        return;
    }

	/**
	 * Concurrent map, so a null package name as key throws NullPointerException in put, get,
	 * remove and containsKey.
	 */
	private static final Map<String, LocalAppInfo> mApps = new ConcurrentHashMap<String, LocalAppInfo>();

    public static List<LocalAppInfo> getAppList(Context context) {
        // Returns a new list copied from the map values, empty until the first scan finishes;
        // order follows the map's iteration.
        List<LocalAppInfo> applist = new ArrayList<LocalAppInfo>();
        if(haveInited()) {
            for (Map.Entry<String, LocalAppInfo> entry : mApps.entrySet()) {
                applist.add(entry.getValue());
            }
        }
        
        return applist;
    }
    
    public static LocalAppInfo getAppInfoByPackageName(String strPackageName) {
        // A package missing from the map is looked up directly, and that result is not stored in
        // the map.
        return mApps.containsKey(strPackageName) ? mApps.get(strPackageName) :
            getInstalledApp(mContext, strPackageName);
    }

    
    public static boolean isApkInstalled( String packageName)
    {
        
        boolean result = false;
        
        if (null == packageName)
        {
            return result;
        }
        
        // The own package is checked first because scans never put it in the map.
        if ( mContext.getPackageName().equals(packageName)) {
            return true;
        }
        
        if(LocalAppUtils.haveInited()) {
            result = mApps.containsKey(packageName);
        }
        else {
            try{
                // A missing package surfaces as NameNotFoundException and is reported as not
                // installed.
                if(mContext.getPackageManager().getPackageInfo(packageName, 0) == null)
                    result= false;
                else result = true;
            }catch(PackageManager.NameNotFoundException e){
                result =  false;
            }
        }
        
        Logger.e("isApkInstalled", packageName+" , "+ result);
        
        return result;
    }
    /**
     * Always asks the package manager directly, ignoring the map and the state.
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        if (null != pm) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            }
            
            return packageInfo != null;
        }
        
        return false;
    }
    
    public static boolean isPkgInstalled(Context context, String pkgName, int versionCode) {
        PackageManager pm = context.getPackageManager();
        if (null != pm) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                packageInfo = null;
            }
            
            // Requires an exact version code match; an older or newer install returns false.
            if (packageInfo != null && packageInfo.versionCode == versionCode) {
                return true;
            }
        }
        
        return false;
    }

    public static void removeOneApp(Context context, String strPackageName) {
        if (TextUtils.isEmpty(strPackageName)) {
            return;
        }
        // Listeners hear about a removal only when the package was in the map.
        LocalAppInfo info = mApps.remove(strPackageName);
        // 应用存在，通知更新删除
        if (info != null && !arrUpdate.isEmpty()) {
            for (UpdateListener listener : arrUpdate) {
                listener.onDeleted(strPackageName);
            }
        }
    }
    
    public static void addOneApp(Context context, String strPackageName) {

        // Only the package name is set here, unlike a scan entry; it replaces any earlier entry,
        // and listeners are notified on every call, even for the app's own package.
        LocalAppInfo nbInfo = new LocalAppInfo();
        nbInfo.mStrPackname = strPackageName;
        mApps.put(strPackageName, nbInfo);
        if (nbInfo != null && !arrUpdate.isEmpty()) {
            for (UpdateListener listener : arrUpdate) {
                listener.onAdded(nbInfo);
            }
        }

    }
    
    public static int getLocalAppCount() {
        return mApps.size();
    }
    
    public static void initApkInfo(Context context) {
        if(mState== UNINIT) {
            return;
        }
        // LOCAL_LOADING makes haveInited false, so lookups bypass the map while it is cleared and
        // refilled.
        changeState(LOCAL_LOADING);
        mApps.clear();

        LocalAppInfo appInfo = null;

        PackageManager packageManager = context.getPackageManager();
        try {
            List<PackageInfo> appList = packageManager
                    .getInstalledPackages(512);
            if (appList != null) {
                for (PackageInfo info : appList) {
                    // The app's own package is left out of the map.
                    if (isMySelf(info.applicationInfo, context)) {
                        continue;
                    }
                    
                    appInfo = setLocalAppInfo(context, packageManager, info);
                    if (appInfo != null) {
                        mApps.put(info.packageName, appInfo);
                    }
                }
            }
        } catch (Throwable t) {
        }
        // Reached even after a failure, so the state becomes UPDATE_SUCCESS with whatever entries
        // were stored so far.
        changeState(UPDATE_SUCCESS);

        return;
    }
    
    /**
     * Fills the caller's map rather than the shared one, skipping the own package and empty names;
     * a null map does nothing.
     */
    public static void GetLocalAppInfos (Context context, Map<String, LocalAppInfo> mLocalAppList) {
        if (mLocalAppList == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> appList = packageManager.getInstalledPackages(0);
        if (appList == null) {
            return;
        }
        LocalAppInfo  appInfo;
        for (PackageInfo info : appList) {
            if (isMySelf(info.applicationInfo, context) || info.packageName.length() <= 0
                    ) {
                continue;
            }
            
            appInfo = setLocalAppInfo(context, packageManager, info);
            if (appInfo != null) {
                mLocalAppList.put(info.packageName, appInfo);
            }
        }
    }
    

    public static void GetLocalNonSysAppInfos(Context context,
            Map<String, LocalAppInfo> mLocalAppList) {
        if (mLocalAppList == null) {
            return;
        }
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> appList = packageManager.getInstalledPackages(0);
        if (appList == null) {
            return;
        }
        LocalAppInfo appInfo;
        for (PackageInfo info : appList) {
            // Same as the full list but also skipping packages with the system flag set.
            if (isMySelf(info.applicationInfo, context) || info.packageName.length() <= 0
                    || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }

            appInfo = setLocalAppInfo(context, packageManager, info);
            if (appInfo != null) {
                mLocalAppList.put(info.packageName, appInfo);
            }
        }
    }
    
    /**
     * 
     * @param context
     * @param runningPackList
     *            正在手机上运行的所有进程包名
     */
    public static void GetRunningAppInfos(Context context, List<String> runningPackList) {
        if (runningPackList == null) {
            return;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pkgList != null && process.pkgList.length > 0) {
                for (String pkg : process.pkgList) {
                    // The contains check keeps each package name once even when several processes
                    // share it.
                    if (!runningPackList.contains(pkg))
                        runningPackList.add(pkg);
                }
            }
        }// end for
    }
    
	public static LocalAppInfo getLocalApp(Context context, String pakName) {
        LocalAppInfo appInfo = null;
        // After a scan the map is used, and a package absent from it gives null with no fallback;
        // the own package, which the map never holds, and any lookup before the scan go to the
        // package manager.
        if (LocalAppUtils.haveInited() && !context.getPackageName().equals(pakName)) {
            appInfo = mApps.get(pakName);
        }
        else {
            appInfo = getInstalledApp(context, pakName);
        }
		return appInfo;
	}
    
    private static LocalAppInfo getInstalledApp(Context cxt, String packname) {
        LocalAppInfo appInfo = null;
        PackageManager packageManager = cxt.getPackageManager();
        PackageInfo info;
        // Failures inside the lookup, such as an unknown package, yield null.
        try {
            info = packageManager.getPackageInfo(packname, 0);
            appInfo = setLocalAppInfo(cxt, packageManager, info);
        } catch (Exception e) {
        }
        
        return appInfo;
    }
    
    @SuppressLint("NewApi")
    public static LocalAppInfo setLocalAppInfo(Context cxt,
            PackageManager packageManager,
            PackageInfo info) {
        LocalAppInfo appInfo = null;
        try {
            ApplicationInfo ai = info.applicationInfo;
            // The app name is filled with the package name, not a label; a null applicationInfo
            // throws inside the try and gives null.
            appInfo = new LocalAppInfo();
            appInfo.mStrPackname = info.packageName;
            appInfo.flag = ai.flags;
            appInfo.mAppName = info.packageName;
        } catch (Throwable t) {
            appInfo = null;
        }

        return appInfo;
    }
    
    public static boolean isMySelf(ApplicationInfo ai, Context context) {
        // Returns false for a null argument instead of throwing.
        if (context != null && ai != null) {
            String packname;
            packname = ai.packageName;
            if (packname != null && packname.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSystemApp(ApplicationInfo ai) {
        // Only the FLAG_SYSTEM bit is tested; a null argument throws.
        if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
            return true;
        }
        return false;
    }

    // 更新完成监听接口
	public interface UpdateListener {
		// 更新回调
		public void onUpdated();
		// 替换安装回调
		public void onReplaced(LocalAppInfo mNbInfo);
		//新安装回调
		public void onAdded(LocalAppInfo mNbInfo);
		// 移除安装回调
		public void onDeleted(String strPackages);
	}
    
	/**
	 * Concurrent queue: a notification loop does not throw if listeners are added or removed
	 * meanwhile; addUpdate skips a listener already present by equals.
	 */
	private static Queue<UpdateListener> arrUpdate = new ConcurrentLinkedQueue<UpdateListener>();
    public static void addUpdate(UpdateListener listener) {
        if(!arrUpdate.contains(listener)) {
            arrUpdate.add(listener);
        }
    }
    
    public static void removeUpdate(UpdateListener listener) {
        arrUpdate.remove(listener);
    }
	
	// update时细化区分动作
	enum ENUM_INTENT_ACTION {
		ENUM_IA_INIT,
		ENUM_IA_ADDED,
		ENUM_IA_REPLACED,
		ENUM_IA_REMOVED
	}
	/**
	 * Maps the action to a callback on each non-null listener: REPLACED, and ADDED with
	 * isActionAll, call onReplaced; ADDED alone calls onAdded; INIT calls onUpdated; REMOVED calls
	 * nothing. The first list element is passed, so an empty list throws.
	 */
	private static final void updateNBList(List<LocalAppInfo> mNbInfo, ENUM_INTENT_ACTION action, boolean isActionAll)
	{
		for(UpdateListener item: arrUpdate) {
			if (item != null) {
				if (action == ENUM_INTENT_ACTION.ENUM_IA_REPLACED) {
					item.onReplaced(mNbInfo != null ? mNbInfo.get(0) : null);
				}
				else if(action == ENUM_INTENT_ACTION.ENUM_IA_ADDED && !isActionAll){
					item.onAdded(mNbInfo != null ? mNbInfo.get(0) : null);
				}
				else if(action == ENUM_INTENT_ACTION.ENUM_IA_ADDED && isActionAll) {
					item.onReplaced(mNbInfo != null ? mNbInfo.get(0) : null);
				}
				else if(action == ENUM_INTENT_ACTION.ENUM_IA_INIT) {
					item.onUpdated();
				}
			}
		}
	}
	
    public static final String QIHOO_LAUNCHER_PACKAGENAME = "com.qihoo360.launcher";
    public static final String MOBILE_SAFE_PACKAGENAME = "com.qihoo360.mobilesafe";
    public static final String BROWSER_PACKAGENAME = "com.qihoo.browser";
    public static final String BROWSER_PACKAGENAME2 = "com.qihoo.expressbrowser";
    
}
