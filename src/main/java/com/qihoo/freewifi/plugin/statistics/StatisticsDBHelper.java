/*
 * Keeps statistics events in one SQLite table, in a file whose path is built from
 * SDCardUtil.getFileDir, and offers a reversible encoding for text values. The constructor stores
 * that path in the static DB_FULL_PATH and creates the directories and an empty file. getDatabase
 * later opens that exact file and creates the table itself. encodeData applies AES, keyed by two
 * concatenated salt parts, and then Base64; decodeData undoes both steps with the same key.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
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

public class StatisticsDBHelper extends SQLiteOpenHelper {

    private static final String TAG = StatisticsDBHelper.class.getSimpleName();

    public static final String TABLE_NAME = "statistics";

    private static final String DB_NAME = "statistics.data";
    /**
     * Set by the constructor and read by getDatabase, so a helper must be constructed before
     * getDatabase can open the right file.
     */
    private static String DB_FULL_PATH = "";

    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase mDatabase;

    /**
     * IF NOT EXISTS matters because getDatabase calls onCreate on every first open, including
     * opens of a file that already holds the table.
     */
    public static final String SQL_CREATE_TABLE_CACHC = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME
            + " ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "src TEXT, "
            + "tid TEXT, " + "qid TEXT, " + "key TEXT, " + "result TEXT, " + "stime TEXT, " + "etime TEXT, " + "param TEXT  " + ");";

    private static StatisticsDBHelper mHelper;

    /**
     * The Context of the first call fixes the path; contexts passed in later calls are ignored.
     */
    public static StatisticsDBHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new StatisticsDBHelper(context);
        }
        return mHelper;
    }

    private StatisticsDBHelper(Context context) {
        this(context, DB_NAME, null, DATABASE_VERSION);

    }

    public StatisticsDBHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

        String sdPath = SDCardUtil.getFileDir(context);
        Logger.e(TAG, "yjl stahelper path = " + sdPath);
        // Overwrites the static path on every construction, including through the public
        // constructor, whose name argument has no effect on this path.
        DB_FULL_PATH = sdPath + "/360freewifi" + "/business/db/" + DB_NAME;

        // init db storage
        try {
            File f = new File(DB_FULL_PATH);
            // The parent directories are created first so createNewFile can succeed; if either
            // step fails, construction still completes and getDatabase attempts the open anyway.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            if (!f.exists()) {
                f.createNewFile();
            }
        } catch (IOException e) {
            // 存在目录创建失败的情况
        }

    }

    /**
     *
     * @Description: 初始化并返回db
     */
    public SQLiteDatabase getDatabase() {
        if (null == mDatabase) {
            try {
                // Opens by path rather than through SQLiteOpenHelper, which is why onCreate is
                // called directly; on any exception mDatabase stays null and the next call tries
                // again.
                mDatabase = SQLiteDatabase.openOrCreateDatabase(DB_FULL_PATH,
                        null);
                onCreate(mDatabase);
            } catch (Exception e) {
                Logger.e(TAG, "statis db create fail " + e.toString());
            }
        }
        return mDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_CACHC);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     *
     * @Description: 数据解码
     */
    public static String decodeData(String data) {
        String result = null;
        try {
            // Null or empty input, and a decrypted result that is null or zero-length, both give
            // the empty string; a caught exception leaves null instead.
            if (null != data && !TextUtils.isEmpty(data)) {
                byte[] bytesBase64Decode = Base64.decode(data);
                byte[] dataAES = AESCipher.decrypt(bytesBase64Decode,
                        MethodUtils.getStatisticsSalt1()
                                + Util.getStatisticsSalt2());
                if (null != dataAES && dataAES.length != 0) {
                    result = new String(dataAES, "UTF-8");
                } else {
                    result = "";
                }
            } else {
                result = "";
            }

        } catch (NullPointerException ex) {

        } catch (UnsupportedEncodingException e) {

        } catch (IOException e) {

        }

        return result;

    }

    /**
     * data加密
     *
     */
    public static String encodeData(String data) {
        String result = null;
        try {
            if (null != data && !TextUtils.isEmpty(data)) {
                byte[] aesResult = AESCipher.encrypt(data.getBytes("UTF-8"),
                        MethodUtils.getStatisticsSalt1()
                                + Util.getStatisticsSalt2());
                // Base64 turns the binary AES output into printable text; null or empty input
                // yields the empty string, and a caught exception yields null.
                result = new String(Base64.encodeBytes(aesResult));
            } else {
                result = "";
            }
        } catch (NullPointerException ex) {

        } catch (UnsupportedEncodingException e) {

        }

        return result;

    }

}
