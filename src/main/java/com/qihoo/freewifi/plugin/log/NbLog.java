/*
 * Only when Constants.LOG_ENABLE is set, sends the message to Logcat, the nblog file and the daily
 * trace file.
 */
package com.qihoo.freewifi.plugin.log;

import android.util.Log;

import com.qihoo.freewifi.plugin.Constants;

public class NbLog {

    public static void d(String TAG, String msg) {
        if(Constants.LOG_ENABLE){
            Log.d(TAG, msg);
            NbLog2File.log(TAG, msg);
            LogUtil.log(TAG,msg);
        }
    }
}
