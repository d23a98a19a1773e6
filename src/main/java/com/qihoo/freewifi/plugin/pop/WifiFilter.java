package com.qihoo.freewifi.plugin.pop;

import android.content.Context;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.util.List;

/**
 * Filter access points for plug-in behaviors
 */
public abstract class WifiFilter {

    private static String TAG = TagUtils.Core.getWifiFilter();

    WifiFilter filter;

    /**
     * Chains another filter whose filterChain runs before this one.
     * 
     * @param filter
     */
    public WifiFilter(WifiFilter filter) {
        this.filter = filter;
    }

    public WifiFilter() {
        super();
    }

    public void log(String msg) {
        Logger.d(TAG, msg);
    }

    /**
     * The wrapped filter's filterChain runs, not its filter, so only one level of chaining is
     * applied. An empty input skips the wrapped filter. If filterChain returns null, the log line
     * throws.
     */
    public List<AccessPoint> filter(Context context, List<AccessPoint> result) {
        if (this.filter != null && result.size() > 0) {
            result = this.filter.filterChain(context, result);
            result = filterChain(context, result);
        } else {
            result = filterChain(context, result);
        }
        log(this.getClass().getSimpleName() + " applied. There are still " + result.size()
                + " WiFi.");
        return result;
    }

    /**
     * Filter access points.
     * 
     * @param context An context to be passed into lower levels.
     * @param result A list of access points need filtering.
     * @return A list of filtered access points.
     */
    protected abstract List<AccessPoint> filterChain(Context context, List<AccessPoint> result);

}
