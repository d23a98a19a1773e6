/*
 * Connects to or forgets a saved Wi-Fi network by its network id, calling WifiManager's
 * two-argument connect and forget methods through reflection. Both methods take an ActionListener,
 * whose class is also resolved by name, and null is passed for it. Failures are logged and
 * swallowed, so callers get no signal that the action did not happen.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Method;

import com.meizu.wifiadmin.util.Logger2;

public class WifiManagerReflect extends  ReflectBase{
    private  static  Method connectMethod;
    private  static Method forgetMethod;
    private static Method lookupConnect(){
        if (connectMethod==null){
            // Parameter types must match exactly, so the listener type is resolved by name as the
            // nested class WifiManager$ActionListener.
            connectMethod=WifiManagerReflect.findMethod("android.net.wifi.WifiManager","connect",int.class,WifiManagerReflect.findClass("android.net.wifi.WifiManager$ActionListener"));
        }
        return connectMethod;

    }

    public static void connect(Object wifiManager,int netId){
        try {
            // The boxed netId and a null listener fill the two parameters, so no result callback
            // is supplied.
            WifiManagerReflect.lookupConnect().invoke(wifiManager, netId,null);
        } catch (Exception e) {
            Logger2.error("LocalWifiManager","There is an exception when call connect : "+ e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Public and lazily cached, and a null return means the lookup failed.
     */
    public static Method lookupForget() {
        if (forgetMethod == null) {
            forgetMethod = WifiManagerReflect.findMethod("android.net.wifi.WifiManager", "forget", int.class,WifiManagerReflect.findClass("android.net.wifi.WifiManager$ActionListener"));
        }
        return forgetMethod;
    }

    public static void forget(Object wifiManager, int netId) {
        try {
            WifiManagerReflect.lookupForget().invoke(wifiManager, netId, null);
        } catch (Exception e) {
            Logger2.error("LocalWifiManager", "There is an exception when call connect : " + e.toString());
            e.printStackTrace();
        }
    }
}
