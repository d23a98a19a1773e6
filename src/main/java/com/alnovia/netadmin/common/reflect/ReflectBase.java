package com.alnovia.netadmin.common.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectBase {
    /**
     * 获取 Class
     */
    public static Class<?> findClass(String className) {
        Class<?> clazz = null;
        try {
            // A missing class is printed and yields null.
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * 通过指定类名以及方法名和参数列表获取方法, 找不到方法时返回 null
     */
    public  static  Method findMethod(String clazzName,String methodName, Class<?>... parameterTypes){
        Method findMethod = null;
        try {
            // Only a missing method becomes null. getDeclaredMethod skips inherited methods, so
            // the name must be declared on that exact class.
            findMethod=ReflectBase.findClass(clazzName).getDeclaredMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
        }
        return findMethod;
    }

    /**
     * 设置嵌套 Field 的值
     *
     * @param clazz field 所在的类
     * @param obj Class 对应的对象
     * @param fieldName field 字段名称
     * @param subFieldName1 嵌套对象的子 Field 字段1
     * @param subFieldName2 嵌套对象的子 Field 字段2
     * @param subFieldName1Value 字段1 的值
     * @param subFieldName2Value 字段2 的值
     */
    public static void setNestedFields(Class<?> clazz, Object obj, String fieldName, String subFieldName1, String subFieldName2, int subFieldName1Value, int subFieldName2Value) {
        Field field;
        try {
            // The outer field is read without setAccessible, so it must already be accessible from
            // this class.
            final Object subClassContent = clazz.getDeclaredField(fieldName).get(obj);
            field = subClassContent.getClass().getDeclaredField(subFieldName1);
            field.setAccessible(true);
            // If the second field then fails, the first keeps its new value; nothing is rolled
            // back.
            field.set(subClassContent, subFieldName1Value);
            field = subClassContent.getClass().getDeclaredField(subFieldName2);
            field.setAccessible(true);
            field.set(subClassContent, subFieldName2Value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
