/*
 * Application subclass that stores itself in a static field, sets up the usage-stats helper, then
 * initializes the imported SDK context with a service class and a configuration callback, logging
 * the init time and its boolean result.
 */
package com.meizu.wifiadmin;

import android.app.Application;
import android.content.Context;

import com.alnovia.netadmin.common.util.UsageStatsHelper;
import com.alnovia.netadmin.securelib.SecureDetectService;
import com.meizu.wifiadmin.util.Logger2;

import java.util.HashMap;
import java.util.Map;

import tmsdk.common.ITMSApplicaionConfig;
import tmsdk.common.TMSDKContext;

public class WifiAdminApplication extends Application {
    protected static WifiAdminApplication instance;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls, so getAppContext returns this instance from here on;
        // before onCreate runs it returns null.
        instance = this;

        UsageStatsHelper.init(this);


        long startTime = System.currentTimeMillis();
        Class<?> cls = SecureDetectService.class;
        boolean resultInit = TMSDKContext.init(this, cls, new ITMSApplicaionConfig() {
            @Override
            public HashMap<String, String> config(Map<String, String> map) {
                // The elapsed time runs from just before init until the SDK invokes this callback,
                // not until init returns.
                long endTime = System.currentTimeMillis();
                Logger2.debug("WifiAdminApplication", "TMSDK init spend ="
                        + (endTime - startTime));

                // Returns a copy of the incoming map, so no configuration entries are added or
                // changed.
                return new HashMap<String, String>(map);
            }
        });

        Logger2.debug("WifiAdminApplication", "TMSDK init result is : " + resultInit);
    }

    public static Context getAppContext() {
        return instance;
    }
}
