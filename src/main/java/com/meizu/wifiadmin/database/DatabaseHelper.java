/*
 * Opens the wifiadmin.db SQLite file and creates its two tables. One holds crash records keyed by
 * uid and the other holds connection-crash entries; both carry a dirty flag that defaults to 0. A
 * single helper instance is shared, and getDatabase hands its writable database to the store.
 */
package com.meizu.wifiadmin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static volatile DatabaseHelper instance;

    static final int DATABASE_VERSION = 1;
    static final String DATABASE_NAME = "wifiadmin.db";
    static final String TABLE_NAME = "table_crash";
    static final String CONNECT_CRASH_TABLE = "connect_crash";

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (null == instance) {
            synchronized (DatabaseHelper.class) {
                if (null == instance) {
                    instance = new DatabaseHelper(context);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet, during the first getWritableDatabase call.
        createCrashTable(db);
        createConnectCrashTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade drops both tables and recreates them empty, so all stored crash data is
        // lost.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CONNECT_CRASH_TABLE);
        onCreate(db);
    }

    protected SQLiteDatabase getDatabase() {
        // Opens or creates the file on first use, which may run onCreate; later calls return the
        // open database.
        return getWritableDatabase();
    }

    private void createCrashTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                "item_id INTEGER primary key autoincrement, " +
                "crash_uid TEXT, " +
                "crash_info text, " +
                "dirty INTEGER DEFAULT 0, " +
                "crash_ts TEXT" +
                ");");
    }

    private void createConnectCrashTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CONNECT_CRASH_TABLE +  " (" +
                "item_id INTEGER primary key autoincrement, " +
                "connect_crash TEXT, " +
                "dirty INTEGER DEFAULT 0" +
                ");");
    }
}
