/*
 * Hands back the same list it receives, so in a chain this step leaves the access points
 * unchanged.
 */
package com.qihoo.freewifi.plugin.pop;

import android.content.Context;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

import java.util.List;

class BlackListFilter extends WifiFilter {

    public BlackListFilter(WifiFilter filter) {
        super(filter);
    }

    public BlackListFilter() {
        super();
    }

    @Override
    protected List<AccessPoint> filterChain(Context context, List<AccessPoint> result) {
        // todo filter black list.
        return result;
    }
}
