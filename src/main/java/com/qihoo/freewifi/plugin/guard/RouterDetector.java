/*
 * Probes the Wi-Fi router's web interface and uploads what it returns. checkAsync first asks
 * shouldUpload, which allows one run per day during hours 20 and 21 and at most eight runs
 * overall, tracked in preferences; it then starts a thread that calls check. check reads the
 * gateway from DHCP, fetches its web root, and saves the status code, header text, SSID and BSSID
 * in instance fields. onResponse joins headers and body and cuts them to MAX_LEN, and upload gzips
 * and Base64-encodes them before passing them to AsyncApiHelper with this object as the Callback.
 * onResponse relies on check having filled those fields first.
 */
package com.qihoo.freewifi.plugin.guard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import net.iharder.Base64;
import com.qihoo.freewifi.plugin.utils.DateTimeUtil;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RouterDetector implements Callback {
	private static final String TAG = "SC200";
	private static final boolean DEBUG = Constants.DBG_ENABLE;
	/**
	 * Thirty seconds in milliseconds, used for the client's timeouts and again for the per-request
	 * connection and socket timeouts.
	 */
	private static final int TIMEOUT = 30 * 1000;
	/**
	 * Preference keys for the date string of the last detection day and the running count of
	 * detection days; shouldUpload is the only method here that reads and writes them.
	 */
	public static final String PREF_KEY_ROUTER_DETECT_DATE = "pref_key_router_detect_date";
	public static final String PREF_KEY_ROUTER_DETECT_COUNT = "pref_key_router_detect_count";

	/**
	 * Status, SSID, BSSID and header text are written by check and read later by onResponse, so
	 * they hold the values from the most recent check.
	 */
	int mStatusCode;
	private String mRrouterSsid = "";
	private String mRrouterMac = "";
	String mResponseHeader = "";
	private static RouterDetector mInstance;
    /**
     * Character cap that limitLength applies to the headers plus body before compression.
     */
    static final int MAX_LEN = 10 * 1024;  // 10k

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static RouterDetector getInstance() {
		if (null == mInstance) {
			mInstance = new RouterDetector();
		}
		return mInstance;
	}

	static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * Hour of the day on the 24-hour clock, taken from the default calendar and time zone.
	 */
	private int getHourOfDay() {
		Date curDate = new Date();
		Calendar c = GregorianCalendar.getInstance();
		c.setTime(curDate);
		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * 每天20点到21点之间最多检测一次，累计检测次数不超过8次
	 * 
	 * @param context
	 * @return 是否需要检测并上传
	 */
	boolean shouldUpload(Context context) {
		boolean ret = false;
		int hourOfDay = getHourOfDay();
		if (DEBUG) {
			Logger.i(TAG, "HourOfDay: " + hourOfDay);
		}
		// Hours 20 and 21 both pass this test, so the window runs from 20:00 to 21:59 local time.
		if (hourOfDay < 20 || hourOfDay > 21) {
			return ret;
		}

		String curDateStr = DateTimeUtil.DF_YYYYMMDD.format(new Date(System
				.currentTimeMillis()));

		String lastDetectDate = PreferenceUtils.getString(context,
				PREF_KEY_ROUTER_DETECT_DATE, "");
		// The date is stored before the count is checked. Once the count reaches 8, each new day
		// in the window is still recorded but returns false, and any second call on the same day
		// also returns false.
		if (!curDateStr.equals(lastDetectDate)) {
			PreferenceUtils.setString(context, PREF_KEY_ROUTER_DETECT_DATE,
					curDateStr);
			int detectCount = PreferenceUtils.getInt(context,
					PREF_KEY_ROUTER_DETECT_COUNT, 0);
			// Counts 0 through 7 pass, which allows eight detection days in total; for example, a
			// stored count of 7 becomes 8, and every later call fails this test.
			if (detectCount <= 7) {
				ret = true;
				++detectCount;
				PreferenceUtils.setInt(context, PREF_KEY_ROUTER_DETECT_COUNT,
						detectCount);
			}
		}

		return ret;
	}

	public void checkAsync(final Context context) {
		if (!shouldUpload(context)) {
			return;
		}
		// The network request runs off the caller's thread, and any exception thrown inside check
		// is discarded.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					check(context);
				} catch (Exception e) {

				}
			}
		};
		t.start();
	}

	/**
	 * Both the connect timeout and the read timeout are set on the client's parameters.
	 */
	public static HttpClient makeHttpClient(int timeout) {
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	public void check(Context context) {

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifiState = networkInfo.getState();
		// No Wifi is connected, give up.
		if (wifiState != NetworkInfo.State.CONNECTED) {
			return;
		}
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// The target is the gateway reported by DHCP, so the request goes to the router's own web
		// root.
		String gatewayIp = intToIp(dhcpInfo.gateway);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		mRrouterSsid = wifiInfo.getSSID();
		// On API level 17 and later, getSSID wraps UTF-8 names in double quotes; they are stripped
		// here so the uploaded SSID is bare.
		if(Build.VERSION.SDK_INT >= 17){
			if (mRrouterSsid.startsWith("\"") && mRrouterSsid.endsWith("\"")) {
				mRrouterSsid = mRrouterSsid.substring(1, mRrouterSsid.length() - 1);
			}
		}
		mRrouterMac = wifiInfo.getBSSID();
		final String url = "http://" + gatewayIp + "/";
		HttpRequestBase request = null;
		HttpResponse response = null;
		HttpClient httpclient = makeHttpClient(TIMEOUT);
		try {
			request = new HttpGet(url);
			// The request gets its own parameter set carrying the same two timeouts, which
			// replaces any parameters it had.
			final HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
			request.setParams(httpParams);
			// Execute the request
			response = httpclient.execute(request);

			final int status = response.getStatusLine().getStatusCode();
			Logger.d(TAG, "status:" + status);
			// Examine the response status
			mStatusCode = status;

			// Headers are rebuilt as "Name: value" lines followed by a blank line, so
			// mResponseHeader plus the body reads like a raw HTTP response.
			Header[] headers = response.getAllHeaders();
			StringBuilder sb = new StringBuilder();
			for (Header header : headers) {
				sb.append(header.getName() + ": " + header.getValue()).append(
						'\n');
			}
			sb.append('\n');
			mResponseHeader = sb.toString();

			HttpEntity entity = response.getEntity();
			// The whole body is read into memory here; truncation happens later, in onResponse.
			String html = EntityUtils.toString(entity);

			onResponse(context, html);
		} catch (Exception e) {

		} finally {
			// Shutdown runs on both success and failure and releases the client's connections.
			// When an exception occurs, onResponse is never reached and nothing is uploaded,
			// although shouldUpload has already used up the day's slot.
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
		}
		if (DEBUG) {
			Logger.i(TAG, "Request: " + url);
		}
	}

	public void onResponse(Context context, String data) {
		if (DEBUG) {
			Logger.i(TAG, "mStatusCode: " + mStatusCode);
			Logger.i(TAG, "mResponseHeader: " + mResponseHeader);
		}

		// Headers come first, so when the text is too long it is the end of the body that
		// limitLength cuts.
		String netResponse = mResponseHeader + data;
		// Preconditions: 压缩前原始数据不能大于10K
		netResponse = limitLength(netResponse);
		upload(context, mRrouterMac, mRrouterSsid, "" + mStatusCode,
				netResponse);
	}

	/**
	 * Length is counted in UTF-16 chars, not bytes. A 12,000-char string keeps its first 10,240
	 * chars; a shorter string is returned unchanged.
	 */
	String limitLength(String content) {
		return content.length() >= MAX_LEN ? content.substring(0, MAX_LEN)
				: content;
	}

	void upload(Context context, String bssid, String ssid, String statusCode,
			String data)  {
		if (DEBUG) {
			Logger.i(TAG, "onResponse.length: " + data.length());
		}
		try {
			// The bytes use the platform default charset and are gzipped by the Base64 library
			// before encoding. An IOException during compression skips the upload and only prints
			// the stack trace.
			data = Base64.encodeBytes(data.getBytes(), Base64.GZIP);
			if (DEBUG) {
				Logger.i(TAG, "encodeByte.length: " + data.length());
			}

			// This instance is passed as the callback, so the result arrives at onSuccess or
			// onError, which only log in debug builds.
			AsyncApiHelper.RouterUploadInfo(context, bssid, ssid, statusCode,
					data, this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(AsyncRequest.Resp resp) {
		if (DEBUG) {
			Logger.i(TAG, "onSuccess: " + resp.errno);
		}
	}

	@Override
	public void onError(int errno, String reason) {
		if (DEBUG) {
			Logger.i(TAG, "onError: " + errno + " " + reason);
		}
	}
}
