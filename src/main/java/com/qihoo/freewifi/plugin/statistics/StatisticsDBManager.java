/*
 * Hands out one shared SQLiteDatabase from the StatisticsDBHelper singleton and caches it after
 * the first successful open; both methods are synchronized on the manager instance.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StatisticsDBManager {

	private AtomicInteger mOpenCounter = new AtomicInteger();

	private static StatisticsDBHelper mDBHelper;

	private static StatisticsDBManager mInstance;

	private SQLiteDatabase mDatabase;

	public static synchronized StatisticsDBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StatisticsDBManager();
			mDBHelper = StatisticsDBHelper.getInstance(context);
		}

		return mInstance;
	}

	/**
	 * Asks the helper again on each call until it returns a non-null database.
	 */
	public synchronized SQLiteDatabase openDatabase() {

		try {
			if (mDatabase == null)
				mDatabase = mDBHelper.getDatabase();
		} catch (Exception e) {
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
	}

}
