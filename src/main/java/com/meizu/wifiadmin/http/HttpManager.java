/*
 * Sends form POSTs through clients from SslClientFactory and returns or reports the response body.
 * Each call adds an appv field to the caller's map and builds a signed request via
 * FormBodyBuilder. It then runs the request either blocking, returning the body text, or queued,
 * passing results to an ErrorCallback. One lazily created instance holds the factory and a shared
 * Gson.
 */
package com.meizu.wifiadmin.http;

import com.google.gson.Gson;
import com.meizu.wifiadmin.callback.ErrorCallback;
import com.meizu.wifiadmin.util.Logger2;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpManager {
    /**
     * Volatile so the double-checked getInstance sees a fully built instance; the second null
     * check inside the lock stops two threads from each creating one.
     */
    private static volatile HttpManager instance;
    private SslClientFactory sslFactory;
    private Gson gson;

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    private HttpManager() {
        sslFactory = SslClientFactory.getInstance();
        gson = new Gson();
    }

    public static HttpManager getInstance() {
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    public OkHttpClient createClient(long timeout) {
        return sslFactory.createClient(timeout);
    }

    public Gson getGson() {
        return gson;
    }

    public String postParams(String url, Map<String, String> params) throws IOException {
        // Uses a fresh client with a 10000 ms connect, read and write timeout.
        return postParams(sslFactory.createClient(10000L), url, params);
    }

    public String postParams(OkHttpClient client, String url, Map<String, String> params)
            throws IOException {
        // Returned as is, empty, on a non-success status or a failed body read; a failed
        // connection throws IOException instead.
        String json = "";
        // Writes into the caller's map, so the field stays there afterwards and is signed along
        // with the other values.
        params.put("appv", "6.3.2");
        HttpRequest2 httpRequest = sslFactory.newFormBuilder().setUrl(url).addParams(params).build();
        Response response = httpRequest.execute2(client);
        if (response != null && response.isSuccessful()) {
            try {
                json = response.body().string();
            } catch (IOException e) {
                Logger2.info("FreeWifiHttpHandler", "IOException : " + e.toString());
            } finally {
                // always release the response body
                if (response.body() != null) {
                    response.body().close();
                }
            }
        } else {
            // The failure branch also closes any body before logging.
            if (response != null && response.body() != null) {
                response.body().close();
            }
            Logger2.info("FreeWifiHttpHandler", "The postParams response failed : " + response);
        }
        return json;
    }

    public void postParamsAsync(String url, Map<String, String> params, final ErrorCallback callback) throws IOException {
        postParamsAsync(sslFactory.createClient(10000L),
                url, params, callback);
    }

    private void postParamsAsync(OkHttpClient client, String url, Map<String, String> params, final ErrorCallback callback)
            throws IOException {
        params.put("appv", "6.3.2");
        HttpRequest2 httpRequest = sslFactory.newFormBuilder().setUrl(url).addParams(params).build();
        Callback cb = new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Code 1 marks a transport failure with the exception text; every received
                // response uses code 0.
                callback.onError(1, e.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    String body = response.body().string();
                    try {
                        // A body that is not a JSON object, or lacks an int code, lands in the
                        // catch and reports a null body; the parsed code is only logged.
                        JSONObject object = (JSONObject) (new JSONTokener(body).nextValue());
                        int code = object.getInt("code");
                        Logger2.info("FreeWifiHttpHandler", "postParamsAsync the response is : " + code);
                        callback.onError(0, body);
                    } catch (Exception e) {
                        callback.onError(0, null);
                        Logger2.error("FreeWifiHttpHandler", "postParamsAsync : " + e);
                    }
                } else {
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                    callback.onError(0, null);
                }
            }
        };

        httpRequest.enqueue2(client, cb);
    }

    /**
     * Maps five known app names to distinct single-bit flags (1, 2, 4, 8, 16) so several can be
     * combined with OR; any other name, or null, gives 0.
     */
    public int getAppFlag(String appName) {
        if ("shareDream".equals(appName)) {
            return 0x2;
        } else if ("WifiMasterKey".equals(appName)) {
            return 0x4;
        } else if ("meizu".equals(appName)) {
            return 0x1;
        } else if("lemon".equals(appName)){
            return 0x8;
        } else if ("360wifi".equals(appName)){
            return 0x10;
        }
        return 0x0;
    }

}
