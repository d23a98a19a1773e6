/*
 * Persists crash records and connection-crash records in the app's SQLite database through one
 * shared instance. saveCrash keeps one encrypted record per uid. It inserts the record the first
 * time and rewrites it only when the decrypted stored text differs. A rewrite clears the dirty
 * flag, which markCrashesDirty sets. Connection crashes go to a second table that is appended to,
 * read back where dirty is 0, and emptied as a whole.
 */
package com.meizu.wifiadmin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

public class CrashStore {
    private static volatile CrashStore instance;

    private DatabaseHelper helper;
    private SQLiteDatabase database;

    public static synchronized CrashStore getInstance(Context context) {
        if (null == instance) {
            synchronized (CrashStore.class) {
                if (null == instance) {
                    instance = new CrashStore(context);
                }
            }
        }

        return instance;
    }

    private CrashStore(Context context) {
        helper = DatabaseHelper.getInstance(context);
        database = helper.getDatabase();
    }

    private SQLiteDatabase getDatabase() {
        // Reopens from the helper when the cached handle has been closed, instead of failing on
        // it.
        if (!database.isOpen()) {
            database = helper.getDatabase();
        }

        return database;
    }

    /**
     * Stores content encrypted with secretKey plus the current time in milliseconds as text; a new
     * row takes the table default of dirty 0.
     */
    public void saveCrash(String content, String uid, String secretKey) {
        if (!updateCrashIfExists(content, uid, secretKey)) {
            ContentValues values = new ContentValues();
            values.put("crash_uid", uid);
            values.put("crash_info", WifiUtils2.encrypt(content, secretKey));
            values.put("crash_ts", String.valueOf(System.currentTimeMillis()));
            Logger2.debug("WifiAdminDataBase", "insert: " + values);
            getDatabase().insert(DatabaseHelper.TABLE_NAME, null, values);
        }
    }

    /**
     * Returns true when a row with this uid exists, whether or not its content changed. If the
     * lookup or update throws, the exception is printed and false is returned, so saveCrash then
     * inserts another row for the same uid.
     */
    private boolean updateCrashIfExists(String content, String uid, String secretKey) {
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = queryCrashes(uid);
            if (null != cursor && cursor.getCount() > 0) {
                Logger2.debug("WifiAdminDataBase", "Found uid: " + uid);
                cursor.moveToFirst();
                updateCrashInfo(cursor, content, uid, secretKey);
                found = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return found;
    }

    private void updateCrashInfo(Cursor cursor, String content, String uid, String secretKey) {
        // The stored text is decrypted with the caller's key before comparing, so every save of a
        // uid needs the same key; content must be non-null because equals is called on it.
        String oldContent = WifiUtils2.decrypt(cursor.getString(cursor.getColumnIndex(
                "crash_info")), secretKey);
        if (!content.equals(oldContent)) {
            ContentValues values = new ContentValues();
            values.put("crash_info", WifiUtils2.encrypt(content, secretKey));
            values.put("dirty", 0);
            values.put("crash_ts", String.valueOf(System.currentTimeMillis()));
            // Rewrites every row with this uid, though only the first one was compared.
            getDatabase().update(DatabaseHelper.TABLE_NAME, values,
                    "crash_uid = ?",
                    new String[] {uid});
        } else {
            Logger2.debug("WifiAdminDataBase", "Do not need to update");
        }
    }

    /**
     * Sets dirty to 1 on all rows of each listed uid inside one transaction; a uid with no rows
     * updates zero rows and the loop goes on. An exception skips setTransactionSuccessful, so
     * endTransaction rolls every change back.
     */
    public void markCrashesDirty(String[] uids) {
        ContentValues values = new ContentValues();
        values.put("dirty", 1);
        SQLiteDatabase db = null;
        boolean trancationSuccess = false;

        try {
            db = getDatabase();
            db.beginTransaction();
            trancationSuccess = true;
            for (String uid : uids) {
                int rows = db.update(DatabaseHelper.TABLE_NAME, values,
                        "crash_uid=?",
                        new String[]{uid});
                if (rows < 0) {
                    trancationSuccess = false;
                    break;
                }
            }
            if (trancationSuccess) {
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != db) {
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty uid returns every crash row together with its dirty flag; otherwise only
     * that uid's rows come back, without dirty. The caller must close the cursor.
     */
    public Cursor queryCrashes(String uid) {
        SQLiteDatabase db = getDatabase();
        Cursor cursor;
        if (TextUtils.isEmpty(uid)) {
            String[] projection = {
                    "crash_uid",
                    "crash_info",
                    "dirty"
            };

            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;

            cursor = db.query(DatabaseHelper.TABLE_NAME, projection, selection, selectionArgs,
                    null, null, sortOrder);
        } else {
            String[] projection = {
                    "crash_uid",
                    "crash_info"
            };

            String selection = "crash_uid = ?";
            String[] selectionArgs = { uid };
            String sortOrder = null;

            cursor = db.query(DatabaseHelper.TABLE_NAME, projection, selection, selectionArgs,
                    null, null, sortOrder);
        }

        return cursor;
    }

    public void saveConnectCrash(ContentValues connectCrash) {
        // Values are inserted unchanged, so their keys must be columns of this table.
        getDatabase().insert(DatabaseHelper.CONNECT_CRASH_TABLE, null, connectCrash);
    }

    public Cursor queryConnectCrashes() {
        String[] projection = {
                "connect_crash",
        };

        // Returns only rows still at dirty 0; the caller closes the cursor.
        String selection = "dirty = 0";
        String[] selectionArgs = null;
        String sortOrder = null;

        return getDatabase().query(DatabaseHelper.CONNECT_CRASH_TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    public void clearConnectCrashes() {
        getDatabase().delete(DatabaseHelper.CONNECT_CRASH_TABLE, null, null);
    }
}
