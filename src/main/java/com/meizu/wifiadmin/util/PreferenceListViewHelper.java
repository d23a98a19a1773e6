/*
 * Calls PreferenceFragment.getListView through reflection and caches the Method after the first
 * lookup. It returns null instead of throwing when the call fails.
 */
package com.meizu.wifiadmin.util;

import android.widget.ListView;

import com.alnovia.netadmin.common.reflect.ReflectBase;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceListViewHelper extends ReflectBase {
    private static Method listViewMethod = null;

    private static Method getListViewMethod() {
        if (listViewMethod == null) {
            listViewMethod = findMethod("android.preference.PreferenceFragment", "getListView");
        }

        return listViewMethod;
    }

    public static ListView fetchListView(Object mPreferenceFragment) {
        ListView listView = null;

        try {
            // A null Method, a null fragment or an exception thrown inside getListView each result
            // in a printed stack trace and a null return.
            listView = (ListView) getListViewMethod().invoke(mPreferenceFragment);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NullPointerException e) {
            e.printStackTrace();
        }

        return listView;
    }
}
