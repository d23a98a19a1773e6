package com.meizu.wifiadmin.freewificp;

import android.content.Context;

import com.meizu.wifiadmin.util.Logger2;

/**
 * Provider for app flag 8 ("lemon") on the default free-list protocol of FreeApQuery.
 */
public class CpSdkType8 extends FreeApQuery {

    private static volatile CpSdkType8 instance = null;

    private CpSdkType8(Context context) {
        super(context, "https://wf.vendor.example/lemon/free_list?", 8);
    }

    public static CpSdkType8 getInstance(Context context) {
        if (instance == null) {
            synchronized (CpSdkType8.class) {
                if (instance == null) {
                    instance = new CpSdkType8(context);
                    instance.setSdkType(8);
                }
            }
        }
        return instance;
    }

    @Override
    protected void log(String log) {
        Logger2.debug("CpSdkType8", log);
    }
}
