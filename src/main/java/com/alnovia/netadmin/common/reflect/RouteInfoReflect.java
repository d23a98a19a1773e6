/*
 * Reads whether an android.net.RouteInfo is a default route, and also its gateway and destination.
 * It calls isDefaultRoute, getGateway and getDestination through reflection on a route passed as
 * Object. Each Method is found once through ReflectBase.findMethod and cached in its own static
 * field. The three getters fall back to false or null when the lookup or the call fails.
 */
package com.alnovia.netadmin.common.reflect;

import android.net.LinkAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public class RouteInfoReflect extends  ReflectBase{
    private static Method isDefaultRouteMethod;
    private static Method getGatewayMethod;
    private static Method getDestinationMethod;
    private  static Method lookupIsDefaultRoute(){
        // No lock guards this check. A null lookup result leaves the field empty, so the next call
        // looks again.
        if (isDefaultRouteMethod==null){
            isDefaultRouteMethod= RouteInfoReflect.findMethod("android.net.RouteInfo","isDefaultRoute");
        }
        return isDefaultRouteMethod;
    }

    private  static Method lookupGetGateway(){
        if (getGatewayMethod==null){
            getGatewayMethod= RouteInfoReflect.findMethod("android.net.RouteInfo","getGateway");
        }
        return getGatewayMethod;
    }
    private static Method lookupGetDestination(){
        if (getDestinationMethod==null){
            getDestinationMethod= RouteInfoReflect.findMethod("android.net.RouteInfo","getDestination");
        }
        return getDestinationMethod;
    }

    public static boolean isDefaultRoute(Object routeInfoObject){
        boolean isDefaultRoute=false;
        // The two reflective exceptions and a method this platform lacks (a null lookup) are
        // caught; any other exception reaches the caller.
        try {
            // The Boolean result is unboxed into the primitive. A null result would raise a
            // NullPointerException, which the catch below turns into false.
            isDefaultRoute= (Boolean) lookupIsDefaultRoute().invoke(routeInfoObject);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return isDefaultRoute;
    }

    public static InetAddress getGateway(Object routeInfo){
        InetAddress gateway=null;
        try {
            // Whatever invoke returns, including null, is passed through, and null also signals a
            // caught failure, so callers cannot tell the two apart.
            gateway=(InetAddress)lookupGetGateway().invoke(routeInfo);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return gateway;
    }

    public static LinkAddress getDestination(Object routeInfo){
        LinkAddress destination=null;
        try {
            // A ClassCastException from this cast is not among the caught types, so it would reach
            // the caller.
            destination=(LinkAddress)lookupGetDestination().invoke(routeInfo);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }
        return destination;
    }

}
