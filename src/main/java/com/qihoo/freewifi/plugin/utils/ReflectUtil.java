/*
 * Calls methods, reads fields and creates objects from class-name strings through
 * java.lang.reflect, so callers need no compile-time reference to the target classes. Each helper
 * catches Exception and returns null, or simply returns in the void invokeMethod overload. A null
 * result can therefore mean a missing class, a missing or inaccessible member, wrong arguments, an
 * exception thrown by the target, or a void target method. Errors are not caught. Member lookups
 * use getMethod and getField, which see only public members, including inherited ones; newInstance
 * instead uses getDeclaredConstructor.
 */
package com.qihoo.freewifi.plugin.utils;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    private static final String TAG = "ReflectUtil";
    /**
     * Class.forName also initialises the class, so its static initialiser runs on first use. The
     * receiver passed to invoke is null, so an instance method throws NullPointerException, which
     * is caught and returned as null.
     */
    public static Object invokeStaticMethod(String className,String MethodName,Class<?>[] paramTypes,Object... args){
        Object result = null;
        try{
            Class mClass = Class.forName(className);
            if(mClass != null){
                Method mMethod = mClass.getMethod(MethodName, paramTypes);
                if(mMethod != null){
                    mMethod.setAccessible(true);
                    result = mMethod.invoke(null, args);
                }
            }
        }catch(Exception e){
            Logger.e(TAG,"invokeStaticMethod got Exception:"+e);
        }
        return  result;
    }
    /**
     * The method is resolved on the named class, not on obj's runtime class, so a superclass or
     * interface name also works. obj must be an instance of that class, or invoke throws
     * IllegalArgumentException and null is returned. A null obj returns null without loading the
     * class.
     */
    public static Object invokeMethod(String className,String MethodName,Object obj,Class<?>[] paramTypes,Object... args){
        Object result = null;
        if(obj != null){
            try{
                Class mClass = Class.forName(className);
                if(mClass != null){
                    Method mMethod = mClass.getMethod(MethodName, paramTypes);
                    if(mMethod != null){
                        mMethod.setAccessible(true);
                        result = mMethod.invoke(obj, args);
                    }
                }
            }catch(Exception e){
                Logger.e(TAG,"invokeStaticMethod got Exception:"+e);
            }
        }
        return result;
    }
    public static final Object getStaticField(String className, String FieldName) {
        try {
            Class mClass = Class.forName(className);
            if(mClass != null){
                Field mField = mClass
                        .getField(FieldName);
                if(mField != null){
                    // For a static field Field.get ignores its argument, so the empty string only
                    // fills the parameter. For an instance field, get rejects the string with
                    // IllegalArgumentException, and null is returned.
                    return mField.get("");
                }
            }
        } catch (Exception e) {
            Logger.e(TAG,"getStaticField got Exception:"+e);
        }
        return null;
    }
    public static final Object getField(String className,Object obj, String FieldName) {
        Object result = null;
        // Reads the field from obj through the named class; a null obj returns null without
        // loading the class.
        if(obj != null){
            try {
                Class mClass = Class.forName(className);
                if(mClass != null){
                    Field mField = mClass.getField(FieldName);
                    if(mField != null){
                        result = mField.get(obj);
                    }
                }
            } catch (Exception e) {
            	 Log.e(TAG,"getStaticField got Exception:"+e);
            }
           
        }
        return result;
    }
    
    @SuppressWarnings("rawtypes")
    public static Class getClass(String className ){
		Class class1 = null;
		// A null or empty name returns null without calling Class.forName. Stack traces print only
		// when Constants.DBG_ENABLE is set.
		if(!TextUtils.isEmpty(className)){
			try {
				class1 = Class.forName(className);
			} catch (Exception e) {
				if (Constants.DBG_ENABLE) {
					e.printStackTrace();
				}
			}
		}
		return class1;
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Object newInstance(String className, Class[] parameterTypes, Object[] parameters){
		Object obj = null;
		if(!TextUtils.isEmpty(className)){
			try {
				Class class1 = Class.forName(className);
				// parameterTypes must match the declared types exactly, for example int.class
				// rather than Integer.class. getDeclaredConstructor also finds non-public
				// constructors, but with no setAccessible call, invoking one the caller cannot
				// access throws IllegalAccessException, and null is returned.
				obj = class1.getDeclaredConstructor(parameterTypes).newInstance(parameters);
			} catch (Exception e) {
				if (Constants.DBG_ENABLE) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}
	
	/**
	 * Invokes a public method looked up on the object's own class; the result is discarded.
	 */
	@SuppressWarnings({"rawtypes"})
	public static void invokeMethod( Object object, String methodName, Class[] parameterTypes, Object[] parameters){
		if(object != null && !TextUtils.isEmpty(methodName)){
			try {
				// Unlike the className overload, the lookup uses object's runtime class, so the
				// method must be public on that class or inherited by it.
				Class mclass = object.getClass();
				if(mclass != null){
					Method mMethod = mclass.getMethod(methodName, parameterTypes);
					if(mMethod != null){
						// Lets a public method declared in a non-public class be invoked, which
						// would otherwise throw IllegalAccessException.
						mMethod.setAccessible(true);
						mMethod.invoke(object, parameters);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG,"invokeStaticMethod got Exception:"+e);
			}
		}
	}
}
