/*
 * Listener that receives AccessPoint2 lists by type and a boolean flag by type.
 */
package com.meizu.wifiadmin.callback;

import com.meizu.wifiadmin.model.AccessPoint2;

import java.util.List;

public interface ListCallback {

    void onList(int type, List<AccessPoint2> resultList);

    void onFlag(int type, boolean isUnused);
}
