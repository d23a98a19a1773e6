/*
 * Stores statistics events in a SQLite table named statistics and reads, counts and deletes them.
 * All of its database methods are static synchronized, so they lock on the class and never run at
 * the same time. Most of them get the connection from StatisticsDBManager.openDatabase and give it
 * back with closeDatabase after their SQL. Single events are written only when the "trace"
 * preference, which putControlCode sets, lists their src. Every stored field except src goes
 * through StatisticsDBHelper.encodeData on the way in and decodeData on the way out.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.DeviceIDUtils;
import com.qihoo.freewifi.plugin.utils.MD5Utils;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.StringUtil;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.util.ArrayList;

/**
 * 数据采集类： 提供数据采集相关的接口
 * 
 */
public class Collect {

	public static final int COLLECT_MAX = 1000;
	private static final String TAG = TagUtils.Core.getCollect();
	
	/**
	 * 添加一条统计数据
	 * 
	 * @param context
	 *            上下文
	 * 
	 * @param event
	 *            待统计事件
	 */
	public synchronized static void add(Context context, StatisticsEvent event) {
		if (event == null || context == null) {
			return;
		}
		
		// The event is dropped silently unless the comma-separated trace preference contains its
		// src exactly; see canCollect.
		if (!canCollect(context, event.getSrc())) {
			return;
		}

		try {
			StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
			SQLiteDatabase db = mgr.openDatabase();
			if(db != null) {
				// The first column, which the queries call _id, gets null so SQLite picks its
				// value. The other eight values fill the columns in the order queryEvents reads
				// them back: src raw, the rest encoded.
				db.execSQL("INSERT INTO statistics VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { event.getSrc(),
								StatisticsDBHelper.encodeData(event.getTid()),
								StatisticsDBHelper.encodeData(event.getQid()),
								StatisticsDBHelper.encodeData(event.getKey()),
								StatisticsDBHelper.encodeData(event.getResult()),
								StatisticsDBHelper.encodeData(event.getStarttime()),
								StatisticsDBHelper.encodeData(event.getEndtime()),
								StatisticsDBHelper.encodeData(event.getParam()) });
				mgr.closeDatabase();
				Logger.e(TAG, "add key : " + event.getKey() + " src : " + event.getSrc());
			}
		} catch (Throwable e) {
			// Catching Throwable means any failure is logged and swallowed, so the caller never
			// learns whether the row was stored.
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 删除所有的统计数据
	 * 
	 * @param context
	 *            上下文
	 */
	public synchronized static void deleteAll(Context context) {
		if (context == null) {
			return;
		}
		// Only SQLiteException is caught here, so other runtime exceptions reach the caller.
		try {
			StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
			SQLiteDatabase db = mgr.openDatabase();
			if(db != null) {
				db.execSQL("DELETE FROM statistics");
				mgr.closeDatabase();
			}
		} catch (SQLiteException e) {
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 查询当前用户设备上统计数据数量
	 * 
	 * @param context
	 *            上下文
	 */
	public synchronized static long count(Context context) {
		long count = 0;
		StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
		SQLiteDatabase db = mgr.openDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("select count(*) from statistics", null);
			// moveToFirst is false on an empty cursor, which leaves count at 0. A null database
			// also returns 0.
			if(cursor != null && cursor.moveToFirst()) {
				count = cursor.getLong(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		    Logger.e(TAG, "count : " + count);
		}
		
		return count;
	}
	
	/**
	 * 删除指定src的统计数据, DB中的多条数据, 不能保证原子性, 当删除一半失败时, 将有部分点无法删除
	 * 
	 * @param context
	 *            上下文
	 * @param src
	 *            统计数据种类标识(详细说明参考 StatisticsEvent::src注释)</br> 可传入多个参数,
	 *            每个参数用逗号分隔, 格式0,1,2, 传空串等同于{@link #deleteAll(Context)}
	 */
	public synchronized static void delete(Context context, String src) {
		if (context == null || src == null) {
			return;
		}
		Logger.e(TAG, "delete : " + src);
		try {
			// A src like "0,1,2" splits into three elements, and each one runs its own DELETE. A
			// failure after the first element leaves the earlier deletes applied and stops the
			// loop.
			String[] e = src.split(",");
			for (String s : e) {
				// An empty src splits into a single empty element, so deleteAll runs exactly once.
				if (StringUtil.isEmpty(src)) {
					deleteAll(context);
				} else {
					StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
					SQLiteDatabase db = mgr.openDatabase();
					if(db != null) {
						db.execSQL("DELETE FROM statistics WHERE src = ?", new Object[] { s });
						mgr.closeDatabase();
					}
				}
			}
		} catch (SQLiteException e) {
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
	}

	/**
	 * Removes every row whose _id is maxId or lower. For example, maxId 42 deletes all rows with
	 * _id 42 and below. A maxId of 0 still runs the statement.
	 */
	public synchronized static void deleteById(Context context, int maxId) {
		if (context == null) {
			return;
		}
		if (maxId < 0) {
			return;
		}
		Logger.e(TAG, "delete id: " + maxId);
		try {
			StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
			SQLiteDatabase db = mgr.openDatabase();
			if(db != null) {
				db.execSQL("delete from statistics where _id<=?",
					new String[] { String.valueOf(maxId) });
				mgr.closeDatabase();
			}
		} catch (Throwable e) {
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 批量添加, 注意, 当events过多时可能导致性能突刺<BR>
	 * 默认调用store会导致IO读写, 因此, 请不要在UI线程中调用该方法<br>
	 * 
	 * @param context
	 *            上下文
	 * @param events
	 *            需要添加的统计数据集合
	 */
	public synchronized static void addEvents(Context context, ArrayList<StatisticsEvent> events) {
		if (context == null || events == null) {
			return;
		}
		Logger.e(TAG, "addEvents");
		try {
			StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
			SQLiteDatabase db = mgr.openDatabase();
			if(db != null) {
				// All inserts share one connection and run outside a transaction, so a failure
				// partway keeps the rows inserted before it. Unlike add, this path does not check
				// canCollect.
				for (StatisticsEvent ev : events) {
					db.execSQL("INSERT INTO statistics VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] { ev.getSrc(),
									StatisticsDBHelper.encodeData(ev.getTid()),
									StatisticsDBHelper.encodeData(ev.getQid()),
									StatisticsDBHelper.encodeData(ev.getKey()),
									StatisticsDBHelper.encodeData(ev.getResult()),
									StatisticsDBHelper.encodeData(ev.getStarttime()),
									StatisticsDBHelper.encodeData(ev.getEndtime()),
									StatisticsDBHelper.encodeData(ev.getParam()) });
				}
				mgr.closeDatabase();
			}
		} catch (SQLiteException e) {
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
	}
	
	/**
	 * 查询指定类型的统计数据.<br>
	 * 
	 * 默认调用store会导致IO读写, 因此, 请不要在UI线程中调用该方法<br>
	 * 
	 * @param context
	 *            上下文
	 * @param src
	 *            数据类别标识, 不能为null, 可同时查询多个标识
	 * @param limit
	 *            返回的查询数量
	 * @return StatisticsEvent的集合或者null
	 */
	public synchronized static ArrayList<StatisticsEvent> queryEvents(Context context,
			String src, int limit) {
		// Returns null only for a null src or context. Otherwise it returns a list, which is empty
		// when the database is unavailable or the query fails.
		if (src == null || context == null) {
			return null;
		}
		ArrayList<StatisticsEvent> result = new ArrayList<StatisticsEvent>();
		try {
			StatisticsDBManager mgr = StatisticsDBManager.getInstance(context);
			SQLiteDatabase db = mgr.openDatabase();
			if(db != null) {
				// src is placed straight into the IN list, so it must already be comma-separated
				// values such as "0,1,2". Rows come back newest first by _id, at most limit of
				// them ("limit 0,n" means offset 0).
				Cursor cursor = db.rawQuery(String.format("select * from statistics"
						+ " where src in (%s) order by _id desc limit 0,%d", src,
						limit), null);
				while (cursor != null && cursor.moveToNext()) {
					// Column indexes follow the insert order used in add and addEvents.
					int id = cursor.getInt(0);
					String s = cursor.getString(1);
					String tid = StatisticsDBHelper.decodeData(cursor.getString(2));
					String qid = StatisticsDBHelper.decodeData(cursor.getString(3));
					String key = StatisticsDBHelper.decodeData(cursor.getString(4));
					String value = StatisticsDBHelper.decodeData(cursor.getString(5));
					String starttime = StatisticsDBHelper.decodeData(cursor.getString(6));
					String endtime = StatisticsDBHelper.decodeData(cursor.getString(7));
					String param = StatisticsDBHelper.decodeData(cursor.getString(8));
					StatisticsEvent ev = new StatisticsEvent(id, s, tid, qid, key, value, starttime,
							endtime, param);
					result.add(ev);
				}
				if (cursor != null) {
					cursor.close();
				}
				mgr.closeDatabase();
			}
		} catch (Throwable e) {
			// Rows read before a failure stay in the returned list.
			if (e != null)
				Logger.e(TAG, e.getMessage());
		}
		return result;
	}
	
	/**
	 * 生成唯一id
	 * 
	 * @param context 获取Context
	 * @return 返回生成的id, 若context为null, 则返回空串
	 */
	public static String generateId(Context context) {
		// A null context gives the empty string instead of a hash.
		if (context == null)
			return "";
		String androidId = Settings.System.getString(
				context.getContentResolver(), "android_id");
		String serialNo = DeviceIDUtils.getSerialNo(context);
		String ret = "" + System.currentTimeMillis();
		String beforeMd5;
		String md5;
		// Joins the android id, the serial number and the current milliseconds, then hashes them
		// with MD5Utils.getMD5. Two calls in the same millisecond on one device therefore produce
		// the same value. A null id becomes the text "null" through string concatenation.
		beforeMd5 = androidId + serialNo + ret;
		md5 = MD5Utils.getMD5(beforeMd5);
		Logger.e(TAG, "generateId : " + md5);
		return md5;
	}

	/**
	 * Public entry point to the same trace check that add applies.
	 */
	public static boolean needCollect(Context ctx, String src) {
		return canCollect(ctx, src);
	}
	
	/**
	 * Returns true only when the trace preference, split on commas, has an element exactly equal
	 * to src. Example: with trace "10,12", src "12" is true and "11" is false. With "10, 12", "12"
	 * is false because the elements are not trimmed. A null context, or a trace that is null, "0"
	 * or empty, gives false.
	 */
	private static boolean canCollect(Context context, String src) {
		boolean can = false;
		if (context != null) {
			String trace = PreferenceUtils.getString(context, "trace");
			if (trace == null ||  trace.equals("0") ||  trace.equals("")) {
			} else if (TextUtils.isEmpty(trace)) { 
			} else {
				String[] can_src = trace.split(",");
				for (String s : can_src) {
					if (s != null && s.equals(src)) {
						can = true;
						break;
					}
				}
			}
			Logger.e(TAG, "can collect : " + can);
		}
		
		return can;
	}

	/**
	 * Replaces the whole trace list with code, which changes what add and needCollect accept from
	 * then on. A null context is ignored.
	 */
	public static void putControlCode(Context context, String code) {
		if (context != null) {
			Logger.e(TAG, "trace : " + code);
			PreferenceUtils.setString(context, "trace", code);
		}
	}
}
