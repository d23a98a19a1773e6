/*
 * Listener with a generic hook for typed data and a hook for AccessPoint2 lists keyed in a
 * SparseArray.
 */
package com.meizu.wifiadmin.callback;

import android.util.SparseArray;

import com.meizu.wifiadmin.model.AccessPoint2;

import java.util.List;

public interface DataCallback {

    <T> void onData(int type, T data);

    void onDataList(SparseArray<List<AccessPoint2>> resultLists);
}
