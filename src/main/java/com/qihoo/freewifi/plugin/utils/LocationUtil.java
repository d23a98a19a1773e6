/*
 * Caches the last known location in static fields and as a JSON string, saved to and restored from
 * preferences under "last_location". putLastLocation updates memory and preferences together; each
 * getter reloads from the stored string when its field still looks unset, and getLastLocation
 * prefers the in-memory string over preferences.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

public class LocationUtil {

    /**
     * Absolute values below 0.001 count as unset, so a real coordinate that close to zero keeps
     * triggering the reload check.
     */
    private static final double PRECISION = 0.001;
    private static double mLatitude = 0.0;
    private static double mLongitude = 0.0;
    private static double mAltitude = 0.0;
    private static double mAccuracy = 0.0;
    private static long mTime = 0;
    private static String mProvider = "";
    /**
     * Null or empty until a location is put or loaded; once set, getLastLocation returns it
     * without touching the numeric fields.
     */
    private static String mLastLocationStr = null;

    public static double getLatitude(Context context) {
        if (Math.abs(mLatitude) < PRECISION) {
            getLastLocation(context);
        }
        return mLatitude;
    }

    public static double getLongitude(Context context) {
        if (Math.abs(mLongitude) < PRECISION) {
            getLastLocation(context);
        }
        return mLongitude;
    }

    public static double getAltitude(Context context) {
        if (Math.abs(mAltitude) < PRECISION) {
            getLastLocation(context);
        }
        return mAltitude;
    }

    public static double getAccuracy(Context context) {
        if (Math.abs(mAccuracy) < PRECISION) {
            getLastLocation(context);
        }
        return mAccuracy;
    }

    public static long getTime(Context context) {
        if (mTime == 0) {
            getLastLocation(context);
        }

        return mTime;
    }

    public static void putLastLocation(final Context cx, final double latitude,
            final double longitude, final double altitude, final long time,
            final double accuracy, final String provider) {
        try {
            JSONObject jsObj = new JSONObject();
            // Numbers are stored as strings under short keys, and loadCache parses them back with
            // Double.valueOf and Long.valueOf.
            jsObj.put("pvd", provider);
            jsObj.put("lat", String.valueOf(latitude));
            jsObj.put("lng", String.valueOf(longitude));
            jsObj.put("alt", String.valueOf(altitude));
            jsObj.put("ary", String.valueOf(accuracy));
            jsObj.put("time", String.valueOf(time));

            // Fields change only after the JSON object is built, so a failure there leaves the
            // previous location in memory.
            mLatitude = latitude;
            mLongitude = longitude;
            mAltitude = altitude;
            mAccuracy = accuracy;
            mTime = time;
            mLastLocationStr = jsObj.toString();
            mProvider = provider;

            // Any exception from these steps, including the preferences write, is swallowed after
            // the memory fields are already updated.
            PreferenceUtils.setString(cx, "last_location", mLastLocationStr);
        } catch (Throwable e) {
        }
    }

    public static String getLastLocation(Context cx) {
        String strLastLocation = "";
        if (!TextUtils.isEmpty(mLastLocationStr)) {
           // load from memory cache
            strLastLocation = mLastLocationStr;
        } else {
            // load from Preferences
            mLastLocationStr = PreferenceUtils.getString(cx, "last_location");
            // Parsing happens only on this preferences path; a string already in memory is
            // returned as is.
            loadCache();
            strLastLocation = mLastLocationStr;
        }

        return strLastLocation;
    }

    private static void loadCache() {
        try {
            // Each key is optional, and a missing or empty one keeps the field's current value; a
            // malformed number aborts the remaining keys in the order lat, lng, alt, time, pvd,
            // ary.
            if (!TextUtils.isEmpty(mLastLocationStr)) {
                JSONObject jsObj = new JSONObject(mLastLocationStr);
                // try to load last location from cache
                String tmpStr = jsObj.optString("lat");
                if (!TextUtils.isEmpty(tmpStr)) {
                    mLatitude = Double.valueOf(tmpStr);
                }

                tmpStr = jsObj.optString("lng");
                if (!TextUtils.isEmpty(tmpStr)) {
                    mLongitude = Double.valueOf(tmpStr);
                }

                tmpStr = jsObj.optString("alt");
                if (!TextUtils.isEmpty(tmpStr)) {
                    mAltitude = Double.valueOf(tmpStr);
                }

                tmpStr = jsObj.optString("time");
                if (!TextUtils.isEmpty(tmpStr)) {
                    mTime = Long.valueOf(tmpStr);
                }

                // optString gives an empty string for a missing key, so the provider is replaced
                // even when absent.
                mProvider = jsObj.optString("pvd");

                tmpStr = jsObj.optString("ary");
                if (!TextUtils.isEmpty(tmpStr)) {
                    mAccuracy = Double.valueOf(tmpStr);
                }

            }
        } catch (Throwable e) {
        }
    }

}
