/*
 * Stores business strategy records in one SQLite table and mirrors them in a static in-memory
 * list. Every write runs under the static mLock, goes through getDatabase() and then updates the
 * cache, while the cache helpers, getAll and getDownloadedList synchronize on the singleton
 * instance. Several text columns are AES-encrypted and Base64-encoded by encodeData;
 * genBusinessStrategyInfo reverses this through decodeData when it turns a row back into an
 * object. Reads try the cache first and fall back to the database, and only getAll refills the
 * cache. Database errors are caught and dropped, so a caller sees a failure only as unchanged data
 * or an empty result.
 */
package com.qihoo.freewifi.plugin.nb.auto;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.AESCipher;
import net.iharder.Base64;
import com.qihoo.freewifi.plugin.utils.MethodUtils;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;
import com.qihoo.freewifi.plugin.utils.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BusinessInfoDBHelper extends SQLiteOpenHelper {
	/**
	 * Singleton created lazily by getInstance, which is synchronized on the class; the context
	 * passed on any later call is ignored.
	 */
	private static BusinessInfoDBHelper mHelper;

	public static synchronized BusinessInfoDBHelper getInstance(final Context ctx) {
		if (null == mHelper) {
			mHelper = new BusinessInfoDBHelper(ctx);
		}
		return mHelper;
	}

	/** 数据库名称 */
	private static final String DB_NAME = "bcs.data";
	/** 数据库版本 */
	private static final int DB_VERSION = 1;
	/** 缓存表名称 */
	private static final String TABLE_BUSINESS_NAME = "info";
	/** 数据库文件的全路径 */
	private static String DB_FULL_PATH = "";

	/**
	 * Shared connection that getDatabase opens directly on DB_FULL_PATH. No method in this class
	 * closes it.
	 */
	private static SQLiteDatabase mDatabase;

	private BusinessInfoDBHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Sets the static DB_FULL_PATH from SDCardUtil.getFileDir and creates the parent directories
	 * and an empty file ahead of time. An IOException is ignored, which leaves
	 * openOrCreateDatabase in getDatabase to create the file itself.
	 */
	public BusinessInfoDBHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		String path = SDCardUtil.getFileDir(context);
		Logger.e(BusinessInfoDBHelper.class.getSimpleName(),
				"BusinessInfoDBHelper path = " + path);
		DB_FULL_PATH = path + "/360freewifi/business/db/bcs.data";
		try {
			File dbFile = new File(DB_FULL_PATH);
			if (!dbFile.getParentFile().exists()) {
				dbFile.getParentFile().mkdirs();
			}
			if (!dbFile.exists()) {
				dbFile.createNewFile();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * "if not exists" lets this run on every first open from getDatabase. Because partner_type and
	 * partner_brand_name are UNIQUE, a second insert with an existing value throws instead of
	 * adding a row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table if not exists " + TABLE_BUSINESS_NAME + " ("
				+ "_id integer primary key autoincrement, " + "partner_type integer UNIQUE, "
				+ "partner_brand_name varchar(255) UNIQUE, "
				+ "md5 varchar(255), " + "match_type integer, " + "match text, "
				+ "download_path text, " + "download_url text, "
				+ "download_status integer, " 
				+ "sdk_md5 varchar(255), "
				+ "sdk_version varchar(255), " + "sdk_class_name varchar(255), "
				+ "sdk_download_url text, " 
				+ "sdk_download_status integer, " 
				+ "ext1 text, " 
				+ "ext2 text" 
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Opens the connection once under the class lock and runs onCreate on it, so the table exists
	 * before any query runs.
	 */
	private SQLiteDatabase getDatabase() {
		synchronized (BusinessInfoDBHelper.class) {
			if (null == mDatabase) {
				mDatabase = SQLiteDatabase.openOrCreateDatabase(DB_FULL_PATH, null);
				onCreate(mDatabase);
			}
			return mDatabase;
		}
	}
	
	/**
	 * Guards all database writes and the fallback query in queryByPartnerType. Where the instance
	 * monitor is also taken (insert, deleteAll and the cache helpers), mLock is always taken
	 * first.
	 */
	private static Object mLock = new Object();

	/**
	 * All rows go into one transaction. The cache is replaced by the list only after
	 * setTransactionSuccessful. If any row throws, for example a partner_type already in the
	 * table, the exception is dropped, endTransaction rolls back, and both the table and the cache
	 * keep their old contents. A null or empty list does nothing.
	 */
	public void insert(List<BusinessStrategyInfo> list) {
		if (null != list && !list.isEmpty()) {
			synchronized (mLock) {
				SQLiteDatabase db = null;
				try {
					db = getDatabase();
					db.beginTransaction();
					for (BusinessStrategyInfo businessInfo : list) {
						// partner_type, md5 and sdk_md5 are stored as given, and the numbers are
						// bound as strings via String.valueOf. Every other text field passes
						// through encodeData first, and fileName is stored in ext1.
						db.execSQL(
							"insert into info (partner_type, partner_brand_name, md5, match_type, match, download_path, download_url, download_status, sdk_md5, sdk_version, sdk_class_name, sdk_download_url, sdk_download_status,ext1) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)",
							new String[] {
								businessInfo.partnerType,
								encodeData(businessInfo.partnerBrandName),
								businessInfo.md5,
								encodeData(businessInfo.matchType),
								encodeData(businessInfo.getMatchListStr()),
								encodeData(businessInfo.downloadPath),
								encodeData(businessInfo.downloadUrl),
								String.valueOf(businessInfo.downloadStatus),
								businessInfo.sdkMD5,
								String.valueOf(businessInfo.sdkVersion),
								encodeData(businessInfo.sdkClassName),
								encodeData(businessInfo.sdkDownloadUrl),
								String.valueOf(businessInfo.sdkDownloadStatus),
								encodeData(businessInfo.fileName)
							}
						);
					}
					db.setTransactionSuccessful();
					synchronized (this) {
						mListCache.clear();
						mListCache.addAll(list);
					}
				} catch (Exception e) {
				} finally {
					if (null != db) {
						db.endTransaction();
					}
				}
			}
		}
	}
	
	/**
	 * Base64-decodes and then AES-decrypts with the same two-part key as encodeData. Null or empty
	 * input returns "". An empty decrypted result also returns "", but an IOException from
	 * decoding returns null.
	 */
	private String decodeData(String str) {
		String content = null;
		try {
			if (str == null || TextUtils.isEmpty(str)) {
				return "";
			}
			byte[] data = AESCipher.decrypt(Base64.decode(str), MethodUtils.getBusinessSalt1() + Util.getBusinessSalt2());
			content = data != null && data.length != 0 ? new String(data, "UTF-8") : "";
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		}
		return content;
	}

	/**
	 * Converts UTF-8 bytes to AES ciphertext and then to a Base64 string. A null or empty field is
	 * stored as "", which decodeData turns back into "", so a null field is read back as an empty
	 * string.
	 */
	private String encodeData(String str) {
		String content = null;

		try {
			if (str == null || TextUtils.isEmpty(str)) {
				return "";
			}
			content = new String(Base64.encodeBytes(AESCipher.encrypt(str.getBytes("UTF-8"),
					MethodUtils.getBusinessSalt1() + Util.getBusinessSalt2())));

		} catch (UnsupportedEncodingException e) {
		}
		return content;
	}

	/**
	 * Has no transaction of its own, so when update calls it, it runs inside update's transaction
	 * on the same connection. On success, insertListCache replaces any cached entry with the same
	 * partnerType. On failure, such as a duplicate partner_type, the cache is left alone, and
	 * update relies on that to detect the failure.
	 */
	public void insert(BusinessStrategyInfo businessInfo) {
		if (null != businessInfo) {
			synchronized (mLock) {
				try {
					getDatabase()
							.execSQL(
									"insert into info (partner_type, partner_brand_name, md5, match_type, match, download_path, download_url, download_status, sdk_md5, sdk_version, sdk_class_name, sdk_download_url, sdk_download_status, ext1) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
									new String[] {
											businessInfo.partnerType,
											encodeData(businessInfo.partnerBrandName),
											businessInfo.md5,
											encodeData(businessInfo.matchType),
											encodeData(businessInfo.getMatchListStr()),
											encodeData(businessInfo.downloadPath),
											encodeData(businessInfo.downloadUrl),
											String.valueOf(businessInfo.downloadStatus),
											businessInfo.sdkMD5,
											String.valueOf(businessInfo.sdkVersion),
											encodeData(businessInfo.sdkClassName),
											encodeData(businessInfo.sdkDownloadUrl),
											String.valueOf(businessInfo.sdkDownloadStatus),
											encodeData(businessInfo.fileName)
									});
					insertListCache(businessInfo);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Clearing the cache as well means the next getAll reads the now-empty table.
	 */
	public void deleteAll() {
		synchronized (mLock) {
			try {
				getDatabase().execSQL("delete from " + TABLE_BUSINESS_NAME, new String[] {});
				synchronized (this) {
					mListCache.clear();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * A null or empty partnerType is a no-op. Only the first cached entry with that type is
	 * removed.
	 */
	public void deleteByPartnerType(String partnerType) {
		if (!TextUtils.isEmpty(partnerType)) {
			synchronized (mLock) {
				try {
					getDatabase().execSQL(
							"delete from " + TABLE_BUSINESS_NAME + " where partner_type=?",
							new String[] { partnerType });
					deleteFromListCache(partnerType);
				} catch (Exception e) {
				}
			}
		}
	}

	public void update(BusinessStrategyInfo info) {
		if (null != info) {
			// A plain insert of an existing partner_type fails on the UNIQUE column, so the old
			// row is deleted first. Both steps run in one transaction under the lock, which is
			// rolled back if the insert fails.
			synchronized (mLock) {
				// old is captured before deleteByPartnerType drops it from the cache. If the
				// insert then fails, endTransaction rolls back the table delete and old is put
				// back in the cache, so the table and the cache agree again. The nested calls take
				// mLock again, which works because Java monitors are reentrant.
				BusinessStrategyInfo old = getFromListCache(info.partnerType);
				SQLiteDatabase db = null;
				try {
					db = getDatabase();
					db.beginTransaction();
					deleteByPartnerType(info.partnerType);
					insert(info);
					// insert leaves this exact object in the cache only when its execSQL
					// succeeded, so a reference comparison tells success apart. With an empty
					// partnerType the cache lookup always returns null, so that case is committed
					// without the check.
					if (TextUtils.isEmpty(info.partnerType) || getFromListCache(info.partnerType) == info) {
						db.setTransactionSuccessful();
					} else {
						Logger.e(BusinessInfoDBHelper.class.getSimpleName(), "update failed, partnerType = " + info.partnerType);
						if (null != old) {
							insertListCache(old);
						}
					}
				} catch (Exception e) {
				} finally {
					if (null != db) {
						db.endTransaction();
					}
				}
			}
		}
	}

	/**
	 * Updates the row and then the same field on the cached object in place. Callers holding
	 * objects returned by getAll therefore see the new status, because getAll copies the list but
	 * not its elements.
	 */
	public void updateSDKDownloadStatus(String partnerType, int status) {
		if (!TextUtils.isEmpty(partnerType)) {
			synchronized (mLock) {
				try {
					getDatabase().execSQL(
							"update " + TABLE_BUSINESS_NAME + " set sdk_download_status=? where partner_type=?",
							new String[] { String.valueOf(status), partnerType });
					updateSDKDownloadStatusCache(partnerType, status);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same pattern as updateSDKDownloadStatus, but only SQLException is caught here.
	 */
	public void updateDownloadStatus(String partnerType, int status) {
		if (!TextUtils.isEmpty(partnerType)) {
			synchronized (mLock) {
				try {
					String sql = "update " + TABLE_BUSINESS_NAME + " set download_status=? where partner_type=?";
					getDatabase().execSQL(sql, new String[] { String.valueOf(status), partnerType });
					updateDownloadStatusCache(partnerType, status);
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * 根据商家类型查询数据. 先获取本地缓存中是否已经存在此数据，如果有则直接返回。否则查询数据库.
	 * 
	 * @param partnerType
	 *            商家类型
	 * @return 商家策略信息, 未找到时为 null
	 */
	public BusinessStrategyInfo queryByPartnerType(String partnerType) {
		// A row found in the database is not added to the cache, so repeated lookups of an
		// uncached type query the database each time.
		BusinessStrategyInfo businessInfo = null;

		if (!TextUtils.isEmpty(partnerType)) {
			businessInfo = getFromListCache(partnerType);
			if (null == businessInfo) {
				synchronized (mLock) {
					Cursor cursor = null;
					try {
						cursor = getDatabase()
								.rawQuery(
										"select * from " + TABLE_BUSINESS_NAME + " where partner_type=? limit 1",
										new String[] { partnerType });
						if (null != cursor && cursor.moveToFirst()) {
							// The loop breaks after the first row, which matches the "limit 1" in
							// the query.
							while (!cursor.isAfterLast()) {
								businessInfo = genBusinessStrategyInfo(cursor);
								break;
							}
						}
					} catch (SQLException e) {
					} finally {
						closeCursor(cursor);
					}
				}
			}
		}

		return businessInfo;
	}

	/**
	 * 获取全部商家信息, 如果已经有数据缓存则直接从缓存中获取. 否则先获取数据库中数据.
	 */
	public synchronized List<BusinessStrategyInfo> getAll() {
		// The cache is refilled only when the table returned rows. An empty table leaves the cache
		// empty, so every call queries again.
		List<BusinessStrategyInfo> list = new ArrayList<BusinessStrategyInfo>();

		// 如果数据缓存中存在数据，则直接返回缓存数据
		if (mListCache != null && !mListCache.isEmpty()) {
			// A cache hit returns a copy of the cache, so a caller can iterate it while another
			// thread refills the cache. A miss returns a new list.
			list = new ArrayList<BusinessStrategyInfo>(mListCache);
		} else {
			Cursor cursor = null;
			try {
				cursor = getDatabase().rawQuery("select * from " + TABLE_BUSINESS_NAME, null);
				if (null != cursor && cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						final BusinessStrategyInfo businessInfo = genBusinessStrategyInfo(cursor);
						if (null != businessInfo) {
							list.add(businessInfo);
						}
						cursor.moveToNext();
					}
				}
			} catch (SQLException e) {
			} finally {
				closeCursor(cursor);
			}

			if (!list.isEmpty()) {
				mListCache.clear();
				mListCache.addAll(list);
			}
		}

		return list;
	}

	/**
	 * Loads the cache through getAll if it is empty; the instance monitor is reentrant. For
	 * example, matchType "2" with downloadStatus 2 and the SDK downloaded is kept, but with
	 * downloadStatus 1 it is dropped. Type 1 needs only sdkIsDownloaded(), and any type other than
	 * 0, 1 or 2 is never returned. The result is a new list that holds the cached objects.
	 */
	public synchronized List<BusinessStrategyInfo> getDownloadedList() {
		if (mListCache == null || mListCache.isEmpty()) {
			getAll();
		}
		
		List<BusinessStrategyInfo> list = new ArrayList<BusinessStrategyInfo>();
		
		try {
			for (int i = 0; i < mListCache.size(); i++) {
				BusinessStrategyInfo info = mListCache.get(i);
				if (info != null) {
					int type = Util.getInt(info.matchType);
					if (1 == type) {
						if (info.sdkIsDownloaded()) {
							list.add(info);
						}
					} else if (type == 0 || 2 == type) {
						if (info.sdkIsDownloaded() && info.isDownloaded()) {
							list.add(info);
						}
					}
				}
			}
		} catch (Throwable t) {
			// errors while reading the cache are ignored
		}
		return list;
	}

	/**
	 * Returns the distinct sdk_md5 values of rows whose sdk_download_status equals
	 * STATUS_DOWNLOADED (2). It reads the table directly, without mLock or the cache.
	 */
	public List<String> getDownloadedSDKFileNames() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().rawQuery(
							"select distinct(sdk_md5) from " + TABLE_BUSINESS_NAME + " where sdk_download_status=?",
							new String[] { String.valueOf(BusinessMatchInfo.STATUS_DOWNLOADED) });
			if (null != cursor && cursor.moveToFirst()) {
				int columnSdkDownloadPath = cursor.getColumnIndexOrThrow("sdk_md5");
				while (!cursor.isAfterLast()) {
					list.add(cursor.getString(columnSdkDownloadPath));
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
		} finally {
			closeCursor(cursor);
		}
		return list;

	}

	/**
	 * Selects rows with download_status 2 straight from the table. The objects are newly built,
	 * not the ones held in the cache.
	 */
	public List<BusinessStrategyInfo> getDownloadedBloomInfos() {
		List<BusinessStrategyInfo> list = new ArrayList<BusinessStrategyInfo>();

		Cursor cursor = null;

		try {
			cursor = getDatabase().rawQuery("select * from " + TABLE_BUSINESS_NAME + " where download_status=?",
					new String[] { String.valueOf(BusinessMatchInfo.STATUS_DOWNLOADED) });
			if (null != cursor && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					final BusinessStrategyInfo businessInfo = genBusinessStrategyInfo(cursor);
					list.add(businessInfo);
					cursor.moveToNext();
				}
			}
		} catch (SQLException e) {
		} finally {
			closeCursor(cursor);
		}

		return list;
	}

	/**
	 * The column indexes are looked up by name, so the query must return all of these columns.
	 * sdkVersion is written as String.valueOf(int) and read back with getInt.
	 */
	private BusinessStrategyInfo genBusinessStrategyInfo(Cursor cursor) {
		if (null == cursor) {
			return null;
		}
		int columnPartnerType = cursor.getColumnIndexOrThrow("partner_type");
		int columnPartnerBrandName = cursor.getColumnIndexOrThrow("partner_brand_name");
		int columnMD5 = cursor.getColumnIndexOrThrow("md5");
		int columnMatchType = cursor.getColumnIndexOrThrow("match_type");
		int columnMatch = cursor.getColumnIndexOrThrow("match");
		int columnDownloadPath = cursor.getColumnIndexOrThrow("download_path");
		int columnDownloadUrl = cursor.getColumnIndexOrThrow("download_url");
		int columnFileName = cursor.getColumnIndexOrThrow("ext1");
		int columnDownloadStatus = cursor.getColumnIndexOrThrow("download_status");

		int columnSdkMD5 = cursor.getColumnIndexOrThrow("sdk_md5");
		int columnSdkVersion = cursor.getColumnIndexOrThrow("sdk_version");
		int columnSdkClassName = cursor.getColumnIndexOrThrow("sdk_class_name");
		int columnSdkDownloadUrl = cursor.getColumnIndexOrThrow("sdk_download_url");
		int columnSdkDownloadStatus = cursor.getColumnIndexOrThrow("sdk_download_status");

		BusinessStrategyInfo businessInfo = new BusinessStrategyInfo();
		businessInfo.partnerType = cursor.getString(columnPartnerType);
		businessInfo.partnerBrandName = decodeData(cursor.getString(columnPartnerBrandName));
		businessInfo.md5 = cursor.getString(columnMD5);
		businessInfo.matchType = decodeData(cursor.getString(columnMatchType));
		businessInfo.setMatchList(decodeData(cursor.getString(columnMatch)));
		businessInfo.downloadPath = decodeData(cursor.getString(columnDownloadPath));
		businessInfo.downloadUrl = decodeData(cursor.getString(columnDownloadUrl));
		String fileName = decodeData(cursor.getString(columnFileName));
		
		businessInfo.fileName = fileName;
		businessInfo.downloadStatus = cursor.getInt(columnDownloadStatus);
		businessInfo.sdkMD5 = cursor.getString(columnSdkMD5);
		businessInfo.sdkVersion = cursor.getInt(columnSdkVersion);
		businessInfo.sdkDownloadUrl = decodeData(cursor.getString(columnSdkDownloadUrl));
		businessInfo.sdkClassName = decodeData(cursor.getString(columnSdkClassName));
		businessInfo.sdkDownloadStatus = cursor.getInt(columnSdkDownloadStatus);
		return businessInfo;
	}

	private void closeCursor(Cursor cursor) {
		if (null != cursor) {
			try {
				cursor.close();
			} catch (Exception e) {
			}
		}
	}

	// **********************************/
	// *********** 以下是Cache的操作方法*****************/
	// **********************************/

	private static List<BusinessStrategyInfo> mListCache = new ArrayList<BusinessStrategyInfo>();

	/**
	 * 从缓存中查询某商家的数据.
	 * 
	 * @param partnerType
	 *            商家类型
	 * @return businessStrategyInfo
	 */
	private synchronized BusinessStrategyInfo getFromListCache(String partnerType) {
		// Linear scan that returns the cached object itself, so any change a caller makes to it is
		// seen by later cache reads.
		if (!TextUtils.isEmpty(partnerType) && mListCache != null && !mListCache.isEmpty()) {
			for (BusinessStrategyInfo info : mListCache) {
				if (partnerType.equals(info.partnerType)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * Stops at the first match. Continuing would be wrong because remove shifts later indexes down
	 * while size keeps its old value.
	 */
	private synchronized void deleteFromListCache(String partnerType) {
		if (!TextUtils.isEmpty(partnerType) && mListCache != null && !mListCache.isEmpty()) {

			int size = mListCache.size();
			for (int i = 0; i < size; i++) {
				if (partnerType.equals(mListCache.get(i).partnerType)) {
					mListCache.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Delete-then-add keeps at most one cached entry for this partnerType and puts the new one at
	 * the end of the list.
	 */
	private synchronized void insertListCache(BusinessStrategyInfo info) {
		deleteFromListCache(info.partnerType);
		mListCache.add(info);
	}

	/**
	 * An empty cache (for example before the first getAll) makes this a no-op. The next getAll
	 * then reloads the status from the already updated table.
	 */
	private synchronized void updateDownloadStatusCache(String partnerType, int status) {
		if (!TextUtils.isEmpty(partnerType) && mListCache != null && !mListCache.isEmpty()) {
			for (BusinessStrategyInfo info : mListCache) {
				if (partnerType.equals(info.partnerType)) {
					info.downloadStatus = status;
					break;
				}
			}
		}
	}

	private synchronized void updateSDKDownloadStatusCache(String partnerType, int status) {
		if (TextUtils.isEmpty(partnerType) || mListCache == null || mListCache.isEmpty()) {
			return;
		}
		for (BusinessStrategyInfo info : mListCache) {
			if (partnerType.equals(info.partnerType)) {
				info.sdkDownloadStatus = status;
				break;
			}
		}
	}

}
