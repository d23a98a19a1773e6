package com.alnovia.netadmin.securelib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service class handed to the security SDK at start-up, for the SDK to run its work in. It
 * holds no logic of its own and offers no binding.
 */
public class SecureDetectService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
