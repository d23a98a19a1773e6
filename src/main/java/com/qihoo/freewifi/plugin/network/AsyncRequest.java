/*
 * Sends HTTP GET and POST requests on a background thread with Apache HttpClient and hands each
 * result to a Callback on the main thread as a parsed Resp. The public requestGet and requestPost
 * methods lead into request, which starts a thread that runs _request. _request signs the URL
 * through SignUtils, adds headers and cookies, retries most 4xx and 5xx statuses, then
 * decompresses and classifies the body. A 200 reply that looks like HTML or has no errno field is
 * marked -302. When the server answers errno 1002, getUserConfig fetches fresh keys from KMC_URL
 * and stores them through SignUtils, and the original request is sent once more.
 */
package com.qihoo.freewifi.plugin.network;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.DesBase64Tool;
import com.qihoo.freewifi.plugin.utils.DeviceIDUtils;
import com.qihoo.freewifi.plugin.utils.SecurityUtils;
import com.qihoo.freewifi.plugin.utils.SignUtils;
import com.qihoo.freewifi.plugin.utils.VersionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method of this class itself is static. The only state shared between calls is held in the
 * public static fields below.
 */
public class AsyncRequest {
    private static final String TAG = "AsyncRequest";

    public static final boolean DEBUG_KMC = false;

    /**
     * This is the default errno and httpStatus of a Resp before any result is known. parseResponse
     * remaps a server errno of -1 to -100001, so this value keeps that meaning.
     */
    public static final int UNKNOWN_ERROR = -1;

    public static final String GET = "GET";
    public static final String POST = "POST";

    public static final String UTF8 = "UTF-8";

    /**
     * The value is in milliseconds. getHttpClient uses it for both the connect and the socket read
     * timeout, so one attempt can wait 30 s to connect and 30 s between reads.
     */
    public static final int DEFAULT_TIMEOUT = 30000;

    /**
     * The endpoints are assigned in the static initializer but are public and non-final, so other
     * code may replace them. getUserConfig posts to KMC_URL.
     */
    public static String API_URL;

    public static String KMC_URL;
    public static String CONF_URL;
    public static String STAT_URL;
    /**
     * AtomicBoolean lets these flags be read and written from the request threads and the main
     * thread without locking.
     */
    public static AtomicBoolean sIsServer514 = new AtomicBoolean(false);
    public static AtomicBoolean sIsServer59 = new AtomicBoolean(false);
    public static String errMsg59;

    static {
        API_URL = "http://api.hotspot.example/intf.php";
        KMC_URL = "https://kmc.hotspot.example/intf.php";
        CONF_URL = "http://conf.hotspot.example/intf.php";
        STAT_URL = "http://stat.hotspot.example/intf.php";
    }

    /**
     * Plain POST: the caller's callback gets the result directly, with no key refresh and no -302
     * translation. An HTML 200 reply therefore reaches onSuccess carrying errno -302.
     */
    public static void requestPost(Context context, String url, String apiMethod, List<NameValuePair> urlGetParams,
            List<NameValuePair> postParams, List<NameValuePair> headerParams, List<NameValuePair> cookies,
            Callback callback) {
        request(context, POST, url, apiMethod, urlGetParams, postParams, headerParams, cookies, callback);
    }

