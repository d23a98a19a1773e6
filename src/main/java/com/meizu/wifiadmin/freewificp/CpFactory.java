/*
 * Process-wide factory that maps a numeric provider code to the matching provider singleton.
 * getInstance uses double-checked locking on a volatile field, so the Context from the first
 * caller is the one kept and later contexts are ignored.
 */
package com.meizu.wifiadmin.freewificp;

import android.content.Context;

import com.meizu.wifiadmin.util.Logger2;

public class CpFactory {

    private static volatile CpFactory instance;
    private Context appContext;

    public static CpFactory getInstance(Context context) {
        if (instance == null) {
            synchronized (CpFactory.class) {
                if (instance == null) {
                    instance = new CpFactory(context);
                }
            }
        }
        return instance;
    }

    private CpFactory(Context context) {
        appContext = context;
    }

    /**
     * Codes 2, 1, 8 and 16 each select their provider. Any other code is logged and returns null,
     * so callers must check the result.
     */
    public BaseSDKInterface createCpSdk(int cpCode) {
        Logger2.debug("CpFactory", "The target cp SDK is : " + cpCode);
        BaseSDKInterface cpSdk = null;
        if (cpCode == 2) {
            cpSdk = ShareDreamQuery.getInstance(appContext);
        } else if (cpCode == 1) {
            cpSdk = CpSdkType1.getInstance(appContext);
        } else if (cpCode == 8) {
            cpSdk = CpSdkType8.getInstance(appContext);
        } else if (cpCode == 16) {
            cpSdk = HqWifiProvider.getInstance(appContext);
        } else {
            Logger2.debug("CpFactory",  "not support cp code");
        }

        return cpSdk;
    }
}
