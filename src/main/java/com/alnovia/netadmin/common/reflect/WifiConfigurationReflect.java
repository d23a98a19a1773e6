/*
 * Returns, as a string, the IP assignment setting of a WifiConfiguration passed as Object. The
 * value comes from its getIpAssignment method, called through reflection with a lazily cached
 * Method.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.meizu.wifiadmin.util.Logger2;

public class WifiConfigurationReflect extends  ReflectBase{

    private static Method getIpAssignmentMethod;
    private static  Method lookupGetIpAssignment(){
        if (getIpAssignmentMethod==null){
            getIpAssignmentMethod=WifiConfigurationReflect.findMethod("android.net.wifi.WifiConfiguration","getIpAssignment");
        }
        return getIpAssignmentMethod;
    }

    public static String getIpAssignment(Object wifiConfiguration) {
        String ipAssignmentStr=null;
        try {
                // The method is invoked twice, once for the debug log and once for the value. A
                // failure in the first call skips the second and leaves the result null.
                Logger2.debug("LocalWifiConfiguration", ""+lookupGetIpAssignment().invoke(wifiConfiguration));
                Object obj = lookupGetIpAssignment().invoke(wifiConfiguration);
                // A null result throws here, and the general catch logs it, leaving the result
                // null.
                ipAssignmentStr = obj.toString();
        } catch (IllegalAccessException e) {
        e.printStackTrace();
        } catch (InvocationTargetException e) {
        e.printStackTrace();
        }catch (Exception e){
        Logger2.debug("LocalWifiConfiguration", "getIpAssignment e : "+ e.toString());
    }

    return ipAssignmentStr;
    }
}
