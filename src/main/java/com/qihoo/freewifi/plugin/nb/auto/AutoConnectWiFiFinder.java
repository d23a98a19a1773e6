/*
 * Decides whether a scanned Wi-Fi network is a partner network or an HQ network, and builds an
 * AccessPoint for it. The constructor starts a background thread that builds one HQ bloom filter
 * from the SDK config and partner filter lists from downloaded business records. Until each load
 * sets its init flag, lookups of that kind report no match. find tries partner matching first, by
 * SSID regex and then by BSSID prefix plus bloom check, and falls back to HQ matching on BSSID
 * plus SSID. Hits are memoized per BSSID in two bounded maps that are cleared on reload, and
 * read-write locks guard the filter lists.
 */
package com.qihoo.freewifi.plugin.nb.auto;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.APInfo;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.Bloomfilter;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class AutoConnectWiFiFinder {

    /**
     * Built by genHQFilter and null when the config lacks a path, URL or MD5; it is read without a
     * lock, so readers check mHQInited first.
     */
    private AutoConnectMacFilter mHQFilter;
    /**
     * Holds records of match type 1 and mMacFilterList holds those of type 0; both are created on
     * the first reload and cleared in place afterwards.
     */
    private List<AutoConnectBaseFilter> mSSIDFilterList;
    private List<AutoConnectBaseFilter> mMacFilterList;
    private Context mContext;

    private final String TAG = TagUtils.Core.getAutoConnectWiFiFinder();

    /**
     * False while a reload runs, and readers treat that kind of filter as unavailable while it is
     * false.
     */
    private AtomicBoolean mHQInited;
    private AtomicBoolean mParnterInited;

    /**
     * Maps BSSID to the matched AccessPoint; a stored null means a miss, but it reads the same as
     * an absent key.
     */
    private HashMap<String, AccessPoint> mFoundParnterCache;
    private HashMap<String, AccessPoint> mFoundHQCache;
    /**
     * The size check runs before put, so a map can reach 101 entries; the put after that clears it
     * and leaves 1.
     */
    private final int CACHE_MAX_SIZE = 100;

    /**
     * Reloads take the write lock and lookups take the read lock, so a lookup never iterates a
     * list that is being refilled.
     */
    private ReentrantReadWriteLock mSSIDRWLock;
    private ReentrantReadWriteLock mMacRWLock;

    public AutoConnectWiFiFinder(Context context) {
        mContext = context;
        mHQInited = new AtomicBoolean(false);
        mParnterInited = new AtomicBoolean(false);
        mFoundHQCache = new HashMap<>();
        mFoundParnterCache = new HashMap<>();
        mSSIDRWLock = new ReentrantReadWriteLock();
        mMacRWLock = new ReentrantReadWriteLock();
        // Loading is asynchronous, so lookups made right after construction return null or false
        // until the thread finishes.
        load();
    }

    private void load() {
        // HQ is loaded before partners; both reloads are synchronized on this instance, so a
        // reload started from another thread waits for this one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // init hq ssid & mac list
                reloadHQFilters();

                // init partner filter lists
                reloadPartnerFilters();
            }
        }).start();
    }

    /**
     * Rebuilds only after a finished load that produced no filter; before the first load
     * completes, or when a filter exists, it does nothing.
     */
    public synchronized void retryInitHQFilter() {
        if (mHQInited.get() && null == mHQFilter) {
            reloadHQFilters();
        }
    }

    public synchronized void reloadHQFilters() {
        // The flag is cleared first so readers skip HQ matching while the filter is replaced and
        // the cache emptied.
        mHQInited.set(false);

        mHQFilter = genHQFilter();

        // Cached results came from the old filter, so they are dropped.
        synchronized (mFoundHQCache) {
            mFoundHQCache.clear();
        }

        mHQInited.set(true);
    }

    public synchronized void reloadPartnerFilters() {
        mParnterInited.set(false);
        // Both lists are built from the same records, split by match type.
        List<BusinessStrategyInfo> infoList = BusinessInfoDBHelper.getInstance(mContext).getDownloadedList();
        reloadSSIDFilterList(infoList);
        reloadMacFilterList(infoList);
        synchronized (mFoundParnterCache) {
            mFoundParnterCache.clear();
        }
        mParnterInited.set(true);
    }

    /**
     * A null list or a constructor failure is swallowed, leaving the list empty or partly filled.
     */
    private void reloadMacFilterList(List<BusinessStrategyInfo> infoList) {
        try {
            mMacRWLock.writeLock().lock();
            if (null == mMacFilterList) {
                mMacFilterList = new ArrayList<>();
            } else {
                mMacFilterList.clear();
            }

            // Each filter constructor checks for its bloom file on disk while the write lock is
            // held, so lookups wait until the whole list is rebuilt.
            for (BusinessStrategyInfo info : infoList) {
                // match type 0: mac bloom filter
                if (0 == Util.getInt(info.matchType)) {
                    mMacFilterList.add(new AutoConnectMacFilter(info));
                }
            }
        } catch (Throwable t) {
        } finally {
            mMacRWLock.writeLock().unlock();
        }
    }

    /**
     * Keeps only match type 1 records, which match the SSID against regex patterns; failures are
     * swallowed like the MAC list's.
     */
    private void reloadSSIDFilterList(List<BusinessStrategyInfo> infoList) {
        try {
            mSSIDRWLock.writeLock().lock();
            if (null == mSSIDFilterList) {
                mSSIDFilterList = new ArrayList<>();
            } else {
                mSSIDFilterList.clear();
            }
            for (BusinessStrategyInfo info : infoList) {
                // match type 1: ssid regex
                if (1 == Util.getInt(info.matchType)) {
                    mSSIDFilterList.add(new AutoConnectSSIDFilter(info));
                }
            }
        } catch (Throwable t) {
        } finally {
            mSSIDRWLock.writeLock().unlock();
        }
    }

    /**
     * Returns false until the partner lists are loaded; a match by either SSID or MAC is enough.
     */
    public boolean checkIsPartnerWiFi(AccessPoint ap) {
        if (null != ap && mParnterInited.get()) {
            return isPartnerBySSID(ap.ssid(), ap.bssid()) || isPartnerByMac(ap.ssid(), ap.bssid());
        }
        return false;
    }

    /**
     * A cached hit returns true at once; otherwise the first matching filter wins, and any
     * exception counts as no match. Nothing is written to the cache here.
     */
    private boolean isPartnerBySSID(String ssid, String bssid) {
        if (null != getPartnerCache(bssid)) {
            return true;
        }
        try {
            mSSIDRWLock.readLock().lock();
            for (AutoConnectBaseFilter filter : mSSIDFilterList) {
                if (filter.checkIsPartner(ssid, bssid)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
        } finally {
            mSSIDRWLock.readLock().unlock();
        }
        return false;
    }

    private boolean isPartnerByMac(String ssid, String bssid) {
        if (null != getPartnerCache(bssid)) {
            return true;
        }
        try {
            mMacRWLock.readLock().lock();
            for (AutoConnectBaseFilter filter : mMacFilterList) {
                if (filter.checkIsPartner(ssid, bssid)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
        } finally {
            mMacRWLock.readLock().unlock();
        }
        return false;
    }

    /**
     * Returns null both for an unknown BSSID and for a cached miss.
     */
    private AccessPoint getPartnerCache(String bssid) {
        synchronized (mFoundParnterCache) {
            if (mFoundParnterCache.containsKey(bssid)) {
                return mFoundParnterCache.get(bssid);
            }
        }
        return null;
    }

    /**
     * The whole map is dropped instead of evicting single entries.
     */
    private void setPartnerCache(String bssid, AccessPoint ap) {
        synchronized (mFoundParnterCache) {
            if (mFoundParnterCache.size() > CACHE_MAX_SIZE) {
                mFoundParnterCache.clear();
            }

            mFoundParnterCache.put(bssid, ap);
        }
    }

    private AccessPoint getHQCache(String bssid) {
        synchronized (mFoundHQCache) {
            if (mFoundHQCache.containsKey(bssid)) {
                return mFoundHQCache.get(bssid);
            }
        }
        return null;
    }

    private void setHQCache(String bssid, AccessPoint ap) {
        synchronized (mFoundHQCache) {
            if (mFoundHQCache.size() > CACHE_MAX_SIZE) {
                mFoundHQCache.clear();
            }
            mFoundHQCache.put(bssid, ap);
        }
    }

    /**
     * A partner match takes precedence, so an HQ match is only looked for when no partner filter
     * matched.
     */
    public AccessPoint find(ScanResult wifi) {
        AccessPoint foundAP = findPartnerWiFi(wifi);
        if (null == foundAP) {
            foundAP = findHQWiFi(wifi);
            if (null != foundAP) {
                Logger.d(TAG, "hq wifi ssid : " + foundAP.ssid());
            }
        } else {
            Logger.d(TAG, "partner wifi ssid : " + foundAP.ssid());
        }
        return foundAP;
    }

    public boolean isFound(AccessPoint ap) {
        // Security value 3 is never found; 0 goes to the partner check and any other value to the
        // HQ check.
        if (null != ap && 3 != ap.security()) {
            if (0 == ap.security()) {
                return checkIsPartnerWiFi(ap);
            } else {
                return checkIsHQWiFi(ap);
            }
        }
        return false;
    }

    public AccessPoint findPartnerWiFi(ScanResult wifi) {
        AccessPoint ap = null;
        // Partner matching applies only when getSecurity returns 0; find still tries HQ matching
        // for other values.
        if (AccessPoint.getSecurity(wifi) == 0 && mParnterInited.get()) {
            ap = findPartnerBySSID(wifi);
            if (null == ap) {
                ap = findPartnerByMac(wifi);
            }
            // The result is stored even when null, but a stored null reads as absent, so only hits
            // skip the filters next time.
            setPartnerCache(wifi.BSSID, ap);
        }
        return ap;
    }

    /**
     * Uses an indexed loop and skips null entries; the first non-null AccessPoint wins and is
     * built with business priority.
     */
    private AccessPoint findPartnerBySSID(ScanResult wifi) {
        AccessPoint ap = getPartnerCache(wifi.BSSID);
        if (null == ap) {
            try {
                mSSIDRWLock.readLock().lock();
                for (int i = 0; i < mSSIDFilterList.size(); i++) {
                    AutoConnectBaseFilter filter = mSSIDFilterList.get(i);
                    if (null != filter) {
                        ap = filter.check(wifi);
                        if (null != ap) {
                            break;
                        }
                    }
                }
            } catch (Throwable t) {
            } finally {
                mSSIDRWLock.readLock().unlock();
            }
        }
        return ap;
    }

    /**
     * A MAC filter matches only when the BSSID has a listed prefix and also passes the bloom
     * check.
     */
    private AccessPoint findPartnerByMac(ScanResult wifi) {
        AccessPoint ap = getPartnerCache(wifi.BSSID);
        if (null == ap) {
            try {
                mMacRWLock.readLock().lock();
                for (AutoConnectBaseFilter filter : mMacFilterList) {
                    ap = filter.check(wifi);
                    if (null != ap) {
                        break;
                    }
                }
            } catch (Throwable t) {
            } finally {
                mMacRWLock.readLock().unlock();
            }
        }
        return ap;
    }

    /**
     * The flag is read before the filter so a reload in progress counts as no HQ filter.
     */
    private boolean checkIsHQWiFi(AccessPoint ap) {
        AutoConnectMacFilter hqFilter = mHQInited.get() ? mHQFilter : null;
        if (null == hqFilter) {
            return false;
        }

        if (null != getHQCache(ap.bssid())) {
            return true;
        }

        boolean result = hqFilter.checkIsHQWiFi(ap.ssid(), ap.bssid());
        if (result) {
            // Hits store the result of ap.copy() under the BSSID; misses store null, which is
            // checked again on the next call.
            setHQCache(ap.bssid(), ap.copy());
        } else {
            setHQCache(ap.bssid(), null);
        }

        return result;
    }

    public AccessPoint findHQWiFi(ScanResult wifi) {
        AccessPoint ap = null;
        AutoConnectMacFilter hqFilter = mHQInited.get() ? mHQFilter : null;

        if (null == hqFilter) {
            return ap;
        }

        // A BSSID already cached as HQ returns its cached AccessPoint, so only an uncached match
        // builds a new one. Misses are cached as null, which reads the same as absent, so they are
        // checked again each time.
        ap = getHQCache(wifi.BSSID);
        if (null != ap) {
            return ap;
        }

        if (hqFilter.checkIsHQWiFi(wifi.SSID, wifi.BSSID)) {
            ap = AccessPoint.getAccessPoint(wifi);
            // Priority 0 equals PRIORITY_HQ; it is set directly, so no partner fields are applied
            // as genAP would do.
            ap.priority = 0;
            setHQCache(wifi.BSSID, ap);
        } else {
            setHQCache(wifi.BSSID, null);
        }
        return ap;
    }

    public boolean isHQLoaded() {
        // Requires a finished load and a filter object; a filter whose bloom file was missing
        // still counts as loaded but never matches.
        return mHQInited.get() && null != mHQFilter;
    }

    /**
     * Needs all three config values, otherwise returns null; match type 2 makes the filter key the
     * bloom check on BSSID plus SSID. The bloom file must already be on disk when the filter is
     * built.
     */
    private AutoConnectMacFilter genHQFilter() {
        String downloadPath = FreeHQWifiSDKBase.getInstance().getConfig().d_download_path;
        String downloadUrl = FreeHQWifiSDKBase.getInstance().getConfig().d_download_url;
        String md5 = FreeHQWifiSDKBase.getInstance().getConfig().d_md5;
        AutoConnectMacFilter filter = null;
        if (!TextUtils.isEmpty(downloadPath) && !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(md5)) {
            // match type 2: ssid + mac bloom filter
            BusinessMatchInfo info = new BusinessMatchInfo(downloadUrl, downloadPath, md5, 2);
            info.fileName = FreeHQWifiSDKBase.getInstance().getConfig().d_file_name;

            filter = new AutoConnectMacFilter(info);
        }

        return filter;
    }

    /**
     * Builds a fresh filter on each call, apart from the loaded filter and its cache, and checks
     * the raw string against its bloom data.
     */
    public boolean testHQ(String data) {
        AutoConnectMacFilter filter = genHQFilter();
        return null != filter && filter.bloomCheck(data);
    }

    private interface AutoConnectFilterInterface {
        AccessPoint check(ScanResult wifi);

        boolean checkIsPartner(String ssid, String bssid);
    }

    /**
     * Holds one record's match info and bloom data; PRIORITY_HQ and PRIORITY_BUSINESS are passed
     * to genAP to rank HQ and partner hits.
     */
    private abstract class AutoConnectBaseFilter implements AutoConnectFilterInterface {

        protected BusinessMatchInfo mInfo;
        protected Bloomfilter mBloomFilter;
        /**
         * Stays null when the file does not exist; bloomCheck needs both this path and
         * mBloomFilter.
         */
        private String mBloomFilePath;
        protected final int PRIORITY_HQ = 0;
        protected final int PRIORITY_BUSINESS = 10000;

        protected AutoConnectBaseFilter(BusinessMatchInfo info) {
            mInfo = info;
            mBloomFilter = genBloomfilter(mInfo);
        }

        /**
         * Returns null when the path or URL is empty, when the file is missing, or when
         * parseFileName rejects the file name; it also sets mBloomFilePath on the way.
         */
        protected Bloomfilter genBloomfilter(BusinessMatchInfo info) {
            Bloomfilter bloomFilter = null;
            if (TextUtils.isEmpty(info.downloadPath) || TextUtils.isEmpty(info.downloadUrl)) {
                return bloomFilter;
            }

            mBloomFilePath = info.getDownloadFullPath();
            File f = new File(mBloomFilePath);
            if (!f.exists()) {
                mBloomFilePath = null;
                return bloomFilter;
            }

            bloomFilter = new Bloomfilter();
            if (!bloomFilter.parseFileName(f.getName())) {
                return null;
            }

            return bloomFilter;
        }

        /**
         * A missing filter or path, or any exception from checkBit, gives false.
         */
        protected boolean bloomCheck(String data) {
            if (null == mBloomFilter || TextUtils.isEmpty(mBloomFilePath)) {
                return false;
            }
            try {
                return mBloomFilter.checkBit(data, mBloomFilePath);
            } catch (Exception e) {
            }

            return false;
        }

        protected abstract boolean checkMatchList(String data);

        protected abstract boolean checkMatch(String pattern, String data);

        /**
         * Priority and partner identity reach the AccessPoint through an APInfo passed to update.
         */
        protected AccessPoint genAP(ScanResult wifi, int priority) {
            AccessPoint ap = AccessPoint.getAccessPoint(wifi);
            ap.update(mContext, getAPInfo(wifi, priority));
            return ap;
        }

        private APInfo getAPInfo(ScanResult wifi, int priority) {
            APInfo info = new APInfo();
            info.priority = priority;
            info.shopPartnerID = mInfo.partnerType;
            info.shopBrandName = mInfo.partnerBrandName;
            return info;
        }
    }

    /**
     * Serves both partner MAC records (type 0) and the HQ filter (type 2); check returns null for
     * any other type.
     */
    private class AutoConnectMacFilter extends AutoConnectBaseFilter {

        public AutoConnectMacFilter(BusinessMatchInfo info) {
            super(info);
        }

        @Override
        public AccessPoint check(ScanResult wifi) {
            if (null == wifi) {
                return null;
            }

            int matchType = Util.getInt(mInfo.matchType);
            if (0 == matchType) {
                // The SSID is passed as null because the MAC partner check uses only the BSSID.
                if (checkIsPartner(null, wifi.BSSID)) {
                    return genAP(wifi, PRIORITY_BUSINESS);
                }
            } else if (2 == matchType) {
                if (checkIsHQWiFi(wifi.SSID, wifi.BSSID)) {
                    return genAP(wifi, PRIORITY_HQ);
                }
            }

            return null;
        }

        @Override
        public boolean checkIsPartner(String ssid, String bssid) {
            if (!TextUtils.isEmpty(bssid)) {
                return checkMatchList(bssid) && bloomCheck(bssid);
            }

            return false;
        }

        /**
         * The bloom key is the BSSID joined directly to the SSID, so "aa:bb:cc:dd:ee:ff" and
         * "Shop" give "aa:bb:cc:dd:ee:ffShop"; the match list is not consulted.
         */
        public boolean checkIsHQWiFi(String ssid, String bssid) {
            if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(bssid)) {
                return false;
            }

            return bloomCheck(bssid + ssid);
        }

        @Override
        protected boolean checkMatchList(String data) {
            // A null match list or empty data gives false; the first matching entry wins.
            if (TextUtils.isEmpty(data) || null == mInfo.matchList) {
                return false;
            }

            for (String str : mInfo.matchList) {
                if (checkMatch(str, data)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean checkMatch(String pattern, String data) {
            if (TextUtils.isEmpty(pattern)) {
                return false;
            }

            // startsWith is case-sensitive, so a prefix "AA:BB" does not match a BSSID starting
            // "aa:bb".
            return data.startsWith(pattern);
        }
    }

    /**
     * Matches partners by SSID regex against the match list only; no bloom check is made.
     */
    private class AutoConnectSSIDFilter extends AutoConnectBaseFilter {

        public AutoConnectSSIDFilter(BusinessMatchInfo info) {
            super(info);
        }

        @Override
        public AccessPoint check(ScanResult wifi) {
            if (null == wifi) {
                return null;
            }

            // The BSSID is passed as null because the SSID check does not use it.
            if (checkIsPartner(wifi.SSID, null)) {
                return genAP(wifi, PRIORITY_BUSINESS);
            }

            return null;
        }

        @Override
        public boolean checkIsPartner(String ssid, String bssid) {
            if (TextUtils.isEmpty(ssid)) {
                return false;
            }

            return checkMatchList(ssid);
        }

        @Override
        protected boolean checkMatchList(String data) {
            // Patterns are tried in list order and the first match wins; a null list or empty SSID
            // gives false.
            if (TextUtils.isEmpty(data) || null == mInfo.matchList) {
                return false;
            }

            for (String str : mInfo.matchList) {
                if (checkMatch(str, data)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean checkMatch(String pattern, String data) {
            if (TextUtils.isEmpty(pattern)) {
                return false;
            }

            // find() matches anywhere in the SSID unless the pattern is anchored, so "Cafe"
            // matches "MyCafe_5G". The pattern is compiled on every call. A malformed pattern
            // counts as no match, so later patterns and filters are still tried.
            try {
                return Pattern.compile(pattern).matcher(data).find();
            } catch (PatternSyntaxException e) {
                return false;
            }
        }
    }
}
