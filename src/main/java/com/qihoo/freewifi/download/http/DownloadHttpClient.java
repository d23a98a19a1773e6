package com.qihoo.freewifi.download.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

/**
 * One HTTP client per download, sending the task's user agent. Redirect handling is set by the
 * task through getParams(); close() releases the connections.
 */
public final class DownloadHttpClient {

    private static final int TIMEOUT = 30 * 1000;

    private final DefaultHttpClient mClient;

    private DownloadHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        HttpProtocolParams.setUserAgent(params, userAgent);
        mClient = new DefaultHttpClient(params);
    }

    public static DownloadHttpClient newInstance(String userAgent) {
        return new DownloadHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return mClient.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
