/*
 * Fetches the LinkProperties for a network type number by calling
 * ConnectivityManager.getLinkProperties(int) through reflection, on a manager passed as Object.
 * The Method is found on first use and cached in a static field.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectivityReflect extends  ReflectBase{
    private static Method getLinkPropertiesMethod;

    private  static Method lookupGetLinkProperties(){
        // A failed lookup leaves the field null, so the search runs again on each call. The check
        // is not synchronized, so concurrent first calls may each do the lookup.
        if (getLinkPropertiesMethod==null){
            getLinkPropertiesMethod= ConnectivityReflect.findMethod("android.net.ConnectivityManager","getLinkProperties",int.class);
        }
        return getLinkPropertiesMethod;
    }

    public static LinkProperties getLinkProperties(int netType,Object connectivityManager){
        LinkProperties mLinkProperties=null;

        try {
            // netType is boxed for invoke. Null is returned only after one of the caught failures,
            // including a method this platform lacks.
            return (LinkProperties)lookupGetLinkProperties().invoke(connectivityManager,netType);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return mLinkProperties;
    }
}
