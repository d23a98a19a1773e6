/*
 * Picks the connection strategy for an access point. It uses a strategy class from a downloaded,
 * encrypted dex package when the AP's shop partner has a downloaded package that passes checks,
 * and the built-in default strategy otherwise. getConnectStrategy calls findBusinessStrategyInfo
 * to match the partner against the database, then checkBusinessStrategyInfo to verify the path,
 * class name, a non-empty file and its MD5. It then calls getObject, which gets a class loader
 * from getDexClassLoader and calls a four-argument constructor by reflection. Class loaders are
 * held in one static map shared by every call.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.APInfo;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.nb.auto.BusinessStrategyInfo;
import com.qihoo.freewifi.plugin.utils.BusinessEncryptUtils;
import com.qihoo.freewifi.plugin.utils.DualUtil;
import com.qihoo.freewifi.plugin.utils.MD5Utils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class NBConnectRouter {
	/**
	 * Created lazily by getDexClassLoader and keyed by the encrypted package path, so each package
	 * is decrypted and loaded at most once per process. A failed load is never stored, so the next
	 * call tries again.
	 */
	private static HashMap<String, DexClassLoader> mDexClassLoaderMap;

	public static NBIConnectStrategy getConnectStrategy(NBConnectManager manager, NBIConnectCallback callback, AccessPoint accessPoint) {
		if (accessPoint == null) {
			// A null AP gives no strategy at all, not even the default one.
			return null;
		}

		// 加载拓展包中的连接策略
		NBIConnectStrategy businessStrategy = getBusinessConnectStrategy(manager, callback, accessPoint) ;
		// Every failure on the business path returns null here and falls through to the default
		// strategy. This covers no partner match, a failed file check, and a decryption, signature
		// or reflection error.
		if (businessStrategy != null) {
			logRouter("businessStrategy != null");
			return businessStrategy;
		}
		logRouter("businessStrategy == null");
		// 加载本地的默认连接策略
		return new NBDefaultConnectStrategy(manager.mContext, manager.getWifiManager(), callback, accessPoint);
	}

	/**
	 * 路由日志工具
	 * 
	 * @param msg 日志内容
	 */
	private static void logRouter(String msg){
		Logger.d(NBConnectRouter.class.getSimpleName(), "[ NBConnectRouter ] "+ msg);
	}

	private static NBIConnectStrategy getBusinessConnectStrategy(NBConnectManager manager, NBIConnectCallback callback, AccessPoint accessPoint) {
		BusinessStrategyInfo sdk = findBusinessStrategyInfo(manager.mContext, accessPoint);
		if (sdk == null) {
			return null;
		}
		NBIConnectStrategy result = null;
		// A failed check resets this partner's stored download status to 0, and null is returned
		// for this connection.
		if (!checkBusinessStrategyInfo(sdk)) {
			// 本地sdk校验失败，重置下载状态
			BusinessInfoDBHelper dbHelper = BusinessInfoDBHelper.getInstance(manager.mContext);
			dbHelper.updateSDKDownloadStatus(sdk.partnerType, 0);
		} else {
			Logger.d("NBConnectRouter"," found getBusinessConnectStrategy " + sdk );
			// The encrypted path is passed on, and decryption happens inside getDexClassLoader.
			// The result is cast, so the loaded class must implement NBIConnectStrategy.
			result = (NBIConnectStrategy) getObject(sdk.getSDKDownloadFullPath(), sdk.getSDKFullClassName(), manager.mContext,
					manager.getWifiManager(), callback, accessPoint);
			Logger.d("NBConnectRouter"," enter getBusinessConnectStrategy getObject " + result );
		}
		return result;
	}

	/**
	 * Checks run from cheapest to costliest: non-empty path and class name, then a file that
	 * exists and is non-empty, and only then the MD5 hash of the whole file.
	 */
	private static boolean checkBusinessStrategyInfo(BusinessStrategyInfo sdk) {
		if (TextUtils.isEmpty(sdk.getSDKDownloadFullPath()) || TextUtils.isEmpty(sdk.getSDKFullClassName())) {
			return false;
		}
		// 判断下文件是否存在
		File dexFile = new File(sdk.getSDKDownloadFullPath());
		if (!dexFile.exists() || dexFile.length() == 0) {
			return false;
		}

		// 校验文件MD5
		boolean ret = false;
		// An IOException while hashing is swallowed, and ret stays false, so the package counts as
		// invalid.
		try {
			String pid = MD5Utils.getMD5(dexFile);
			if (pid.equals(sdk.sdkMD5)) {
				ret = true;
			}
		} catch (IOException e) {
		}
		return ret;
	}

	private static BusinessStrategyInfo findBusinessStrategyInfo(Context context, AccessPoint accessPoint) {
		if(accessPoint == null) {
			logRouter("accessPoint == null");
			return null;
		}
		APInfo apInfo = accessPoint.apInfo();
		if(apInfo == null) {
			logRouter("apInfo == null");
			return null;
		}
		Logger.d("NBConnectRouter"," enter findBusinessStrategyInfo apInfo is not null");
		String partnerName = apInfo.shopPartnerID;
		if (TextUtils.isEmpty(partnerName)) {
			logRouter("shopPartnerID == null");
			return null;
		}
		Logger.d("NBConnectRouter"," enter findBusinessStrategyInfo shopPartnerID is not null");
		BusinessInfoDBHelper dbHelper = BusinessInfoDBHelper.getInstance(context);
		List<BusinessStrategyInfo> sdkList = dbHelper.getDownloadedList();

		// A null or empty downloaded list ends the lookup before any partner comparison.
		if (sdkList == null || sdkList.isEmpty() || accessPoint == null || accessPoint.apInfo() == null) {
			return null;
		}
		Logger.d("NBConnectRouter"," enter findBusinessStrategyInfo getDownloadedList is not null" + " list : " + sdkList.toString());
		Iterator<BusinessStrategyInfo> iterator = sdkList.iterator();

		// The first entry whose partnerType equals the AP's shopPartnerID wins. For example, with
		// entries for partners A, B and B again, an AP of partner B gets the first B entry.
		while(iterator.hasNext()) {
			BusinessStrategyInfo sdk = iterator.next();
			// 判断下当前wifi是属于哪个partner的，只返回partner对应的策略
			if (partnerName.equals(sdk.partnerType)) {
				return sdk;
			}
		}
		Logger.d("NBConnectRouter"," no match BusinessStrategy is found.");
		return null;
	}

	/**
	 * getConstructor finds only a public constructor taking exactly (Context, WifiManager,
	 * NBIConnectCallback, AccessPoint). Any exception, such as a missing class, a missing
	 * constructor or a constructor that throws, is printed and turns into null.
	 */
	public static Object getObject(String dexFileName, String objClassName, Context context, WifiManager wifiManager, NBIConnectCallback callback, AccessPoint accessPoint ) {
		DexClassLoader dclassloader = getDexClassLoader(dexFileName, context);
		Logger.d("NBConnectRouter"," getDexClassLoader."+dclassloader);
		if (dclassloader == null)
			return null;

		try {
			Class<?> category = dclassloader.loadClass(objClassName);
			Constructor<?> ctor = category.getConstructor(Context.class, WifiManager.class, NBIConnectCallback.class, AccessPoint.class);
			return ctor.newInstance(context, wifiManager, callback, accessPoint);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a cached loader for the path, or decrypts, checks the signature of and loads the
	 * package. A failed decryption, a failed signature check or a missing output file returns null
	 * and caches nothing.
	 */
	private static DexClassLoader getDexClassLoader(String dexFileName, Context context) {
		if (mDexClassLoaderMap == null) {
			mDexClassLoaderMap = new HashMap<String, DexClassLoader>();
		}

		Logger.d("NBConnectRouter"," getDexClassLoader size :" + mDexClassLoaderMap.size() + " path " + dexFileName);
		DexClassLoader result = null;
		if (mDexClassLoaderMap.containsKey(dexFileName)) { // 判断是不是已经加载过
			result = mDexClassLoaderMap.get(dexFileName);
		} else {
			// 解密
			String decryPath = dexFileName + ".dex";

			Logger.d("NBConnectRouter", " getDexClassLoader try to decrypt !");
			if (BusinessEncryptUtils.decrypt(dexFileName, decryPath)) {
				// 校验签名
				final long checkSignStartTime = System.currentTimeMillis();
				if (!DualUtil.checkQihooSign(decryPath)) {
					Logger.d("NBConnectRouter", "jar sign is error");
				} else {
					logRouter("check sign time = " + (System.currentTimeMillis() - checkSignStartTime));
					Logger.d("NBConnectRouter", " getDexClassLoader decrypt suc!");
					File decryFile = new File(decryPath);
					if (decryFile.exists()) {

						final String decryFilePath = decryFile.getAbsolutePath();
						// Optimized output goes to the app-private "dex" directory. The app's own
						// class loader is the parent, so the loaded code resolves shared types
						// such as NBIConnectStrategy from the app.
						final String dirOpt = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
						result = new DexClassLoader(decryFile.getAbsolutePath(), dirOpt, null, context.getClassLoader());
						// Stored under the encrypted path, the same key used by the lookup above.
						mDexClassLoaderMap.put(dexFileName, result);
						// 加载后删除解密出的文件
						if (decryFile != null && decryFile.exists()) {
							decryFile.delete();
						}
					}
				}
			}
		}
		return result;
	}
}
