/*
 * Builds request objects and a client for the Apache HTTP library and extracts a target URL from a
 * jump link. createHttpClient fixes timeouts and the user agent, while createHttpRequest picks GET
 * or POST and attaches the system proxy only on non-Wi-Fi connections.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.text.TextUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtilsPop {
	public static final String TAG = HttpUtilsPop.class.getSimpleName();
	
	/**
	 * 用于http请求的头
	 */
	private static final String CLIENT_AGENT = "";

	public static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		
		// Default connection and socket timeout of 20 seconds.  Tweak to taste.  
		HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);  
		// The read timeout equals the 20-second connect timeout, and the socket buffer is 8192
		// bytes.
		HttpConnectionParams.setSoTimeout(params, 20 * 1000);  
		HttpConnectionParams.setSocketBufferSize(params, 8192);  
		
		// Set the specified user agent.  
		HttpProtocolParams.setUserAgent(params, CLIENT_AGENT);
		DefaultHttpClient client = new DefaultHttpClient(params);
        
        return client;
	}

	/**
	 * The caller chooses T; it must be HttpGet when isGet is true and HttpPost otherwise, or the
	 * assignment at the call site throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createHttpRequest(Context cx, String strURL, boolean isGet, boolean accpetGzip) {
	    // 根据网络类型获取proxy等
	    boolean bUseProxy = false;
	    String host = null;
	    int port = -1;
	    ConnectivityManager cm = (ConnectivityManager)cx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
	    // No active network or a Wi-Fi network means a direct connection; on other networks the
	    // system proxy is used only when it has a host and a positive port.
	    if (ni == null || ni.getType() == ConnectivityManager.TYPE_WIFI) {
            bUseProxy = false;
	    } else {
	        host = Proxy.getHost(cx);
	        port = Proxy.getPort(cx);
	        if (host != null && port > 0) {
	            bUseProxy = true;
	        }
	    }
	    
	    HttpRequest httpRequest;
	    if (isGet) {
		    httpRequest = new HttpGet(strURL);
	    } else {
	        httpRequest = new HttpPost(strURL);
	    }
	    
	    if (bUseProxy) {
	        HttpHost httpHost = new HttpHost(host, port);
	        // The proxy is set on this request's own parameters, so it applies to this request and
	        // not to the client as a whole.
	        ConnRouteParams.setDefaultProxy(httpRequest.getParams(), httpHost);
	    }
	    
        if(accpetGzip){  
            httpRequest.addHeader("Accept-Encoding", "gzip");  
        }
		
		return (T)httpRequest;
	}
	
	/**
     * 解析跳转地址中的url参数，提取真实页面地址
     * 
     * @param jumpUrl 跳转地址
     * @return 返回真实的跳转地址，解析失败时返回原地址
     */
    public static String parseDirectUrl(String jumpUrl) {
        String destUrl = jumpUrl;
        try {
            Uri uri = Uri.parse(jumpUrl);
            String urlString = uri.getQueryParameter("url");
            if (!TextUtils.isEmpty(urlString)) {
                destUrl = urlString;
            }
        } catch (Exception e) {
        }
        return destUrl;
    }
}
