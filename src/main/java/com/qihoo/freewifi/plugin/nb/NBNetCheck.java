/*
 * Checks whether the connected access point can reach the internet and fetches its server-side
 * info along the way. start() posts a probe onto a private HandlerThread. The probe asks
 * AsyncApiHelper.WiFiInfo for the AP's info, stores the parsed APInfo on the AccessPoint and
 * reports STATUS_PASS. On most request errors it falls back to NBNetCheckCss, which runs
 * checkNetStatus three times in parallel and then either re-runs the info request or reports a
 * failure and schedules a retry 3 s later. Every outcome is written into one shared
 * NBNetCheckResult and handed to OnCheckListener, and stop() marks the check stopped, drops
 * pending retries and probes, and resets that result.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.APInfo;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;
import com.qihoo.freewifi.plugin.utils.MD5Utils;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NBNetCheck {

	public static final String TAG = TagUtils.Core.getNBNetCheck();

	/**
	 * The %s placeholder receives a random host number from 1 to 10 in checkNetStatus.
	 */
	private static final String NEVER_REDIRECT_URL = "http://s%s.qhimg.com/!01fc2b8a/check.css";
	/**
	 * Milliseconds between start() and the first info request.
	 */
	private static final int DELAY_START_TEST = 300;
	
	/**
	 * Set by stop() and cleared only when an info request is actually issued, so a callback
	 * arriving after stop() reports STATUS_CANCELED instead of a result. This includes a callback
	 * from an earlier request that arrives in the 300 ms before the restarted run.
	 */
	private final AtomicBoolean isStoped = new AtomicBoolean(false);

	/**
	 * Counts failing info requests in onError. start() and stop() reset it, and so does reaching
	 * the limit.
	 */
	private int maxTryCount = 0;

	private final Context mContext;

	private final AccessPoint mAccessPoint;

	private final OnCheckListener mOnCheckLisener;

	/**
	 * One instance reused for every report, so the listener receives this same object each time
	 * and its values change on later reports.
	 */
	private final NBNetCheckResult mNetCheckResult;

	private final HandlerThread mHandlerThread;

	/**
	 * Runs mCheckConnectivity, both the first delayed run and the 3 s retries, on the
	 * HandlerThread started in the constructor.
	 */
	private final Handler mHandler;
	/**
	 * The current parallel connectivity probe, replaced in checkGetCss and cancelled in
	 * stopCheckConnectTask.
	 */
	private NBNetCheckCss mTaskCheckCss;

	public NBNetCheck(Context context, AccessPoint app,
			OnCheckListener onCkLisener) {
		mContext = context;
		mAccessPoint = app;
		mOnCheckLisener = onCkLisener;
		mNetCheckResult = new NBNetCheckResult();
		mHandlerThread = new HandlerThread("check");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * Calls stop() first so a restart drops any pending run, any probe and the old result. An AP
	 * that fails isApValid is reported at once with the reset result, whose resConnectivity is
	 * INIT (-1).
	 */
	public void start() {
		stop();
		maxTryCount = 0;
		Logger.d(TAG, "start");
		if (isApValid(mAccessPoint)) {
			mHandler.postDelayed(mCheckConnectivity, DELAY_START_TEST);
		} else {
			if (mOnCheckLisener != null) {
				mOnCheckLisener.onCheckConnectFinish(mNetCheckResult);
			}
		}
	}

	/**
	 * Does not abort a WiFiInfo request already sent; its callback sees isStoped and ends in
	 * STATUS_CANCELED.
	 */
	public void stop() {
		isStoped.set(true);
		maxTryCount = 0;
		stopCheckConnectTask();
		mHandler.removeCallbacks(mCheckConnectivity);
		mNetCheckResult.resetState();
	}

	/**
	 * Reads the optional encrypted "msg" field of the info response and decrypts it with
	 * DesBase64Tool. The decrypted text is only logged, and only when notifications are enabled.
	 * An empty msg, a decrypt exception or an empty result returns quietly.
	 */
	private void checkPush(AsyncRequest.Resp resp) {
		JSONObject json = (JSONObject) resp.data;
		if (json != null) {
			String msg = json.optString("msg");
			if (TextUtils.isEmpty(msg)) {
				Logger.d(TAG, "WiFiInfo PushMsg msg= null");
				return;
			}
			String jStr = "";
			try {
				jStr = DesBase64Tool.desDecrypt(mContext, msg, "Wifi.info");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (TextUtils.isEmpty(jStr)) {
				Logger.d(TAG, "WiFiInfo PushMsg desDecrypted jStr= null");
				return;

			}

			final boolean isNotificationOn = PreferenceUtils
					.showNotification(mContext);
			if (isNotificationOn) {
				Logger.d(TAG, "WiFiInfo PushMsg jStr= " + jStr);
			}

		}
	}

	/**
	 * Entry point posted on mHandler, both for the first run and for retries.
	 */
	private final Runnable mCheckConnectivity = new Runnable() {
		
		public void run() {
			step1TryGetWifiInfo();
		}
	};
	private final boolean DBG_59_514 = false;
	private void step1TryGetWifiInfo() {
		isStoped.set(false);
		Logger.d(TAG, "step1TryGetWifiInfo: " + mAccessPoint);
		// When the connection was not made through the app ("os"), the password source and hash
		// are blanked, so no password-derived value is sent.
		String appFrom = (Util.IsConnectedShareWifi(mContext) ? "app" : "os");
		String pwdFrom = pwdFrom(mAccessPoint);
		String pwd = pwdMd5(mAccessPoint.password());
		if ("os".equals(appFrom)) {
			pwdFrom = "0";
			pwd = "";
		}
		
		final String pushId = PreferenceUtils.getString(mContext, "push_id_last");
		AsyncApiHelper.WiFiInfo(mContext, "", pushId, mAccessPoint, appFrom, pwdFrom, pwd,
								new Callback() {
                                    
									public void onSuccess(AsyncRequest.Resp resp) {
										try {
											Logger.d(TAG, "get security info success");
											// A null or unsuccessful response is routed through
											// onError as -100002, which the error path treats as a
											// pass.
											if (resp == null || (!resp.isSuccess())) {
												onError(-100002, "");
												return;
											} else {
												checkPush(resp);
											}

											// dataParsed is expected to hold the response body as
											// a JSON string. An unparseable body also becomes
											// -100002.
											String ret = ((String) resp.dataParsed);

											JSONObject json = null;
											try {
												json = new JSONObject(ret);
											} catch (JSONException e) {
											}

											if (json == null) {
												onError(-100002, "");
												return;
											}

											// A fresh APInfo built from the access point is filled
											// from the response before it replaces the stored one.
											APInfo apInfo = APInfo.from(mAccessPoint);
											parseApInfo(apInfo, json);

											Logger.d(TAG, "AsyncApiHelper apinfo: " + apInfo.toString() + " json: " + json);

											
											if (mAccessPoint.apInfo() != null) {// 不更新is_safe的值
												apInfo.is_safe = mAccessPoint.apInfo().is_safe;
											}
											
											mAccessPoint.setApInfo(apInfo);
											// Reports STATUS_PASS, or STATUS_CANCELED if stop()
											// ran meanwhile.
											step1TryGetWifiInfoSuc();

										} catch (Throwable e) {
										}
									}

									// These codes, including the -100002 raised above for an
									// unsuccessful or unparseable response, end as STATUS_PASS
									// (STATUS_CANCELED after stop). Other codes end as
									// STATUS_CANCELED after stop, and otherwise count toward the
									// limit. Failures 1 to 9 retry, and the tenth reports
									// STATUS_FAIL. Redirect codes report STATUS_FAIL_NEED_LOGIN
									// and retry in 3 s. The rest probe connectivity via CSS first.
									public void onError(int errno, String errmsg) {
										if (errno == -100002 || errno == -100001 || errno == 9999
												|| errno == 514 || errno == 99999) {
											step1TryGetWifiInfoSuc();
										} else if (isStoped.get()) {
											updateConnectFinishState(NBNetCheckResult.STATUS_CANCELED);
										} else {
											// maxTryCount is shared with the CSS path. A CSS pass
											// re-runs the request without resetting it, so the
											// limit counts failures across both paths.
											maxTryCount++;
											if (maxTryCount < 10) {
												if (errno == -302 || errno == 301 || errno == 302) {
													updateConnectFinishState(NBNetCheckResult.STATUS_FAIL_NEED_LOGIN);
													checkDelay();
												} else {
													checkGetCss();
												}
											} else {
												maxTryCount = 0;
												updateConnectFinishState(NBNetCheckResult.STATUS_FAIL);
											}
										}
										Logger.d(TAG, "get WiFiInfo info errno = " + errno + " errmsg = " + errmsg);
									}
								});
	}

	/**
	 * Removing the runnable first keeps at most one pending run, so repeated failures do not stack
	 * retries.
	 */
	private void checkDelay() {
		Logger.d(TAG, "checkDelay");
		mHandler.removeCallbacks(mCheckConnectivity);
		mHandler.postDelayed(mCheckConnectivity, 3000);
	}

	private void step1TryGetWifiInfoSuc() {
		Logger.d(TAG, "step1TryGetWifiInfoSuc");
		if (isStoped.get()) {
			updateConnectFinishState(NBNetCheckResult.STATUS_CANCELED);
			return;
		}
		updateConnectFinishState(NBNetCheckResult.STATUS_PASS);
	}
	@Deprecated
	private void step2SecurityTest() {
		Logger.d(TAG, "step2SecurityTest");
		stopSecurityTest();
	}
	@Deprecated
	private void stopSecurityTest() {
	}
	/**
	 * Cancels all probe tasks of the current NBNetCheckCss and forgets it. Does nothing when no
	 * probe is active.
	 */
	private void stopCheckConnectTask() {
		if (mTaskCheckCss != null) {
			mTaskCheckCss.stopNetCheck();
			mTaskCheckCss = null;
		}
	};

	/**
	 * Replaces any running probe. AsyncTask delivers the listener call on the main thread. A pass
	 * (0) re-runs the info request directly, while a failure (1) or login-needed (2) result is
	 * reported and retried after 3 s. Other codes are ignored.
	 */
	private void checkGetCss() {
		Logger.d(TAG, "checkGetCss");
		stopCheckConnectTask();
		mTaskCheckCss = new NBNetCheckCss(new NBNetCheckCss.OnCheckCssListener() {
			
			public void onCheckCssFinish(int result) {
				if (result == 0) {
					step1TryGetWifiInfo();
				} else if (result == 2 || result == 1) {
					updateConnectFinishState(result);
					checkDelay();
				}
			}
		});
		mTaskCheckCss.startNetCheck();
	}

	/**
	 * Overwrites only resConnectivity; the security fields keep their values.
	 */
	public void updateConnectFinishState(int resConnectivity) {
		Logger.d(TAG, "updateConnectFinishState: " + resConnectivity);
		mNetCheckResult.resConnectivity = resConnectivity;
		if (mOnCheckLisener != null) {
			mOnCheckLisener.onCheckConnectFinish(mNetCheckResult);
		}
	}

	/**
	 * Sends only five characters of the password's MD5: the first three plus the last two.
	 * Example: a digest "0123456789abcdef0123456789abcdef" gives "012" + "ef" = "012ef". An empty
	 * password, or a null digest or one shorter than 5 characters, yields "".
	 */
	private String pwdMd5(String pwd) {
		if (!TextUtils.isEmpty(pwd)) {
			String md5 = MD5Utils.getMD5(pwd);
			if (md5 != null && md5.length() >= 5) {
				pwd = md5.substring(0, 3);
				pwd = pwd + md5.substring(md5.length() - 2, md5.length());
				return pwd;
			}
		}
		return "";
	}

	/**
	 * Maps the password source to the wire codes "1" to "4". An open network, a null source or any
	 * other value gives "0".
	 */
	private String pwdFrom(AccessPoint ap) {
		String pwdFrom = "0";
		if (!ap.isNoPassword() && ap.passwordFrom() != null) {
			switch (ap.passwordFrom()) {
				case SHARED:
					pwdFrom = "1";
					break;
				case DATABASE:
					pwdFrom = "2";
					break;
				case CRACK:
					pwdFrom = "3";
					break;
				case ROOT:
					pwdFrom = "4";
					break;
				default:
					pwdFrom = "0";
					break;
			}
		}
		return pwdFrom;
	}

	/**
	 * Receives every state change, including STATUS_CANCELED and the immediate report for an
	 * invalid AP.
	 */
	public interface OnCheckListener {
		void onCheckConnectFinish(NBNetCheckResult result);
	}

	/**
	 * Rejects a null AP, a null SSID and any SSID containing "0x". Such APs are never probed.
	 */
	public static boolean isApValid(AccessPoint ap) {
		return ap != null && ap.ssid() != null && !ap.ssid().contains("0x");
	}

	/**
	 * The "info" field is a JSON object encoded as a string; an empty string, "[]" or malformed
	 * JSON leaves those fields untouched. Flags are true only for the integer 1, so a missing key
	 * means false. "notice" and "partner" are nested objects, copied only when present.
	 */
	public static void parseApInfo(APInfo apInfo, JSONObject json) {
		String info = json.optString("info");// info:更多信息
		JSONObject jb = null;
		if (!(TextUtils.isEmpty(info) || info.equals("[]"))) {
			try {
				jb = new JSONObject(info);
			} catch (JSONException e) {
			}
		}
		if (jb != null) {
			apInfo.wifi_id = jb.optString("wifi_id");
			apInfo.isPublic = jb.optInt("ispublic", 0) == 1;
			apInfo.isFishing = jb.optInt("isphishing", 0) == 1;
			apInfo.isFake = jb.optInt("isfake", 0) == 1;
			apInfo.isDNSWell = jb.optInt("isdnswell", 0) == 1;
			apInfo.ishot = jb.optInt("ishot", 0) == 1;
			apInfo.shareable = jb.optInt("share_enable", 0) == 1;
			apInfo.qid = jb.optString("qid");
			apInfo.avgSpeed = Util.getDouble(jb.optString("avgspeed"));
			apInfo.display_name = jb.optString("display_name", "");
			apInfo.display_icon = jb.optString("display_icon", "");
			apInfo.display_avatar = jb.optString("display_avatar", "");
			apInfo.display_portal = jb.optString("display_portal", "");
		}
		JSONObject jSONNotice = json.optJSONObject("notice");
		if (jSONNotice != null) {
			apInfo.notice_type = jSONNotice.optInt("notice_type");
			apInfo.notice_title = jSONNotice.optString("title");
			apInfo.notice_button_url = jSONNotice.optString("button_url");
			apInfo.notice_button_txt = jSONNotice.optString("button_txt");
			apInfo.notice_mini_button_txt = jSONNotice.optString("mini_button_txt");
			apInfo.auto_connect_show_type = jSONNotice.optInt("auto_show_type");
			apInfo.auto_connect_dialog_btn_url = jSONNotice.optString("auto_url");
			apInfo.auto_connect_dialog_web_url = jSONNotice.optString("auto_web_url");
			apInfo.auto_connect_dialog_btn = jSONNotice.optString("auto_dialog_btn_txt");	
			apInfo.auto_connect_title = jSONNotice.optString("auto_title");
		}
		JSONObject jSONPartner = json.optJSONObject("partner");
		if(jSONPartner != null){
			apInfo.partnerDetailUrl = jSONPartner.optString("detail_url");
		}
	}

	/**
	 * Blocking probe that NBNetCheckCss runs on AsyncTask worker threads. ret starts as
	 * STATUS_FAIL_NEED_LOGIN, the value kept when a connection is refused.
	 */
	public static int checkNetStatus() {
		Logger.d(TAG, "checkNetStatus");
		String url = String.format(NEVER_REDIRECT_URL, (new Random().nextInt(10) + 1));
		HttpGet httpGet = new HttpGet(Uri.parse(url).toString());
		HttpParams httpParameters = new BasicHttpParams();
		// Redirects are disabled so that a 301 or 302 reaches the status check instead of being
		// followed.
		httpParameters.setParameter("http.protocol.handle-redirects", false);

		// Connect and read timeouts are both 3 s, which bounds each probe.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 3000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		httpGet.setHeader(
						"User-Agent",
						"Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) "
								+ "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 "
								+ "Mobile Safari/533.1");

		int ret = NBNetCheckResult.STATUS_FAIL_NEED_LOGIN;
		try {
			Logger.d(TAG, "check url: " + url);
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			if (status == 302 || status == 301) {
				ret = NBNetCheckResult.STATUS_FAIL_NEED_LOGIN;
				Logger.d(TAG, "checkNetStatus NEED LOGIN");
			} else if (status == 200) {
				// A 200 only passes when the body is exactly "200". Any other body served with
				// status 200 counts as login needed.
				boolean isOk = EntityUtils.toString(response.getEntity()).equals("200");
				if (!isOk) {
					ret = NBNetCheckResult.STATUS_FAIL_NEED_LOGIN;
					Logger.d(TAG, "checkNetStatus NEED LOGIN");
				} else {
					Logger.d(TAG, "checkNetStatus NETWORK SUCCESS");
					ret = NBNetCheckResult.STATUS_PASS;
				}
			} else {
				Logger.d(TAG, "checkNetStatus NETWORK FAIL");
				ret = NBNetCheckResult.STATUS_FAIL;
			}
		} catch (IOException e) {
			Logger.d(TAG, "checkNetStatus " + e.getMessage());
			// An IOException stays NEED_LOGIN only when its message contains both "Connection to"
			// and "refused". A null or any other message, such as a timeout, becomes STATUS_FAIL.
			if (TextUtils.isEmpty(e.getMessage())
								|| !(e.getMessage().contains("Connection to") && e.getMessage().contains("refused"))) {
				ret = NBNetCheckResult.STATUS_FAIL;
			}
			Logger.d(
							TAG,
							"checkNetStatus NETWORK " + (ret == NBNetCheckResult.STATUS_FAIL ? "FAIL" : "NEED_LOGIN"));
		} catch (Exception e) {
			e.printStackTrace();
			ret = NBNetCheckResult.STATUS_FAIL;
		} finally {
			// Runs on every path and releases the connections of this single-use client.
			httpClient.getConnectionManager().shutdown();
		}
		return ret;
	}

	/**
	 * Repeats the info request of step1TryGetWifiInfo only to update the AccessPoint's APInfo. It
	 * does not handle push messages, report to the listener or retry.
	 */
	public void refreshAPInfo() {
		if (mAccessPoint != null) {
			String appFrom = (Util.IsConnectedShareWifi(mContext)) ? "app" : "os";
			String pwdFrom = pwdFrom(mAccessPoint);
			String pwd = pwdMd5(mAccessPoint.password());
			if ("os".equals(appFrom)) {
				pwdFrom = "0";
				pwd = "";
			}
			final String pushId = PreferenceUtils.getString(mContext, "push_id_last");
			AsyncApiHelper.WiFiInfo(mContext, "", pushId, mAccessPoint, appFrom, pwdFrom, pwd,
									new Callback() {
										
										public void onSuccess(AsyncRequest.Resp resp) {
											try {
												Logger.d(TAG, "get security info success");
												// This leads to the empty onError, so a bad response
												// leaves the stored APInfo unchanged.
												if (resp == null || (!resp.isSuccess())) {
													onError(-100002, "");
													return;
												}
												String ret = ((String) resp.dataParsed);

												JSONObject json = null;
												try {
													json = new JSONObject(ret);
												} catch (JSONException e) {
												}

												if (json == null) {
													onError(-100002, "");
													return;
												}

                                                APInfo apInfo = APInfo.from(mAccessPoint);
												parseApInfo(apInfo, json);

												Logger.d(TAG, "AsyncApiHelper apinfo: " + apInfo.toString());
                                                if(mAccessPoint.apInfo() != null){//不更新is_safe的值
                                                	apInfo.is_safe = mAccessPoint.apInfo().is_safe;
												}
												
												mAccessPoint.setApInfo(apInfo);
												
											} catch (Throwable e) {
											}
										}

										
										public void onError(int errno, String errmsg) {
										}
									});
		}
	}
	private void test59or514(final String appFrom, final String pwdFrom,
							final String pwd) {
		final Runnable mTest514or59 = new Runnable() {
			
			public void run() {
				test59or514(appFrom, pwdFrom, pwd);
			}
		};
		final String pushId = PreferenceUtils.getString(mContext, "push_id_last");
		AsyncApiHelper.WiFiInfo(mContext, "", pushId, mAccessPoint, appFrom, pwdFrom, pwd,
				new Callback() {
					
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							mHandler.removeCallbacks(mTest514or59);
							mHandler.postDelayed(mTest514or59, 3000);
						} catch (Throwable e) {
						}
					}

					
					public void onError(int errno, String errmsg) {
						mHandler.removeCallbacks(mTest514or59);
						mHandler.postDelayed(mTest514or59, 3000);
					}
				});
	};
}