    /**
     * When isCheckSecretKey is true and the reply has errno 1002, keys are refreshed through
     * getUserConfig and the same GET is reissued with the flag false, so a refresh happens at most
     * once per call. Unlike requestPost, an errno of -302 is passed to onSuccess unchanged.
     */
    public static void requestGet(final Context ct, final String apiUrl, final String apiMethod, final List<NameValuePair> getParams,
            final List<NameValuePair> postParams, final List<NameValuePair> requestHeaders, final List<NameValuePair> cookies,
            final Callback callback, final boolean isCheckSecretKey) {
        request(ct, GET, apiUrl, apiMethod, getParams, postParams, requestHeaders, cookies, new Callback() {

            @Override
            public void onSuccess(Resp resp) {
                // Any exception thrown by the caller's callback is caught and dropped here, so it
                // never reaches the main looper.
                try {
                    // 通过resp.errno == 1002 判断密钥是否过期，密钥过期时会返回1002
                    if (isCheckSecretKey && isNeedUpdateSecretKey(resp)) {
                        getUserConfig(apiUrl, ct, new Callback() {

                            @Override
                            public void onSuccess(Resp resp) {
                                try {
                                    // Passing false means a second 1002 answer is delivered as a
                                    // success instead of starting another refresh.
                                    requestGet(ct, apiUrl, apiMethod, getParams, postParams, requestHeaders, cookies, callback, false);
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onError(int errno, String errmsg) {

                                AsyncRequest.errorCallback(callback, errno, errmsg);

                            }
                        });

                    } else {
                        AsyncRequest.successCallback(callback, resp);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onError(int errno, String errmsg) {

                AsyncRequest.errorCallback(callback, errno, errmsg);

            }
        });
    }

    /**
     * Follows the same flow as the key-checking requestGet, plus translation of -302 replies into
     * errors.
     */
    public static void requestPost(final Context ct, final String apiUrl, final String apiMethod,
            final List<NameValuePair> getParams, final List<NameValuePair> postParams,
            final List<NameValuePair> requestHeaders, final List<NameValuePair> cookies,
            final Callback callback, final boolean isCheckSecretKey) {
        request(ct, POST, apiUrl, apiMethod, getParams, postParams, requestHeaders, cookies, new Callback() {
            @Override
            public void onSuccess(Resp resp) {
                try {
                    if (isCheckSecretKey && isNeedUpdateSecretKey(resp)) {
                        getUserConfig(apiUrl, ct, new Callback() {

                            @Override
                            public void onSuccess(Resp resp) {
                                try {
                                    requestPost(ct, apiUrl, apiMethod, getParams, postParams, requestHeaders, cookies, callback, false);
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onError(int errno, String errmsg) {
                                AsyncRequest.errorCallback(callback, errno, errmsg);
                            }
                        });

                    } else if (resp.errno == -302) {
                        // A 200 reply that was HTML or lacked an errno field is turned into an
                        // error here; for example, a login page yields onError(-302,
                        // "RESP_CODE_REDIRECT"). This calls the wrapper's own onError, which
                        // forwards to the caller.
                        onError(resp.errno, "RESP_CODE_REDIRECT");
                    } else {
                        AsyncRequest.successCallback(callback, resp);
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            public void onError(int errno, String errmsg) {
                AsyncRequest.errorCallback(callback, errno, errmsg);
            }
        });
    }

    /**
     * Runs _request on a new thread, then posts the outcome to the main looper of ct, so callbacks
     * run on the main thread. Each call starts its own thread, so concurrent calls complete in no
     * fixed order.
     */
    private static void request(final Context ct, final String actionMethod, final String apiUrl,
            final String apiMethod, final List<NameValuePair> getParams,
            final List<NameValuePair> postParams, final List<NameValuePair> requestHeaders,
            final List<NameValuePair> cookies, final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                if (Constants.LOG_ENABLE) {
                    try {
                        Logger.d(TAG, "actionMethod = " + actionMethod + " apiUrl = " + apiUrl + " apiMethod = "
                                + apiMethod + " getParams = " + getParams
                                + " postParams = " + postParams);
                    } catch (Throwable e) {
                    }

                }
                final Resp resp = AsyncRequest._request(ct,
                        actionMethod, UTF8, apiUrl, apiMethod, getParams, postParams,
                        requestHeaders, cookies);

                if (callback != null) {
                    // Without a context there is no looper to post to, so the result is only
                    // logged and the callback is never invoked.
                    if (ct != null) {
                        new Handler(ct.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Success is decided by a non-empty body, not by errno. A 500
                                // reply leaves stringContent "" and errno -1, giving onError(-1,
                                // ""), while a 200 body with errno 1002 goes to onSuccess.
                                if (!TextUtils.isEmpty(resp.stringContent)) {
                                    callback.onSuccess(resp);
                                } else {
                                    callback.onError(resp.errno, resp.errmsg);
                                }
                            }
                        });
                    } else {
                        Logger.d(TAG, "context is null");
                    }
                }
            }
        }.start();
    }

    /**
     * Content-Type wins when present: text/html gives true, application/json gives false, and any
     * other type falls back to sniffing the body for a doctype or an html tag. The lookup uses the
     * exact key "Content-Type". A null or empty header map gives false even for an HTML body.
     */
    public static boolean isHtml(Map<String, String> header, String content) {
        boolean res = false;
        if (header != null && header.size() != 0) {
            if (Constants.DBG_ENABLE) {
                Logger.d(TAG, "header: " + header + " content: " + content);
            }

            String contentType = header.get("Content-Type");
            if (!TextUtils.isEmpty(contentType)) {
                if (contentType.toLowerCase().contains("text/html")) {
                    res = true;
                } else if (contentType.toLowerCase().contains("application/json")) {
                    res = false;
                } else {
                    if (!TextUtils.isEmpty(content)) {
                        if (content.startsWith("<!DOCTYPE html")
                                || content.startsWith("<!DOCTYPE HTML") || content.contains("<html")
                                || content.contains("<HTML")) {
                            res = true;
                        }
                    }
                }
            } else {
                if (!TextUtils.isEmpty(content)) {
                    if (content.startsWith("<!DOCTYPE html")
                            || content.startsWith("<!DOCTYPE HTML") || content.contains("<html")
                            || content.contains("<HTML")) {
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    /**
     * Makes up to three attempts with one client and returns a Resp whose errno encodes the
     * outcome. It holds the server's errno for JSON; -302 for HTML, non-JSON or a 301/302 status;
     * 1000002 for timeouts; 1000004 for other I/O errors; and -1 when nothing else set it.
     * apiMethod arrives as urlQueryParams and goes to SignUtils.getSignUrl with the GET params.
     */
    private static Resp _request(Context ct,
            String actionMethod, String charset, String urlString,
            String urlQueryParams, List<NameValuePair> params, List<NameValuePair> postParams,
            List<NameValuePair> requestHeaders, List<NameValuePair> cookies) {
        Resp resp = new Resp();
        boolean needRetry = false;
        DefaultHttpClient client = null;
        try {
            client = getHttpClient();
            int count = 0;
            do {
                HttpRequestBase requestBase = null;
                if (POST.equals(actionMethod)) {
                    requestBase = new HttpPost();
                } else {
                    requestBase = new HttpGet();
                }

                // build URL
                String encoding = null;
                // An empty charset falls back to UTF-8 for the form body, cookies and response
                // decoding. The raw charset still goes to getSignUrl.
                if (TextUtils.isEmpty(charset)) {
                    encoding = UTF8;
                } else {
                    encoding = charset;
                }

                try {
                    // GET ignores postParams. A null or empty list sends a POST with no entity.
                    if (POST.equals(actionMethod) && !isEmptyCollection(postParams)) {
                        ((HttpPost) requestBase).setEntity(new UrlEncodedFormEntity(postParams,
                                encoding));
                    }

                    String url = SignUtils.getSignUrl(ct, urlString, urlQueryParams, params, charset);
                    Logger.d(TAG, "reqUrl before: " + url);

                    URI requestURI = new URI(url);
                    requestBase.setURI(requestURI);

                    // Caller-supplied headers replace the defaults entirely. None of User-Agent,
                    // Accept or Accept-Encoding is added then.
                    if (requestHeaders == null) {
                        if (Constants.DBG_UA) {
                            requestBase.addHeader("User-agent", "360freewifi-debug");
                        } else {
                            requestBase.addHeader("User-Agent", "360freewifi");
                        }
                        requestBase.addHeader("Accept", "*/*");
                        requestBase.addHeader("Accept-Encoding", "gzip,deflate");
                    } else {
                        for (NameValuePair imp : requestHeaders) {
                            requestBase.addHeader(imp.getName(), imp.getValue());
                        }
                    }

                    // The Cookie header is skipped when genCookieString yields an empty string.
                    String cookieStr = SignUtils.genCookieString(cookies, encoding);
                    if (!TextUtils.isEmpty(cookieStr)) {
                        requestBase.addHeader("Cookie", cookieStr);
                    }
                    HttpResponse response = client.execute(requestBase);
                    StatusLine status = response.getStatusLine();
                    int responseStatus = status.getStatusCode();

                    Logger.d(TAG, "request : responseStatus " + responseStatus);

                    HashMap<String, String> responseHeaders = getResponseHeaders(response);

                    resp.httpStatus = responseStatus;
                    // Only a 200 reply reads a body. Every other status leaves stringContent
                    // empty, which request reports as an error.
                    if (responseStatus == HttpStatus.SC_OK) {
                        InputStream responseStream = null;
                        responseStream = response.getEntity().getContent();
                        // Both the header name and the value are matched exactly, since
                        // getResponseHeaders keeps names as the server sent them.
                        String contentEncoding = responseHeaders.get("Content-Encoding");
                        if ("gzip".equals(contentEncoding)) {
                            responseStream = new GZIPInputStream(responseStream);
                        } else if ("deflate".equals(contentEncoding)) {
                            responseStream = new InflaterInputStream(responseStream);
                        }

                        resp.stringContent = inputStreamToString(responseStream, encoding, true);

                        // Trace: a JSON body {"errno":0} keeps errno 0. A plain-text body fails
                        // JSON parsing (errno 2000001), leaves isOurServerJson false and so ends
                        // as -302.
                        if (isHtml(responseHeaders, resp.stringContent)) {
                            resp.errno = -302;
                        } else {
                            resp.parseResponse();
                            if (!resp.isOurServerJson) {
                                resp.errno = -302;
                            }
                        }
                        // A 200 reply always ends the loop.
                        needRetry = false;
                    } else if (resp.httpStatus == HttpStatus.SC_MOVED_PERMANENTLY
                            || resp.httpStatus == HttpStatus.SC_MOVED_TEMPORARILY) { // 页面重定向状态码
                        // Redirects are not followed (see getHttpClient), so this Resp carries
                        // errno -302 with an empty body.
                        resp.errno = -302;
                    } else if (resp.httpStatus < HttpStatus.SC_BAD_REQUEST || resp.httpStatus == 514) { // 不能包括400（BAD_REQUEST）
                        needRetry = false;
                    } else {
                        needRetry = true;
                    }

                } catch (SocketTimeoutException e) {
                    // The timeout catches must come before IOException, of which both are
                    // subclasses, or the compiler rejects them as unreachable.
                    resp.errno = 1000002;
                    if (Constants.LOG_ENABLE) {
                        e.printStackTrace();
                    }
                } catch (ConnectTimeoutException e) {
                    resp.errno = 1000002;
                    if (Constants.LOG_ENABLE) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    resp.errno = 1000004;
                    if (Constants.LOG_ENABLE) {
                        e.printStackTrace();
                    }
                } catch (URISyntaxException e) {
                    // A malformed signed URL leaves errno at -1.
                    if (Constants.LOG_ENABLE) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    if (null != e) {
                        if (Constants.LOG_ENABLE) {
                            e.printStackTrace();
                        }
                    }
                }
                // The count grows on every pass, including passes that end in an exception.
                count++;
            } while (needRetry && count < 3);
        } finally {
            // Each call builds its own client, so shutting down its connection manager releases
            // its connections after the last attempt.
            client.getConnectionManager().shutdown();
        }
        return resp;
    }

    /**
     * Decodes the whole stream with charset in 1024-char chunks until read reports the end. With
     * isClose it closes the stream it was given; for a GZIP or Inflater wrapper this also closes
     * the wrapped entity stream. If read throws, the method exits before closing.
     */
    public static String inputStreamToString(InputStream in, String charset, boolean isClose) throws IOException {
        StringBuilder out = new StringBuilder();

        InputStreamReader isr = new InputStreamReader(in, charset);
        char[] buff = new char[1024];

        int len;

        while ((len = isr.read(buff)) > 0) {
            out.append(buff, 0, len);
        }

        if (isClose) {
            in.close();
        }
        return out.toString();
    }

    /**
     * Header names are kept as sent. For repeated names such as Set-Cookie, only the last value
     * survives in the map.
     */
    private static HashMap<String, String> getResponseHeaders(HttpResponse response) {
        HashMap<String, String> headers = new HashMap<String, String>();
        Header[] responseHeaders = response.getAllHeaders();
        if (responseHeaders != null && responseHeaders.length > 0) {
            int headerSize = responseHeaders.length;
            for (int i = 0; i < headerSize; i++) {
                Header header = responseHeaders[i];
                String headerName = header.getName();
                String headerValue = header.getValue();
                headers.put(headerName, headerValue);
            }
        }
        return headers;
    }

    /**
     * A null callback is ignored.
     */
    public static void errorCallback(Callback callback, int error_code, String error_msg) {
        if (callback != null) {
            callback.onError(error_code, error_msg);
        }
    }

    /**
     * A null resp becomes onError(-1, "resp is null"), so onSuccess here always receives a Resp.
     */
    public static void successCallback(Callback callback, Resp resp) {
        if (callback != null) {
            if (resp == null) {
                callback.onError(UNKNOWN_ERROR, "resp is null");
            } else {
                callback.onSuccess(resp);
            }
        }
    }

    public static boolean isEmptyCollection(Collection<?> col) {
        return null == col || col.size() == 0;
    }

    /**
     * Each call returns a fresh client with 30 s connect and read timeouts. Automatic redirects
     * are off, so _request sees 301 and 302 statuses itself.
     */
    public static DefaultHttpClient getHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
        HttpClientParams.setRedirecting(params, false);
        return client;
    }

    /**
     * Errno 1002 from the server marks an expired key. A null resp never triggers a refresh.
     */
    public static boolean isNeedUpdateSecretKey(Resp resp) {
        if (resp != null) {
            return resp.errno == 1002;
        }
        return false;
    }

    /**
     * 获取用户信息
     */
    public static void getUserConfig(String url, final Context context, final Callback callback) {
        // Posts encrypted device details to KMC_URL as method Kmc.getUrl, decrypts the reply, and
        // stores the api, conf and stat keys via SignUtils before reporting success. Here url is
        // only checked for emptiness.
        if (TextUtils.isEmpty(url)) {
            errorCallback(callback, UNKNOWN_ERROR, "url is empty");
            return;
        }
        String urlString = KMC_URL;
        List<NameValuePair> urlPostParams = getUrlPostParams(url);
        if (urlPostParams == null || urlPostParams.isEmpty()) {
            errorCallback(callback, UNKNOWN_ERROR, "params is empty");
            return;
        }
        List<NameValuePair> urlGetParams = new ArrayList<NameValuePair>();
        // Parameter n carries the current time in milliseconds, so each request URL is distinct.
        urlGetParams.add(new BasicNameValuePair("n", String.valueOf(System.currentTimeMillis())));

        String urlMethod = "Kmc.getUrl";

        // This uses the plain requestPost, so a 1002 reply here cannot start another refresh.
        requestPost(context, urlString, urlMethod, urlGetParams, urlPostParams, null, null, new Callback() {

            @Override
            public void onSuccess(Resp resp) {
                // request only calls onSuccess with a non-empty body, so this check normally
                // passes.
                if (resp != null && !TextUtils.isEmpty(resp.stringContent)) {
                    String json = null;
                    try {
                        // The reply is decrypted with the same Kmc.getUrl label that
                        // getUrlPostParams used to encrypt the request.
                        json = DesBase64Tool.desDecrypt(context, resp.stringContent, "Kmc.getUrl");
                        if (TextUtils.isEmpty(json)) {
                            onError(-1, "json is empty");
                        } else {
                            saveKey(context, json);
                            successCallback(callback, resp);
                        }
                    } catch (Throwable e) {
                        // Failures in decryption or in saveKey, including a reply without a data
                        // object, end in onError(-1, "des exception").
                        if (e != null) {
                            e.printStackTrace();
                            Logger.e(TAG, "debug kmc throwable  " + e.getMessage());
                        }
                        onError(-1, "des exception");
                        return;
                    }
                }

            }

            // Each of api, conf and stat is stored only when present in data. getJSONObject throws
            // when data is missing, and the caller turns that into an error.
            private void saveKey(Context context, String json) throws JSONException {
                JSONObject jo = new JSONObject(json);
                JSONObject data = jo.getJSONObject("data");
                if (data != null) {
                    if (data.has("api")) {
                        String api_url = data.getString("api");
                        SignUtils.setSecretKey(context, SignUtils.SERVER.APISERVER, api_url);
                    }

                    if (data.has("conf")) {
                        String conf_url = data.getString("conf");
                        SignUtils.setSecretKey(context, SignUtils.SERVER.CONFSERVER, conf_url);
                    }

                    if (data.has("stat")) {
                        String stat_url = data.getString("stat");
                        SignUtils.setSecretKey(context, SignUtils.SERVER.STATSERVER, stat_url);
                    }
                }
            }

            @Override
            public void onError(int errno, String errmsg) {
                errorCallback(callback, errno, errmsg);
            }
        });
    }

    /**
     * Builds a JSON object with device identifiers, version code, channel, model and manufacturer,
     * asks for keys of the conf, api and stat systems, and encrypts it. A failure while filling
     * the JSON is logged, and the partly filled object is still encrypted. When encryption fails
     * or yields nothing, an empty list is returned, which getUserConfig reports as "params is
     * empty".
     */
    private static List<NameValuePair> getUrlPostParams(String url) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        JSONObject json = new JSONObject();
        try {
            json.put("m2", DeviceIDUtils.getIMEI2(FreeHQWifiSDKBase.getContext()));
            json.put("v", String.valueOf(VersionUtils.getVersionCode(FreeHQWifiSDKBase.getContext())));
            json.put("devtype", "android_sdk");
            json.put("auth_name", SecurityUtils.getAppAuthName());
            json.put("channel", Constants.CHANNEL);
            json.put("model", Build.MODEL);
            json.put("manufacturer", Build.MANUFACTURER);
            JSONArray array = new JSONArray();
            array.put("conf");
            array.put("api");
            array.put("stat");
            json.put("system", array);
        } catch (Throwable e) {
            if (e != null) {
                Logger.e(TAG, e.getMessage());
            }

        }
        String params = null;
        try {
            params = DesBase64Tool.desEncrypt(FreeHQWifiSDKBase.getContext(), json.toString(), "Kmc.getUrl");
        } catch (Throwable e) {
        }

        if (!TextUtils.isEmpty(params)) {
            nameValuePairs.add(new BasicNameValuePair("params", params));
            nameValuePairs.add(new BasicNameValuePair("auth_name", SecurityUtils.getAppAuthName()));
        }
        return nameValuePairs;
    }

    /**
     * Holds the result of one request. stringContent stays "" until a 200 body is read, and
     * request uses its emptiness to choose between onSuccess and onError.
     */
    public static class Resp {
        public String stringContent = "";
        public int errno = UNKNOWN_ERROR;
        public String errmsg = "";
        public Object data = null;
        public int consume;
        public int httpStatus = UNKNOWN_ERROR;

        /**
         * This class never fills this field; callers store their own decoded form through
         * setDataParsed.
         */
        public Object dataParsed = null;

        /**
         * True when the body parsed as JSON with an errno field. _request marks any other 200 body
         * as -302.
         */
        public boolean isOurServerJson;

        /**
         * Copies errno, errmsg, data and consume from the body when present; missing fields keep
         * their defaults. data keeps the raw JSON value, object, array or primitive. A server
         * errno of -1 becomes -100001 so it cannot be confused with UNKNOWN_ERROR, and invalid
         * JSON sets 2000001.
         */
        private void parseResponse() {
            try {
                JSONObject jo = new JSONObject(this.stringContent);

                isOurServerJson = jo.has("errno");

                if (jo.has("errno")) {
                    errno = jo.getInt("errno");
                    if (errno == UNKNOWN_ERROR) {
                        errno = -100001;
                    }
                }

                if (jo.has("errmsg")) {
                    errmsg = jo.optString("errmsg");
                }

                if (jo.has("data")) {
                    Object dataObj = jo.get("data");
                    data = dataObj;
                }

                if (jo.has("consume")) {
                    consume = jo.getInt("consume");
                }
            } catch (JSONException e) {
                this.errno = 2000001;
            }
        }

        /**
         * Only errno 0 counts as success. A reply with no errno field keeps -1 and is not a
         * success.
         */
        public boolean isSuccess() {
            return this.errno == 0;
        }

        public boolean isEmpty() {
            return TextUtils.isEmpty(this.stringContent);
        }

        public void setDataParsed(Object dataParsed) {
            this.dataParsed = dataParsed;
        }

        /**
         * Returns the raw body, or "" when the body is null or empty, so the result is never null.
         */
        @Override
        public String toString() {
            String res = null;
            if (isEmpty()) {
                res = "";
            } else {
                res = this.stringContent;
            }
            return res;
        }
    }

    /**
     * Holds a response body together with its headers.
     */
    public static class StringHeader {
        public String response;
        HashMap<String, String> header = new HashMap<String, String>();

        /**
         * Clears the stored map first and copies the given entries, so adding {A=1} and then {B=2}
         * leaves only B=2. Later changes to the argument are not seen.
         */
        public void addHeader(Map<String, String> header) {
            this.header.clear();
            this.header.putAll(header);
        }
    }
}
