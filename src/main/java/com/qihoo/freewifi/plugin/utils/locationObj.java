/*
 * Keeps one shared locationObj, built from the Context of the first getInstance call. location()
 * proceeds only when isStartLocation() allows it, then fetches the system LocationManager and logs
 * its providers and whether the network provider is among them. A LocationListener field logs each
 * callback and calls endlocation() on a new fix. Every message goes through log(), which writes at
 * debug level.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.log.Logger;

import java.util.List;

/**
 * @ClassName: locationObj
 */
public class locationObj {

    private static String TAG = "locationUtils";

    private static locationObj mLocationObj;
    private Context mContext;

    private locationObj(Context context) {
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context
     * and get the instance holding the first one, which lives as long as the static field.
     */
    public static synchronized locationObj getInstance(Context context) {
        if (mLocationObj == null) {
            mLocationObj = new locationObj(context);
        }
        return mLocationObj;
    }

    public void location(long minTime, long minDistance) {
        // Returns before touching any system service when isStartLocation() is false.
        if (!isStartLocation()) {
            log("location time is not arrived");
            return;
        }
        log("location");
        // Any Throwable, including a failed cast or service lookup, is caught here so callers
        // never see an exception.
        try {
            LocationManager mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (mLocationManager == null) {
                log("mLocationManager == null");
                return;
            }
            List<String> providers = mLocationManager.getAllProviders();
            // A null or empty provider list ends the call without logging.
            if (providers == null || providers.isEmpty()) {
                return;
            }
            log("providers : " + providers);
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                log("use network provider");
            }
        } catch (Throwable t) {
            // Errors are logged only when Constants.LOG_ENABLE is set.
            if (Constants.LOG_ENABLE && t != null) {
                log(t.toString());
            }
        }
    }
    
    public static final String KEY_LAT = "lat";// 纬度
    public static final String KEY_LNG = "lng";// 经度
    public static final String KEY_PVD = "pvd";// 提供者
    public static final String KEY_TIME = "time";// 时间
    public static final String KEY_ALT = "alt";// 高度。
    public static final String KEY_ACCURACY = "ary";// 精确度
    public static final String PREF_KEY_LAST_LOCATION = "last_location";

    /**
     * Logs status, enable and disable events; a location update is logged and then handed to
     * endlocation().
     */
    private LocationListener mListen = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log("onStatusChanged " + provider + " status " + status + " extras " + extras);
        }

        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderDisabled " + provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged " + location);
            endlocation();
        }
    };

    private boolean isStartLocation() {
        return false;
    }

    private void endlocation() {
    }

    /**
     * Uses the literal tag "locationObj" rather than TAG, and prefixes each message with
     * "freewifi: ".
     */
    private void log(String message) {
        Logger.d("locationObj", "freewifi: " + message);
    }

}
