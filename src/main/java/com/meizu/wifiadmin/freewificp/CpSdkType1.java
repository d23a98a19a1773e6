package com.meizu.wifiadmin.freewificp;

import android.content.Context;

import com.meizu.wifiadmin.util.Logger2;

/**
 * Provider for app flag 1 ("meizu") on the default free-list protocol of FreeApQuery.
 */
public class CpSdkType1 extends FreeApQuery {

    private static volatile CpSdkType1 instance = null;

    private CpSdkType1(Context context) {
        super(context, "https://wf.vendor.example/meizu/free_list?", 1);
    }

    public static CpSdkType1 getInstance(Context context) {
        if (instance == null) {
            synchronized (CpSdkType1.class) {
                if (instance == null) {
                    instance = new CpSdkType1(context);
                    instance.setSdkType(1);
                }
            }
        }
        return instance;
    }

    @Override
    protected void log(String log) {
        Logger2.debug("CpSdkType1", log);
    }
}
