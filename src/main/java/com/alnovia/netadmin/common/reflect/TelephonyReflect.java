/*
 * Reads telephony details from a TelephonyManager passed as Object: the default SIM slot, that
 * slot's IMEI, and whether mobile data is enabled. Each value comes from a method found by
 * reflection and cached in a static field. getDefaultImei chains the first two, looking up the
 * slot first and then asking for that slot's IMEI. Every getter catches Exception and returns a
 * fallback: "unKnown", slot 0 or false.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Method;

import com.meizu.wifiadmin.util.Logger2;

public class TelephonyReflect extends  ReflectBase{
    private static  Method getImeiMethod;
    private  static Method getDefaultSimMethod;
    private  static Method getDataEnabledMethod;

    private  static Method lookupGetImei(){
        if (getImeiMethod==null){
            getImeiMethod= TelephonyReflect.findMethod("android.telephony.TelephonyManager","getImei",int.class);
        }
        return getImeiMethod;
    }

    public static String getImei(int slotId,Object telephonyManager){
        String imei="unKnown";

        // A negative slot skips the call and returns "unKnown" unchanged.
        if (slotId >=0){
            try {
                // A null from getImei is returned as it is, so callers may see null as well as
                // "unKnown".
                imei=(String) lookupGetImei().invoke(telephonyManager,slotId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return imei;
    }
    private static Method lookupGetDefaultSim(){
        if (getDefaultSimMethod==null){
            getDefaultSimMethod= TelephonyReflect.findMethod("android.telephony.TelephonyManager","getDefaultSim");
        }
        return getDefaultSimMethod;
    }


    public static  int getSlotId(Object telephonyManager){
        int slotId=0;

        try {
            // If the lookup or the call fails, slot 0 is used. getDefaultImei then asks for slot
            // 0's IMEI, and returns "unKnown" only if that call fails too.
            slotId=(Integer) lookupGetDefaultSim().invoke(telephonyManager);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger2.debug("LocalTelephonyManager","slotId = "+slotId);
        return slotId;
    }

    public static String getDefaultImei(Object telephonyManager){
        return TelephonyReflect.getImei(TelephonyReflect.getSlotId(telephonyManager),telephonyManager);
    }

    private  static Method lookupGetDataEnabled(){
        if (getDataEnabledMethod==null){
            getDataEnabledMethod= TelephonyReflect.findMethod("android.telephony.TelephonyManager","getDataEnabled");
        }
        return getDataEnabledMethod;

    }
    public static  boolean isDataEnabled(Object telephonyManager) {
        boolean mIsDataEnabled = false;
        try {
            // A null result or a missing method ends in the catch, which logs the error and
            // returns false.
            mIsDataEnabled = (Boolean) lookupGetDataEnabled().invoke(telephonyManager);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.debug("LocalTelephonyManager", "There is an Exception when call getDataEnabled : " + e.toString());
            mIsDataEnabled = false;
        }
        return mIsDataEnabled;
    }
}
