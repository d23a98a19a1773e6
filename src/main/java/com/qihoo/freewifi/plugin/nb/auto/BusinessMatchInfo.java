/*
 * Describes one partner's match data: what to match, where to download it from and where it is
 * stored on external storage. It is built either from a JSON object or from explicit URL, path and
 * md5 values. The match list round-trips through a JSON-array string via getMatchListStr and
 * setMatchList. The local path joins the external storage root, downloadPath and fileName (or md5
 * when fileName is empty), after stripParentSegments removes ".." segments.
 */
package com.qihoo.freewifi.plugin.nb.auto;

import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.utils.FileUtilsPop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商家的匹配细节信息.
 */
public class BusinessMatchInfo {
	
	/** 数据未下载*/
	public static final int STATUS_UNDOWNLOAD = 0;
	/** 数据正在下载*/
	public static final int STATUS_DOWNLOADING = 1;
	/** 数据已经下载完毕*/
	public static final int STATUS_DOWNLOADED = 2;

	/** 商家品牌名称 */
	public String partnerBrandName;
	/** 商家类型 */
	public String partnerType;

	/** 匹配类型 */
	public String matchType;
	/**
	 * Compared against the STATUS_ constants; isDownloaded is true only for STATUS_DOWNLOADED (2).
	 */
	public int downloadStatus;
	/** 数据md5值 */
	public String md5;
	/** 数据下载链接 */
	public String downloadUrl;
	/** 数据下载保存路径 */
	public String downloadPath;
	/** 服务返回的文件名 */
	public String fileName;

	/** 匹配列表 */
	public List<String> matchList;

	/** 下载的文件本地文件名 */
	private String mDownloadFileName;
	/** 下载的文件保存本地路径 */
	private String mDownloadDir;
	/** 下载的文件保存本地路径全路径 */
	private String mDownloadLocalPath;

	public BusinessMatchInfo() {
	}

	public BusinessMatchInfo(String downloadUrl, String downloadPath, String md5) {
		this.md5 = md5;
		this.downloadUrl = downloadUrl;
		this.downloadPath = downloadPath;
	}

	public BusinessMatchInfo(String downloadUrl, String downloadPath, String md5, int matchType) {
		this.md5 = md5;
		this.downloadUrl = downloadUrl;
		this.downloadPath = downloadPath;
		this.matchType = String.valueOf(matchType);
	}

	/**
	 * optString gives "" for missing keys, so absent fields become empty strings, not null.
	 * matchList stays null when "match" is missing or is not an array.
	 */
	public BusinessMatchInfo(JSONObject data) {
		if (null != data) {
			partnerBrandName = data.optString("partner_brand_name");
			partnerType = data.optString("partner_type");
			matchType = data.optString("match_type");
			md5 = data.optString("md5");
			downloadUrl = data.optString("download_url");
			downloadPath = data.optString("download_path");
			fileName = FileUtilsPop.getFileName(data.optString("file_name"));

			JSONArray jsonArr = data.optJSONArray("match");
			if (null != jsonArr) {
				matchList = new ArrayList<String>();
				int matchLen = jsonArr.length();
				for (int i = 0; i < matchLen; i++) {
					matchList.add(jsonArr.optString(i));
				}
			}
		}
	}

	/**
	 * For example, entries a and b give ["a","b"]. A null list gives "", which setMatchList reads
	 * back as an empty list.
	 */
	public String getMatchListStr() {
		if (null == matchList) {
			return "";
		} else {
			JSONArray arrr = new JSONArray();
			for (String str : matchList) {
				arrr.put(str);
			}
			return arrr.toString();
		}

	}

	/**
	 * The list is reused and cleared, so after this call it is never null. An empty string or
	 * malformed JSON leaves the list empty.
	 */
	public void setMatchList(String str) {
		if (null == matchList) {
			matchList = new ArrayList<String>();
		} else {
			matchList.clear();
		}
		try {
			if (!TextUtils.isEmpty(str)) {
				JSONArray arr = new JSONArray(str);
				int len = arr.length();
				for (int i = 0; i < len; i++) {
					matchList.add(arr.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取下载文件名.
	 * 
	 * @return 获取下载文件名.
	 */
	public String getDownloadFileName() {
		// Recomputed on every call, so it follows later changes to fileName and md5.
		if (TextUtils.isEmpty(fileName)) {
			mDownloadFileName = stripParentSegments(md5);
		} else {
			mDownloadFileName = fileName;
		}
		return mDownloadFileName;
	}

	/**
	 * 获取下载目录.
	 * 
	 * @return 下载目录.
	 */
	public String getDownloadDir() {
		// Computed once and cached, so later changes to downloadPath have no effect. For example,
		// "/biz/../bloom" becomes the storage root + "/biz/bloom/".
		if (mDownloadDir == null) {
			mDownloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + stripParentSegments(downloadPath);
			if (!mDownloadDir.endsWith("/")) {
				mDownloadDir = mDownloadDir + "/";
			}
		}
		return mDownloadDir;
	}

	/**
	 * Wrapping the path in slashes also catches ".." at its start or end. When ".." is found, the
	 * path is rebuilt from the non-empty segments, dropping "." and ".." without resolving them,
	 * so "a/../b" gives "/a/b" and ".." gives "". A path with no ".." segment is returned
	 * unchanged.
	 */
	static String stripParentSegments(String path) {
		if (path == null || !("/" + path + "/").contains("/../")) {
			return path;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.length() == 0 || ".".equals(part) || "..".equals(part)) {
				continue;
			}
			sb.append('/').append(part);
		}
		return sb.toString();
	}

	/**
	 * Cached on the first call, so it keeps whatever directory and file name were in effect at
	 * that time.
	 */
	public String getDownloadFullPath() {
		if (null == mDownloadLocalPath) {
			mDownloadLocalPath = getDownloadDir() + getDownloadFileName();
		}
		return mDownloadLocalPath;
	}
	
	public boolean isDownloaded() {
		return STATUS_DOWNLOADED == downloadStatus;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("md5:" + md5 + ", ");
		sb.append("downloadUrl:" + downloadUrl + ", ");
		sb.append("downloadPath:" + downloadPath + ", ");
		sb.append("fileName:" + fileName + ", ");
		sb.append("match:" + matchList + ", ");
		sb.append("matchType:" + matchType + ", ");
		sb.append("partnerType:" + partnerType + ", ");
		sb.append("partnerBrandName:" + partnerBrandName);
		sb.append("}");
		return sb.toString();
	}
}
