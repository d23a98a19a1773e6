package tmsdk.common;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the security SDK's entry point, outside code not available here: init asks the
 * caller's config once and reports success; no SDK service is started.
 */
public final class TMSDKContext {
    private TMSDKContext() {
    }

    public static boolean init(Context context, Class<?> serviceClass, ITMSApplicaionConfig config) {
        if (config != null) {
            config.config(new HashMap<String, String>());
        }
        return true;
    }
}
