/*
 * Static HTTP helpers: the method constants that AsynHttpClient reads from Message.arg1, a URL
 * builder, a parameter helper and short-timeout clients that do not follow redirects. get302Loc
 * probes a fixed plain-HTTP URL and returns the Location header of a 301 or 302 reply. request
 * performs a single GET with 3-second timeouts and returns the raw response, or null on any
 * failure.
 */
package com.qihoo.freewifi.plugin.nb.shanghu.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
    
    public static final String PROTOCOL = "http";

    public static final int METHOD_GET = 1;
    
    public static final int METHOD_POST = 2;
    
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    public static final String TRY_URL = "http://www.baidu.com/favicon.ico";
    
    /**
     * Format template; %s must be filled in with String.format before use.
     */
    public static final String NEVER_REDIRECT_URL = "http://s%s.qhimg.com/!01fc2b8a/check.css";

    public static final int DEFAULT_SOCKET_TIMEOUT = 5 * 1000;

    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 3 * 1000;
    
    public static String buildGetUrl(final String host, final String path, List<NameValuePair> params) {
        // A port of -1 leaves the port out of the built URI.
        return buildGetUrl(host, -1, path, params);
    }

    public static String buildGetUrl(final String host, final int port, final String path, List<NameValuePair> params) {
        URI uri = null;
        try {
            String query = "";
            if (params != null && params.size() > 0) {
                // Example: params a=1 and b="x y" give the query "a=1&b=x+y".
                query = URLEncodedUtils.format(params, "UTF-8");
            }
            uri = URIUtils.createURI(HttpUtil.PROTOCOL, host, port, path, query, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // A URI syntax error yields an empty string, not null.
        return (uri == null ? "" : uri.toString());
    }
    
    /**
     * Null or empty values are skipped, so optional parameters drop out of the query.
     */
    public static void setParamValue(ArrayList<NameValuePair> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.add(new BasicNameValuePair(key, value));
        }
    }
    
    /**
     * Redirects are disabled so 3xx replies come back to the caller instead of being followed;
     * timeouts are 3 seconds for connecting and 5 seconds for reading.
     */
    public static DefaultHttpClient getShortConnClient() {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT_SHORT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
        httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        return httpClient;
    }
    
    public static String get302Loc() {
        HttpRequestBase httpRequest = new HttpGet();
        DefaultHttpClient httpClient = getShortConnClient();
        HttpResponse httpResponse = null;
        String nextPortalUrl = "";
        try {
            httpRequest.setURI(new URI(TRY_URL));
            httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The result is "" when the status is not 301 or 302 or the request fails, and null
            // when a redirect carries no Location header.
            if (statusCode == 302 || statusCode==301) {
                Header locHeader = httpResponse.getFirstHeader("Location");
                nextPortalUrl = (locHeader == null ? null : locHeader.getValue());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            if (e != null) {
                e.printStackTrace();
            }
        } finally {
            // Each call uses its own client, and shutting down its connection manager releases
            // that client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return nextPortalUrl;
    }
    
    public static HttpResponse request(String url){
        HttpResponse res = null;
        HttpGet httpGet = new HttpGet(Uri.parse(url).toString());
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
        httpGet.setHeader("User-Agent", USER_AGENT);
        try {
            // Every failure is swallowed and gives null; the response entity is left unread for
            // the caller.
            res = httpClient.execute(httpGet);
        } catch (Throwable e) {
        }
        return res;
    }
}
