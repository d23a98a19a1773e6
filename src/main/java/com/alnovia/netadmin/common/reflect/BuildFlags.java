/*
 * Reads device build flags once, when the class is initialized, by reflecting on
 * android.os.BuildExt, and serves them through static getters. Each flag starts false and keeps
 * that value when its own lookup fails.
 */
package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.meizu.wifiadmin.util.Logger2;

public class BuildFlags {
    private static Class<?> buildExtClass;
    private static boolean mzProduct;
    private static boolean productInternational;
    private static boolean customizeChinaMobile;

    static {
        try {
            // If this class is absent, the outer catch logs the error and all three flags stay
            // false.
            buildExtClass = Class.forName("android.os.BuildExt");
            Method invokeMethod;
            try {
                invokeMethod = buildExtClass.getMethod("isProductInternational");
                productInternational = (Boolean) invokeMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Field field = buildExtClass.getDeclaredField("CUSTOMIZE_CHINAMOBILE");
                field.setAccessible(true);
                // For a static field the target argument is ignored; setAccessible lets a
                // non-public field be read.
                customizeChinaMobile = (Boolean) field.get(buildExtClass);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Unlike the two reads above, a failure here falls to the outer catch, and the flags
            // already set keep their values.
            invokeMethod = buildExtClass.getMethod("isMzProduct");
            mzProduct = (Boolean) invokeMethod.invoke(null);
        } catch (Exception e) {
            Logger2.debug("LocalBuildExt", e.toString());
        }
    }

    /**
     * 是否支持运营商定制标准
     */
    public static boolean isCustomizeChinaMobile() {
        return customizeChinaMobile;
    }

    /**
     * 是否是自家产品 true为自家产品
     */
    public static boolean isMzProduct(){
        return mzProduct;
    }
}
