/*
 * Resolves device identifiers once per process and keeps them across runs. Each getter checks its
 * static field first, then the value saved in preferences, and only then queries the system,
 * writing the result back to preferences so later launches skip the query. The combined identifier
 * hashes the IMEI, Android ID and serial number together. The phone number is never detected here;
 * it is only stored through the setter and read back.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class DeviceIDUtils {
    
    /**
     * Placeholders stored when the telephony query returns empty or throws, so the query is not
     * retried on later launches.
     */
    private static final String DEFAULT_IMEI = "360_DEFAULT_IMEI";
    private static final String DEFAULT_IMSI = "360_DEFAULT_IMSI";
    private static final String DEFAULT_SERIAL_NO = "";

    /**
     * Process-wide caches, where null means the value has not been resolved yet in this process.
     */
    private static String sIMEI;
    private static String sIMSI;
    private static String sSerialNo;
    private static String sAndroidID;
    
    static {
        sIMEI = null;
        sIMSI = null;
        sSerialNo = null;
        sAndroidID = null;
    }
    
    /**
     * Any change in one of the three parts changes the hash; a null Android ID is concatenated as
     * the text "null", so a hash is still produced.
     */
    public static String getIMEI2(Context context) {
    	String encode = getIMEI(context) + getAndroidID(context) + getSerialNo(context);
    	return MD5Utils.getMD5(encode);
    }
    
    public static String getIMEI(Context context) {
        if (sIMEI != null) {
            return sIMEI;
        }
        // A saved value wins over a fresh query, including a placeholder saved by an earlier
        // failed lookup.
        String imeifromSp = PreferenceUtils.getString(context, "dev_imei");
        if (!TextUtils.isEmpty(imeifromSp)) {
            sIMEI = imeifromSp;
            return sIMEI;
        } else {
            // Set before the query so that an exception or an empty id leaves the placeholder in
            // place.
            sIMEI = DEFAULT_IMEI;
            try {
                // getDeviceId can throw a SecurityException when the app lacks phone-state
                // permission; the catch below swallows it and keeps the default.
                String mImeiStr = ((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE))).getDeviceId();
                if(!TextUtils.isEmpty(mImeiStr)){
                    sIMEI = mImeiStr;
                }
            } catch (Exception ex) {
            }
            PreferenceUtils.setString(context, "dev_imei", sIMEI);
            return sIMEI;
        }
    }

    /**
     * Same cache, preference and query order as the IMEI getter, using the SIM subscriber id and
     * its own preference key.
     */
    public static String getIMSI(Context context) {
        if (sIMSI != null) {
            return sIMSI;
        } else {
            String imsi = PreferenceUtils.getString(context, "dev_imsi");
            if (!TextUtils.isEmpty(imsi)) {
                sIMSI = imsi;
                return sIMSI;
            } else {
                sIMSI = DEFAULT_IMSI;
                try {
                    String mImsiStr = ((TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE))).getSubscriberId();
                    if(!TextUtils.isEmpty(mImsiStr)){
                        sIMSI = mImsiStr;
                    }
                } catch (Exception ex) {
                }
                PreferenceUtils.setString(context, "dev_imsi", sIMSI);
                return sIMSI;
            }
        }
    }

    public static String getAndroidID(Context context) {
        if (sAndroidID != null) {
            return sAndroidID;
        } else {
        	// The preference value goes straight into the cache, and the system setting is read
        	// only when it is empty.
        	sAndroidID = PreferenceUtils.getString(context, "dev_android_id");
        	if (!TextUtils.isEmpty(sAndroidID)) {
        		return sAndroidID;
        	} else {
        		try {
        			sAndroidID = Settings.System.getString(context.getContentResolver(),
        					Settings.System.ANDROID_ID);
        		} catch (Exception e) {
        		}
        		PreferenceUtils.setString(context, "dev_android_id", sAndroidID);
        		return sAndroidID;
        	}
            
        }
    }
    
    public static String getSerialNo(Context context) {
        if (sSerialNo != null) {
            return sSerialNo;
        } else {
        	sSerialNo = PreferenceUtils.getString(context, "dev_serial_no");
        	if (!TextUtils.isEmpty(sSerialNo)) {
        		return sSerialNo;
        	} else {
        		sSerialNo = DEFAULT_SERIAL_NO;
        		
        		try {  
        			// android.os.SystemProperties is not public API, so its static get(String) is
        			// reached by reflection; any failure keeps the empty default.
        			Class<?> c = Class.forName("android.os.SystemProperties");  
        			Method get = c.getMethod("get", String.class);  
        			sSerialNo = (String) (get.invoke(c, "ro.serialno"));  
        		} catch (Exception ignored) {
        		}  
        		
        		PreferenceUtils.setString(context, "dev_serial_no", sSerialNo);
        		return sSerialNo;
        	}
        }
    }
    
    
    /**
     * Returns only what setPhoneNumber saved earlier.
     */
    public static String getPhoneNumber(Context context) {
        return PreferenceUtils.getString(context, "dev_phone");
    }

    public static void setPhoneNumber(Context context, String phone) {
        // A null context or an empty number is ignored, so this method cannot clear a stored
        // number.
        if (context != null && !TextUtils.isEmpty(phone)) {
            PreferenceUtils.setString(context, "dev_phone", phone);
        }
    }
}
