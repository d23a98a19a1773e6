/*
 * Pulls the link addresses and the routes out of an android.net.LinkProperties passed as Object,
 * by calling its getLinkAddresses and getRoutes methods reflectively. Lookups are lazy and cached
 * in static fields, and a lookup that finds nothing is retried on the next call. Both getters
 * return null on a caught failure, so callers must check for null before iterating.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkAddress;
import android.net.RouteInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

public class LinkPropertiesReflect extends  ReflectBase{

    private  static Method getLinkAddressesMethod;
    private static  Method getRoutesMethod;

    private static Method lookupGetLinkAddresses(){
        // Not synchronized, so concurrent first calls may each do the lookup and store the result.
        if (getLinkAddressesMethod==null){
            getLinkAddressesMethod= LinkPropertiesReflect.findMethod("android.net.LinkProperties","getLinkAddresses");
        }
        return getLinkAddressesMethod;
    }
    private static Method lookupGetRoutes(){
        if (getRoutesMethod==null){
            getRoutesMethod= LinkPropertiesReflect.findMethod("android.net.LinkProperties","getRoutes");
        }
        return getRoutesMethod;
    }

    public static Collection<LinkAddress> getLinkAddresses(Object linkProperties){
        Collection<LinkAddress> linkAddresses=null;
        try {
            // The cast is unchecked, so element types are not verified here. A wrong element type
            // would only fail where the collection is read.
            linkAddresses=(Collection<LinkAddress>) lookupGetLinkAddresses().invoke(linkProperties);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return linkAddresses;
    }

    public static Collection<RouteInfo> getRoutes(Object linkProperties){
        Collection<RouteInfo> routeInfoCollection=null;
        try {
            routeInfoCollection=(Collection<RouteInfo>) lookupGetRoutes().invoke(linkProperties);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return routeInfoCollection;
    }
}
