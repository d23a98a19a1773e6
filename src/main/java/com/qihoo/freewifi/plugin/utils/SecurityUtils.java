/*
 * Wraps four native functions from the "security" library, which is loaded once in the static
 * initializer. Each wrapper checks its inputs, then calls native code only when sLoaded is true.
 * On a missing library or a native failure it returns fixed fallback strings instead of throwing.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;

import com.qihoo.freewifi.plugin.log.Logger;

public class SecurityUtils {
    private static final String JAVA_ERROR="none1";
    public static final String TAG = "SecurityUtils";

    /**
     * 表示是否已加载安全摸块,true为已加载，false为未加载
     */
    private static boolean sLoaded = false;

    static {
        // Throwable is caught so that a missing or incompatible native library leaves sLoaded
        // false instead of failing class initialization.
        try {
            System.loadLibrary("security");
            sLoaded = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns "" for a null context or empty input. Without the library it returns src unchanged,
     * and any native Throwable yields JAVA_ERROR.
     */
    public static String encryptStringByNDK_New(Context ctx, String src1) {
        String src = src1;
        if (ctx == null || src == null || src.equals("")) {
            Logger.d(TAG,"encryptStringByNDK_New initnew called 0");
            return "";
        } else {
            Logger.d(TAG,"encryptStringByNDK_New initnew called 1");
            if (sLoaded) {
                Logger.d(TAG,"encryptStringByNDK_New initnew called 2");
                String dstr="";
                // The native call's third argument is "dconf=true" when that text occurs anywhere
                // in src, otherwise "".
                if(src.contains("dconf=true")){
                    dstr="dconf=true";
                }
                Logger.d(TAG,"encryptStringByNDK_New initnew called 3");
                try{
                   return initnew(ctx.getApplicationContext(), src, dstr);
                }catch (Throwable e){
                    return JAVA_ERROR;
                }
            } else {
                return src;
            }
        }
    }
    /**
     * Follows the same fallbacks as encryptStringByNDK_New and passes path through to the native
     * sign call unchanged.
     */
    public static String encryptStringByNDK_Sign(Context ctx, String src, String path) {
        String src1 = src;
        if (ctx == null || src == null || src.equals("")) {
            Logger.d(TAG,"encryptStringByNDK_Sign called 0");
            return "";
        } else {
            Logger.d(TAG,"encryptStringByNDK_Sign called 1");
            if (sLoaded) {
                Logger.d(TAG,"encryptStringByNDK_Sign called 2");
                try {
                    String rt = sign(ctx.getApplicationContext(), src1, path);
                    return rt;
                } catch (Throwable e){
                    return JAVA_ERROR;
                }
            } else {
                return src1;
            }
        }
    }


    /**
     * Differs from the other wrappers: without the library it returns "" rather than the input.
     */
    public static String securityGetKey(String publicKey, String key1) {
        String key = key1;
        if (publicKey == null || publicKey.equals("") || key == null || "".equals(key)) {
            Logger.d(TAG,"securityGetKey called 1");
            return "";
        } else {
            Logger.d(TAG,"securityGetKey called 2");
            if (sLoaded) {
                Logger.d(TAG,"securityGetKey called method = " + publicKey);
                try{
                    return getKey(publicKey, key);
                }catch (Throwable e){
                    return "none1";
                }
            } else {
                return "";
            }
        }
    }


    /**
     * Bound through JNI to the loaded "security" library; calling these directly before a
     * successful load throws UnsatisfiedLinkError.
     */
    public static native String getKey(String str1, String str2);

    public static native String initnew(Context context, String str1, String str2);

    public static native String sign(Context context, String str1, String str2);
    public static native String getAuthName();


    /**
     * Returns "autherror" when the native library did not load.
     */
    public static String getAppAuthName(){
        if (sLoaded) {
            return getAuthName();
        } else {
            return "autherror";
        }
    }

}
