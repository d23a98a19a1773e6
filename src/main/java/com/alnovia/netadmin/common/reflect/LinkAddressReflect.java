/*
 * Reads the address and prefix length of an android.net.LinkAddress passed as Object, by calling
 * its getAddress and getNetworkPrefixLength methods through reflection. Each Method is found on
 * first use and cached in a static field. Both getters log failures and return a default instead
 * of throwing the reflective exceptions.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public class LinkAddressReflect extends  ReflectBase{

    private static Method getAddressMethod;
    private static Method getPrefixLengthMethod;
    private  static Method lookupGetAddress(){
        // Stays null when the lookup fails, so later calls retry it.
        if (getAddressMethod==null){
            getAddressMethod= LinkAddressReflect.findMethod("android.net.LinkAddress","getAddress");
        }
        return getAddressMethod;
    }

    private  static Method lookupGetPrefixLength(){
        if (getPrefixLengthMethod==null){
            getPrefixLengthMethod= LinkAddressReflect.findMethod("android.net.LinkAddress","getNetworkPrefixLength");
        }
        return getPrefixLengthMethod;
    }


    public static InetAddress getAddress(Object linkAddress){
        InetAddress inetAddress=null;
        try {
            // Returns null when the lookup failed, because invoke on a null Method throws the
            // caught NullPointerException, and also when the call itself fails.
            inetAddress= (InetAddress) lookupGetAddress().invoke(linkAddress);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return inetAddress;
    }

    public static int getPrefixLength(Object linkAddress){
        int length=0;
        try {
            // A null result fails on unboxing, and that NullPointerException is caught. The method
            // then returns 0, as it does for every caught failure.
            length=(Integer) lookupGetPrefixLength().invoke(linkAddress);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return length;
    }
}
