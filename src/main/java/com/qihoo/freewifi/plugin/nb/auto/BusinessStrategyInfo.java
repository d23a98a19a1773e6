/*
 * Holds the SDK part of a business strategy, namely the MD5, version, class name and download URL
 * read from JSON on top of the inherited match fields. It also builds a local download path and a
 * full class name from them. getSDKDownloadFullPath joins the cached download directory with a
 * file name derived from sdkMD5. getSDKFullClassName puts a fixed package in front of
 * sdkClassName. Each derived value is computed on the first call and then cached, so later changes
 * to sdkMD5 or sdkClassName are not reflected.
 */
package com.qihoo.freewifi.plugin.nb.auto;

import android.text.TextUtils;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;
import com.qihoo.freewifi.plugin.utils.Util;

import org.json.JSONObject;

public class BusinessStrategyInfo extends BusinessMatchInfo {
    
    public String sdkMD5;
    
    public int sdkVersion;
    
    public String sdkDownloadUrl;
    
    public String sdkClassName;
    
    /**
     * Not read from JSON; it is set from outside this class, and only the value 2 counts as
     * downloaded.
     */
    public int sdkDownloadStatus;
    
    private String mSdkFullClassName;

    private String mSdkDownloadDir;

    private String mSdkDownloadLocalPath;

    public BusinessStrategyInfo() {
        super();
    }

    public BusinessStrategyInfo(JSONObject json) {
        super(json);
        if (json != null) {
            // optString turns a numeric sdk_version into text before Util.getInt converts it;
            // missing keys leave the three string fields as empty strings.
            sdkVersion = Util.getInt(json.optString("sdk_version"));
            sdkMD5 = json.optString("sdk_md5");
            sdkClassName = json.optString("sdk_class_name");
            sdkDownloadUrl = json.optString("sdk_download_url");
        }
    }

    public String getSDKDownloadFileName() {
        return stripParentSegments(sdkMD5);
    }

    public String getSDKDownloadDir() {
        if (mSdkDownloadDir == null) {
            // The directory ends with a slash so getSDKDownloadFullPath can append the file name
            // directly.
            mSdkDownloadDir = SDCardUtil.getFileDir(FreeHQWifiSDKBase.getContext()) + "/360freewifi/business/bcs/";
            Logger.e(BusinessStrategyInfo.class.getSimpleName(), "test mSdkDownloadDir = " + mSdkDownloadDir);
        }
        return mSdkDownloadDir;
    }

    public String getSDKDownloadFullPath() {
        // An empty MD5 yields null rather than a bare directory path, and nothing is cached in
        // that case.
        if (TextUtils.isEmpty(sdkMD5)) {
            return null;
        }
        if (mSdkDownloadLocalPath == null) {
            mSdkDownloadLocalPath = getSDKDownloadDir() + getSDKDownloadFileName();
        }
        return mSdkDownloadLocalPath;
    }

    public String getSDKFullClassName() {
        if (TextUtils.isEmpty(sdkClassName)) {
            return null;
        }
        // Example: sdkClassName "Foo" gives "com.qihoo.freewifi.plugin.nb.shanghu.Foo".
        if (mSdkFullClassName == null) {
            mSdkFullClassName = "com.qihoo.freewifi.plugin.nb.shanghu." + sdkClassName;
        }
        return mSdkFullClassName;
    }

    public boolean sdkIsDownloaded() {
        // status 2 means the SDK download has finished
        if (2 == sdkDownloadStatus) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("{sdkMD5:%s, sdkVersion:%d, sdkClassName:%s, sdkDownloadUrl:%s}", sdkMD5, sdkVersion,
                sdkClassName, sdkDownloadUrl);
    }

}
