/*
 * Describes a downloadable strategy package, giving its file, URL, entry class, version and MD5,
 * and builds its file path under the business/bcs directory on the SD card.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;

import com.qihoo.freewifi.plugin.utils.SDCardUtil;

public class NBConnectStrategyInfo {
	public String fileName;
	public String downloadUrl;
	public String className;
	public int versionCode;
	public String md5;

	public String getFilePath(Context context) {
		// 本sdk的路径为<sd卡>/360freewifi/business/bcs
		return SDCardUtil.getSDCardPath(context) + "/360freewifi/business/bcs/" + fileName;
	}
}
