/*
 * Builds and sends asynchronous requests to the plugin's remote API methods, and returns each
 * outcome to the caller's Callback. Most public methods put their arguments into a JSON object or
 * array and encrypt it with DesBase64Tool, passing the method name as the key argument. They then
 * post it through AsyncRequest with an inner Callback. That inner callback checks the response,
 * and for some methods it decrypts an encrypted field and stores the result with setDataParsed. It
 * then hands off to AsyncRequest.successCallback or errorCallback. setLocation and getData are
 * shared helpers that add cached location and device identifiers to a payload.
 */
package com.qihoo.freewifi.plugin.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.statistics.StatisticsEvent;
import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;
import com.qihoo.freewifi.plugin.utils.DeviceIDUtils;
import com.qihoo.freewifi.plugin.utils.LocationUtil;
import com.qihoo.freewifi.plugin.utils.MethodUtils;
import com.qihoo.freewifi.plugin.utils.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncApiHelper {
	public static final String TAG = "AsyncApiHelper";

	static public Object mLock = new Object();

	/** api接口列表 ***/
	public final static String METHOD_WIFI_PWD = "Wifi.scan";
	private final static String URL_GET_NOTICE = "http://notice-server.example/notice.php";
	private final static String METHOD_BUSINESS_GETCONF = "Business.getConf";
	private final static String METHOD_BUSINESS_GET_MATCH = "Business.getMatch";
	private final static String METHOD_DOWNLOAD_PACK = "Tool.downloadPack";
	public final static String METHOD_WIFI_INFO = "Wifi.info";
	private final static String METHOD_BUSINESS_GET_PHONE_NUMBER = "Business.getMobile";
	/**
	 * These method names come from MethodUtils when the class is initialised. Each one serves both
	 * as the request method and as the encryption key argument for that request's payload.
	 */
	public final static String METHOD_WIFI_CHECK_DNS = MethodUtils.Wifi.checkDns();
	public final static String METHOD_WIFI_CHECK_DNS_EX = MethodUtils.Wifi.checkDnsEx();
	public final static String METHOD_WIFI_ARP_SPOOF = MethodUtils.Wifi.setArp();
	private final static String METHOD_ROUTER_UPLOADINFO = MethodUtils.Router.uploadInfo();
	public final static String METHOND_KMC_GETURL = "Kmc.getUrl";
	public final static String METHOD_TOOL_TRACE = MethodUtils.Tool.trace();
	public final static String METHOND_BUSINESS_PORTAL = "Business.portal";
	
	/**
	 * 返回wifi.info
	 * @param ct
	 * @param check_update_key
	 * @param msgid
	 * @param ap
	 * @param ctype
	 * @param pf
	 * @param pm
	 * @param callback
	 */
	public static void WiFiInfo(final Context ct, String check_update_key,final String msgid, final AccessPoint ap,
			String ctype, String pf, String pm, final Callback callback) {
		// 构造参数
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("check_update_key", check_update_key)); // 配置版本
		getParams.add(new BasicNameValuePair("pm", pm)); // 产品包ID
		getParams.add(new BasicNameValuePair("pf", pf)); // 渠道ID

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		// This request payload is encrypted under METHOD_WIFI_INFO, and the reply's "info" field
		// is later decrypted with the same method name.
		JSONObject paramsJson = new JSONObject();
		try {
			paramsJson.put("mac", ap.bssid());
			paramsJson.put("ssid", ap.ssid());
			paramsJson.put("ctype", ctype);
			// WiFiGetPwd calls level with the same argument 101, so both requests report signal on
			// the same scale.
			int signal = ap.level(101);
			paramsJson.put("signal", signal);
			paramsJson.put("msgid", msgid); // 添加参数msgid
			paramsJson.put("enc_type", ap.security()); // 添加参数enc_type
		} catch (Throwable e) {
		}

		// If a put above throws, the object still holds the fields added before the failure, and
		// that partial JSON is encrypted and sent.
		String params = DesBase64Tool.desEncrypt(ct, paramsJson.toString(), METHOD_WIFI_INFO);
		postParams.add(new BasicNameValuePair("params", params));

		// This second payload, params_g, carries the device's own MAC as "om" and the access
		// point's BSSID as "rm", plus location and device identifiers. It is encrypted separately
		// from params.
		JSONObject geoJson = new JSONObject();
		try {
			geoJson.put("om", AndroidUtil.getLocalMacAddress(ct));
			geoJson.put("rm", ap.bssid());

			// setLocation catches its own exceptions, so the imei and android_id puts still run
			// even when location lookup fails.
			setLocation(ct, geoJson);
			geoJson.put("imei", DeviceIDUtils.getIMEI(ct));
			geoJson.put("android_id", DeviceIDUtils.getAndroidID(ct));

		} catch (Throwable e) {
			if (Constants.LOG_ENABLE && e != null) {
				e.printStackTrace();
			}
		}
		String params_g = DesBase64Tool.desEncrypt(ct, geoJson.toString(),
				METHOD_WIFI_INFO);
		postParams.add(new BasicNameValuePair("params_g", params_g));

		// Every failure path inside onSuccess goes through this callback's own onError, so the
		// caller's callback sees one errorCallback path.
		AsyncRequest.requestPost(ct, AsyncRequest.API_URL, METHOD_WIFI_INFO,
				getParams, postParams, null, null, new Callback() {

					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							// A missing or unsuccessful response is always reported as -100002,
							// never as the server's errno. The server errmsg is kept when a
							// response exists.
							if(resp == null || !resp.isSuccess())
							{
								onError(-100002,
										resp == null ? ""
												: resp.errmsg);
								return;
							}
							Logger.e(TAG, "data = " + resp.data);

							JSONObject dataObj = null;
							try {
								// If data is not a JSONObject, the cast exception is caught and
								// dataObj stays null, which the next check reports as -100002.
								dataObj = (JSONObject)resp.data;
							} catch (Exception e1) {
							}
							if (dataObj == null) {
								// 业务逻辑错误
								onError(-100002, "");
								return;
							}
							// optString returns an empty string when "info" is absent, so a
							// missing field and an empty one both end in the same error.
							String info = dataObj.optString("info");
							if (TextUtils.isEmpty(info)) {
								// 业务逻辑错误
								onError(-100002, "");
								return;
							}
							String jStr = "";
							try {
								jStr = DesBase64Tool.desDecrypt(
										ct, info,
										METHOD_WIFI_INFO);
							} catch (Throwable t) {
								// data不为空，解密不成功
								onError(-100002, "");
								return;
							} 
							Logger.e(TAG, "WiFiInfo jStr = " + jStr);

							try {
								// This replaces the encrypted text in place, so callers get the
								// whole data object with a plain "info". For example,
								// {"info":"<cipher>"} becomes {"info":"<plain>"}, with the
								// decrypted text stored as a string value and not as a nested
								// object.
								dataObj.put("info", jStr);
							} catch (JSONException e) {
							}

							// The full data object is serialised here, not just the decrypted
							// field.
							resp.setDataParsed(dataObj.toString());
							AsyncRequest.successCallback(callback, resp);

						} catch (Throwable t) {

						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
	}

	/**
	 * 获取wifi密码
	 * @param ct
	 * @param check_update_key
	 * @param full
	 * @param aps
	 * @param callback
	 */
	public static void WiFiGetPwd(final Context ct, String check_update_key,
			boolean full, List<AccessPoint> aps, final Callback callback) {
		// 构造参数
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("check_update_key", check_update_key));
		// The boolean is sent as the string "1" or "0".
		getParams.add(new BasicNameValuePair("full", full ? "1" : "0"));

		JSONArray array = new JSONArray();
		JSONObject ap_param;
		// One JSON object is built per access point, in list order. An empty list still sends an
		// encrypted "[]", and a null list throws NullPointerException before any request is made.
		for (AccessPoint ap : aps) {
			ap_param = new JSONObject();
			try {
				ap_param.put("mac", ap.bssid());
				ap_param.put("ssid", ap.ssid());
				ap_param.put("enc_type", ap.security());
				int signal = ap.level(101); 
				ap_param.put("signal", signal);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			array.put(ap_param);
		}

		String params = DesBase64Tool.desEncrypt(ct, array.toString(),
				METHOD_WIFI_PWD);
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("params", params));

		AsyncRequest.requestPost(ct, AsyncRequest.API_URL, METHOD_WIFI_PWD,
				getParams, postParams, null, null, new Callback() {
					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							if(resp == null || !resp.isSuccess())
							{
								// Unlike WiFiInfo, this passes the server's errno through, and
								// uses -1 only when there is no response at all.
								onError(resp == null ? -1 : resp.errno,
										resp == null ? ""
												: resp.errmsg);
								return;
							}
							
							JSONObject dataObj = null;
							try {
								dataObj = (JSONObject)resp.data;
							} catch (Throwable e) {
							}
							
							if (dataObj == null) {
								// 业务逻辑错误
								onError(-1, "data == null");
								return;
							}
							
							// "list" holds an encrypted string, and a missing or empty value is
							// reported as -1.
							String list = dataObj.optString("list");
							if (TextUtils.isEmpty(list)) {
								onError(-1, "listStr == null");
								return;
							}

							String jStr = "";
							try {
								jStr = DesBase64Tool.desDecrypt(
												ct, list,
												METHOD_WIFI_PWD);
							} catch (Exception e) {
								e.printStackTrace();
								onError(-1, "des exception");
								return;
							}

							// Unlike WiFiInfo, only the decrypted list text becomes the parsed
							// data; the surrounding data object is dropped.
							resp.setDataParsed(jStr);
							AsyncRequest.successCallback(callback, resp);

						} catch (Throwable t) {

						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
	}

	/**
	 * 获取公告
	 * @param context
	 * @param callback
	 */
	public static void BannerNotice(final Context context, final Callback callback) {
		// This sends a GET to the fixed notice URL with an empty method name and no parameters.
		// The response is forwarded without an isSuccess check, so the caller must inspect resp
		// itself.
		AsyncRequest.requestGet(context, URL_GET_NOTICE, "", null, null,
				null, null, new Callback() {

					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							AsyncRequest.successCallback(callback, resp);

						} catch (Throwable t) {
							// nothing to do.
						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
	}

	/**
	 * 返回远程小包信息
	 * @param context
	 * @param callback
	 */
	public static void downloadPack(final Context context, final Callback callback) {
		// This sends a GET to API_URL with no parameters. Like BannerNotice, it forwards any
		// response without checking isSuccess.
		AsyncRequest.requestGet(context, AsyncRequest.API_URL, METHOD_DOWNLOAD_PACK, null, null, null, null, new Callback() {
			@Override
			public void onSuccess(AsyncRequest.Resp resp) {
				try {
					AsyncRequest.successCallback(callback, resp);

				} catch (Throwable t) {
					// nothing to do.
				}
			}

			@Override
			public void onError(int errno, String errmsg) {
				AsyncRequest.errorCallback(callback, errno, errmsg);
			}
		}, true);
	}
	
	/**
	 * 上报统计事件信息
	 * @param context
	 * @param events
	 * @param callback
	 */
	public static void WiFiTooltrace(final Context context, ArrayList<StatisticsEvent> events, final Callback callback) {
		JSONArray array = new JSONArray();
		// Each event becomes one JSON object, with its start and end times under "stime" and
		// "etime". A null list throws NullPointerException.
		for (StatisticsEvent event : events) {
			JSONObject param = new JSONObject();
			try {
				param.put("src", event.getSrc());
				param.put("tid", event.getTid());
				param.put("qid", event.getQid());
				param.put("key", event.getKey());
				param.put("result", event.getResult());
				param.put("stime", event.getStarttime());
				param.put("etime", event.getEndtime());
				param.put("param", event.getParam());
			} catch (Exception e) {
				// After a failed put, the partly filled object is still added to the array.
				Logger.i(TAG, "WiFiTooltrace error->" + e.getMessage());
			}
			array.put(param);
		}

		wifiToolTraceInter(context, callback, array);
	}
	
	/**
	 * With a null array this returns without calling the callback at all. Otherwise it either
	 * reports -99 or posts the events.
	 */
	private static void wifiToolTraceInter(final Context context, final Callback callback, JSONArray array) {
		if(array != null) {
			// The encrypted post parameters are built before the network check, even when the
			// mobile-data branch then discards them.
			List<NameValuePair> params = getToolTracePostParams(context, array);
			// 在数据网络情况下，不上报任何数据
			if (NetUtil.isConnectedMobile(context)) {
				// The caller gets errno -99 and no request is sent, so callers can tell this skip
				// apart from a server failure.
				AsyncRequest.errorCallback(callback, -99, "数据网络状态下，不能发送数据");
			} else {
				// The events go to STAT_URL rather than API_URL, with no query parameters.
				AsyncRequest.requestPost(context, AsyncRequest.STAT_URL, METHOD_TOOL_TRACE, null, params, null, null, new Callback() {
					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							// Only a non-null, successful response is forwarded. Anything else is
							// routed through this callback's own onError, which logs and then
							// forwards the error.
							if (resp != null && resp.isSuccess()) {
								Logger.e(TAG, "WiFiTooltrace onSuccess ");
								AsyncRequest.successCallback(callback, resp);
							} else {
								Logger.e(TAG, "WiFiTooltrace is not Success " + (resp == null ? "" : resp.errmsg));
								onError(resp == null ? -1 : resp.errno, resp == null ? "" : resp.errmsg);
							}
						} catch (Throwable t) {
						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						Logger.e(TAG, "WiFiTooltrace onError errno : " + errno + " errmsg : " + errmsg);
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
			}
		}
	}

	/**
	 * This encrypts the serialised array under the trace method name. If serialisation throws,
	 * jStr stays empty and the returned list has no "params" entry. An empty event list serialises
	 * to "[]", which is not empty, so it is still encrypted and sent.
	 */
	private static List<NameValuePair> getToolTracePostParams(Context context, JSONArray array) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		String jStr = "";
		try {
			jStr = array.toString();
		} catch (Throwable e) {
		}

		if (!TextUtils.isEmpty(jStr)) {
			String params = DesBase64Tool.desEncrypt(context, jStr, METHOD_TOOL_TRACE);
			postParams.add(new BasicNameValuePair("params", params));
		}

		return postParams;
	}

	/**
	 * 获取匹配信息
	 * @param context
	 * @param md5
	 * @param callback
	 */
	public static void BusinessGetMatch(final Context context, String md5, final Callback callback) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// These values are sent unencrypted. The list goes in the argument slot the other methods
		// use for query parameters, and the post-body slot is null.
		postParams.add(new BasicNameValuePair("md5", md5));
		postParams.add(new BasicNameValuePair("from", "plugin"));

		AsyncRequest.requestPost(context, AsyncRequest.CONF_URL, METHOD_BUSINESS_GET_MATCH,
				postParams, null, null, null, new Callback() {
					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							AsyncRequest.successCallback(callback, resp);
						} catch (Throwable t) {
						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
	}

	/**
	 * This collects location, Android ID and IMEI into one JSON string. The Android ID key is
	 * "androidid" here, while the other payloads use "android_id". If any step throws before
	 * toString, the method returns an empty string, and that empty string is what gets encrypted.
	 */
	private static String getData(Context context) {
		String jStr = "";
		try {
			JSONObject json = new JSONObject();
			setLocation(context, json);
			json.put("androidid", DeviceIDUtils.getAndroidID(context));
			json.put("imei", DeviceIDUtils.getIMEI(context));
			jStr = json.toString();
		} catch (Throwable t) {
		}
		return jStr;
	}

	/**
	 * 获取同步配置信息
	 * @param context
	 * @param check_update_key	配置版本信息
	 * @param callbackPop
	 */
	public static void WiFiSyncConfig(final Context context,
			String check_update_key, final Callback callbackPop) {
		// 构造参数
		List<NameValuePair> getParams = new ArrayList<NameValuePair>();
		getParams.add(new BasicNameValuePair("check_update_key", check_update_key));

		// The body is getData's JSON, encrypted with the getConf method name as the key argument.
		String params = DesBase64Tool.desEncrypt(context, getData(context),
				METHOD_BUSINESS_GETCONF);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("params", params));

		AsyncRequest.requestPost(context, AsyncRequest.CONF_URL,
				METHOD_BUSINESS_GETCONF, getParams, postParams, null, null,
				new Callback() {

					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							if(resp == null || !resp.isSuccess())
							{
								// Every failure here becomes -1 with an empty message, and the
								// server's errno is not passed on.
								onError(-1, "");
								return;
							}
							JSONObject dataObj = null;
							try {
								dataObj = (JSONObject)resp.data;
							} catch (Throwable e1) {
							}
							// The data must be a JSON object, but the response is forwarded
							// unchanged, with no setDataParsed call.
							if (dataObj == null) {
								// 业务逻辑错误
								onError(-1, "");
								return;
							}
							AsyncRequest.successCallback(callbackPop, resp);
						} catch (Throwable t) {
							
						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callbackPop, errno, errmsg);
					}
				}, true);
	}

	/**
	 * 获取手机号信息
	 * @param context
	 * @param callback
	 */
	public static void BusinessGetPhoneNumber(final Context context, final Callback callback) {
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		JSONObject param = new JSONObject();
		try {
		    // This request sends only device identifiers: IMEI, IMSI, serial number and Android
		    // ID. It uses no query parameters.
		    param.put("imei", DeviceIDUtils.getIMEI(context));
		    param.put("imsi", DeviceIDUtils.getIMSI(context));
		    param.put("serial_no", DeviceIDUtils.getSerialNo(context));
		    param.put("android_id", DeviceIDUtils.getAndroidID(context));
		} catch (JSONException e) {
		    e.printStackTrace();
		}

		String params = DesBase64Tool.desEncrypt(context, param.toString(), METHOD_BUSINESS_GET_PHONE_NUMBER);
		postParams.add(new BasicNameValuePair("params", params));

		AsyncRequest.requestPost(context, AsyncRequest.CONF_URL, METHOD_BUSINESS_GET_PHONE_NUMBER, null, postParams,
		null, null, new Callback() {
		    @Override
		    public void onSuccess(AsyncRequest.Resp resp) {
				try {
				    if(resp == null || !resp.isSuccess())
				    {
				    	onError(resp == null ? -1 : resp.errno, resp == null ? "" : resp.errmsg);
				    	return;
				    }
				    String jStr = "";
				    try {
							// Here the data is expected to be an encrypted string, not the JSON
							// object the other methods expect. If the cast fails, jStr stays empty
							// and the next check reports -1.
							jStr = (String) resp.data;
					} catch (Throwable e) {
					}
				    if(TextUtils.isEmpty(jStr))
				    {
				    	onError(-1, "");
				    	return;
				    }else{
				    	try {
				    		// The decrypted text replaces jStr, and that plain text becomes the
				    		// parsed data passed to the caller.
				    		jStr = DesBase64Tool.desDecrypt(context, jStr, METHOD_BUSINESS_GET_PHONE_NUMBER);
				    	} catch (Exception e) {
				    	    e.printStackTrace();
				    	    onError(-1, "");
				    	    return;
						}
				    }
				    resp.setDataParsed(jStr);
				    AsyncRequest.successCallback(callback, resp);
				} catch (Throwable t) {
				}
		    }

		    @Override
		    public void onError(int errno, String errmsg) {
		    	AsyncRequest.errorCallback(callback, errno, errmsg);
		    }
		}, true);
    }
	
	private static void setLocation(Context context, JSONObject json) {
		String lat = "";
		String lng = "";
		String alt = "";

		// A cached fix is used only if its timestamp is at most 300000 ms old. For example, a fix
		// 240000 ms old adds the real values as strings, and one 360000 ms old adds "0.0" for all
		// three. A stored time later than now gives a negative difference and also counts as
		// fresh. If LocationUtil throws, the exception is caught and the JSON may have no location
		// keys, or only some of them.
		long curTimeStamp = System.currentTimeMillis();
		try {
			long lastTimeStamp = LocationUtil.getTime(context);
			if(curTimeStamp - lastTimeStamp <= 5 * 60 * 1000) {
				lat = String.valueOf(LocationUtil.getLatitude(context));
				lng = String.valueOf(LocationUtil.getLongitude(context));
				alt = String.valueOf(LocationUtil.getAltitude(context));
				json.put("lat", lat);
				json.put("lng", lng);
				json.put("alt", alt);
			} else {
				json.put("lat", "0.0");
				json.put("lng", "0.0");
				json.put("alt", "0.0");
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * This builds the same params_g device payload as WiFiInfo and adds a params payload with the
	 * access point's BSSID, SSID and ad URL. Both are encrypted under the portal method name. An
	 * empty, non-null query list is passed, unlike the null used by most other methods.
	 */
	public static void BusinessPortal(final Context context, AccessPoint currentAp, final Callback callback) {
		ArrayList<NameValuePair> getParams = new ArrayList<NameValuePair>();
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		
		JSONObject geoJson = new JSONObject();
		try {
			geoJson.put("om", AndroidUtil.getLocalMacAddress(context));
			geoJson.put("rm", currentAp.bssid());

			setLocation(context, geoJson);
			geoJson.put("imei", DeviceIDUtils.getIMEI(context));
			geoJson.put("android_id", DeviceIDUtils.getAndroidID(context));
		} catch (Throwable e) {
			if (Constants.LOG_ENABLE && e != null) {
				e.printStackTrace();
			}
		}
		String params_g = DesBase64Tool.desEncrypt(context, geoJson.toString(), METHOND_BUSINESS_PORTAL);
		postParams.add(new BasicNameValuePair("params_g", params_g));
		
		JSONObject paramsJson = new JSONObject();
		try {
			paramsJson.put("mac", currentAp.bssid());
			paramsJson.put("ssid", currentAp.ssid());
			paramsJson.put("url", currentAp.getAdUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String params = DesBase64Tool.desEncrypt(context, paramsJson.toString(), METHOND_BUSINESS_PORTAL);
		postParams.add(new BasicNameValuePair("params", params));
		
		AsyncRequest.requestPost(context, AsyncRequest.CONF_URL, METHOND_BUSINESS_PORTAL, getParams, postParams, null, null, new Callback() {
			@Override
			public void onSuccess(AsyncRequest.Resp resp) {
				try {
					if (resp == null || !resp.isSuccess()) {
						onError(resp == null ? -1 : resp.errno, resp == null ? "" : resp.errmsg);
						return;
					}
					
					// The response must carry data whose string form is non-empty. For example,
					// data equal to "" is reported as -1, and otherwise the response is forwarded
					// unchanged.
					if (resp.data == null || TextUtils.isEmpty(resp.data.toString())) {
						onError(-1, "");
					} else {
						AsyncRequest.successCallback(callback, resp);
					}
				} catch (Throwable t) {
					// nothing to do.
				}
			}

			@Override
			public void onError(int errno, String errmsg) {
				AsyncRequest.errorCallback(callback, errno, errmsg);
			}
		}, true);
	}
	
	/**
	 * 获取wifi扫描结果
	 * 
	 * @param ctx
	 * @return
	 */
	public static String constructWiFiScanResult(Context ctx) {
		// This builds a local JSON string and sends nothing. The result has lat, lng and alt from
		// setLocation, plus "macs", an array of {"mac","ssid"} objects, one per scan result.
		JSONObject params = new JSONObject();
		JSONArray jarray = new JSONArray();

		try {
			// 位置信息
			setLocation(ctx, params);
			// The array is attached before it is filled. Because the object holds a reference to
			// the array, the entries added in the loop still appear in the output.
			params.put("macs", jarray);
			WifiManager wifiManager = (WifiManager) ctx
					.getSystemService(Context.WIFI_SERVICE);
			// If the scan lookup or the loop throws, the outer catch keeps whatever was already
			// built, so "macs" may be empty or partial.
			List<ScanResult> wsrs = wifiManager.getScanResults();
			for (ScanResult wsr : wsrs) {
				String mac = wsr.BSSID;
				String ssid = wsr.SSID;
				JSONObject object = new JSONObject();
				try {
					object.put("mac", mac);
					object.put("ssid", ssid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jarray.put(object);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String s = params.toString();
		Logger.e(TAG, "constructWiFiScanResult s " + s);

		return s;

	}
	
	/**
	 * 提交arp欺骗检测结果
	 * 
	 * @param ctx
	 * @param mac
	 * @param ssid
	 * @param cb
	 */
	public static void WiFiReportArpSpoof(Context ctx, String mac, String ssid,
			boolean arp, final Callback cb) {
		JSONObject paramsJson = new JSONObject();
		try {
			paramsJson.put("mac", mac);
			paramsJson.put("ssid", ssid);
			// The boolean is sent as the integer 1 or 0, unlike the string "1"/"0" used for
			// WiFiGetPwd's full flag.
			paramsJson.put("arp", arp ? 1 : 0);
		} catch (Exception e) {
			Logger.i(TAG, "error->" + e.getMessage());
		}

		String params = DesBase64Tool.desEncrypt(ctx, paramsJson.toString(),
				METHOD_WIFI_ARP_SPOOF);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("params", params));

		AsyncRequest.requestPost(ctx, AsyncRequest.API_URL,
				METHOD_WIFI_ARP_SPOOF, null, postParams, null, null,
				new Callback() {

					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							// Any response, successful or not, is logged and forwarded as success,
							// so the caller must check resp itself.
							Logger.d(TAG, "report arp ok");
							AsyncRequest.successCallback(cb, resp);
						} catch (Throwable t) {

						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						Logger.d(TAG, "report arp errno " + errno + " errmsg"
								+ errmsg);
						AsyncRequest.errorCallback(cb, errno, errmsg);
					}
				}, true);
	}
	
	/**
	 * httpcode 提交信息 
	 * @param context
	 * @param r_mac
	 * @param r_ssid
	 * @param httpcode
	 * @param callback
	 */
	public static void RouterUploadInfo(final Context context, String r_mac, String r_ssid,String httpcode, 
			String page, final Callback callback) {
		Logger.d(TAG, "RouterSetBatchInfo r_mac = " + r_mac + "  r_ssid = " + r_ssid);
		JSONObject paramsJson = new JSONObject();
		try {
			// These four values are encrypted together under the router upload method name and
			// sent as the only post parameter.
			paramsJson.put("r_mac", r_mac);
			paramsJson.put("r_ssid", r_ssid);
			paramsJson.put("httpcode", httpcode);
			paramsJson.put("page", page);
		} catch (Exception e) {
			Logger.i(TAG, "error->" + e.getMessage());
		}

		String params = DesBase64Tool.desEncrypt(context, paramsJson.toString(),
				METHOD_ROUTER_UPLOADINFO);
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("params", params));

		AsyncRequest.requestPost(context, AsyncRequest.API_URL,
				METHOD_ROUTER_UPLOADINFO, null, postParams, null, null,
				new Callback() {
					@Override
					public void onSuccess(AsyncRequest.Resp resp) {
						try {
							// Like the ARP report, this forwards the response without an isSuccess
							// check.
							AsyncRequest.successCallback(callback, resp);
						} catch (Throwable t) {
						}
					}

					@Override
					public void onError(int errno, String errmsg) {
						AsyncRequest.errorCallback(callback, errno, errmsg);
					}
				}, true);
	}
	
}
