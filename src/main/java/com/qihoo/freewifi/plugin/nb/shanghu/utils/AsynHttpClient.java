/*
 * Runs HTTP GET and POST requests off the caller's thread. A lazily created singleton checks
 * connectivity and then posts each MsgStructure to a Handler on its own HandlerThread. There the
 * request runs on one shared DefaultHttpClient, and the result is reported through the
 * MsgStructure callbacks. Because a single looper serves all requests, they run one at a time in
 * the order they were submitted. With no connected network, onError fires at once on the calling
 * thread with ERROR_LOCAL. Otherwise the callbacks run on the worker thread, so callers must
 * switch threads before touching UI.
 */
package com.qihoo.freewifi.plugin.nb.shanghu.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class AsynHttpClient {
    
    private static final String TAG = TagUtils.Partner.getAsyncHttpClient();
    
    /**
     * Error codes passed to MsgStructure.onError: ERROR_LOCAL when no network is connected at
     * submit time, ERROR_UNKNOWN when no response came back, and ERROR_SERVER for a non-200 status
     * or an unreadable body.
     */
    public static final int ERROR_LOCAL = 1001;
    
    public static final int ERROR_LOCAL_PARAM = 1002;
    
    public static final int ERROR_SERVER = 1003;
    
    public static final int ERROR_UNKNOWN = 1004;

    private static AsynHttpClient sAsynHttpClient = null;
    
    /**
     * Static, but assigned in the constructor, which runs only through getInstance when no
     * instance exists yet.
     */
    private static HttpClient sHttpclient=null;
    
    private MsgSender mPostSender = null;
    
    private ConnectivityManager mCm = null; 

    /**
     * Requests time out after 10 seconds for connecting and 20 seconds waiting for data.
     */
    private AsynHttpClient(Context ctx) {
        mCm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);
        sHttpclient = new DefaultHttpClient(httpParams);
        
        // The thread must be started before getLooper, which blocks until the looper exists.
        HandlerThread workThread = new HandlerThread("AsyncHttpClient");
        workThread.start();
        Looper looper = workThread.getLooper();
        mPostSender = new MsgSender(looper);
    }

    /**
     * Only the first caller's Context is used; contexts passed later are ignored.
     */
    public static AsynHttpClient getInstance(Context ctx) {
        if (sAsynHttpClient == null) {
            sAsynHttpClient = new AsynHttpClient(ctx);
        }
        return sAsynHttpClient;
    }

    public void execHttpPost(MsgStructure msg) {
        if (!isConnected()) {
            msg.onError(ERROR_LOCAL, null);
        } else {
            // obtainMessage ties the message to mPostSender, so sendToTarget queues it on the
            // worker thread, and arg1 carries the HTTP method.
            Message newMsg = mPostSender.obtainMessage();
            newMsg.obj = msg;
            newMsg.arg1 = HttpUtil.METHOD_POST;
            newMsg.sendToTarget();
        }
    }
    
    public void execHttpGet(MsgStructure msg) {
        if (!isConnected()) {
            msg.onError(ERROR_LOCAL, null);
        } else {
            Message newMsg = mPostSender.obtainMessage();
            newMsg.obj = msg;
            newMsg.arg1 = HttpUtil.METHOD_GET;
            newMsg.sendToTarget();
        }
    }
    
    private boolean isConnected() {
        NetworkInfo ni = mCm.getActiveNetworkInfo();
        // A null active network means no network at all, which is treated as disconnected.
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }
    
    /**
     * Static form of the same check for callers that have only a Context and no instance.
     */
    public static boolean isConnect(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        return ni.isConnected();
    }

    static class MsgSender extends Handler {
        
        public MsgSender(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // obj must be the MsgStructure queued by execHttpPost or execHttpGet.
            MsgStructure req = (MsgStructure) msg.obj;
            
            HttpResponse response = null;
            try {
                Logger.e(TAG, TAG + " MsgSender req: " + (msg.arg1 == HttpUtil.METHOD_POST ? "POST " : "GET ") + req.requestUrl);
                // Any arg1 other than METHOD_POST is sent as a GET.
                if (msg.arg1 == HttpUtil.METHOD_POST) {
                    HttpPost hp = new HttpPost();
                    // The POST body is paramList form-encoded as UTF-8; the URL is used as given,
                    // and paramList is not used for GET.
                    hp.setEntity(new UrlEncodedFormEntity(req.paramList, "UTF-8"));
                    hp.setURI(new URI(req.requestUrl));
                    setHeader(hp, req.headerMap);
                    response = sHttpclient.execute(hp);
                } else {
                    HttpGet hg = new HttpGet();
                    hg.setURI(new URI(req.requestUrl));
                    setHeader(hg, req.headerMap);
                    response = sHttpclient.execute(hg);
                }
            } catch (ClientProtocolException e) {
                Logger.e(TAG, TAG + " MsgSender 1 ClientProtocolException: " + e.toString());
            } catch (UnsupportedEncodingException e) {
                Logger.e(TAG, TAG + " MsgSender 1 UnsupportedEncodingException: " + e.toString());
            } catch (IOException e) {
                Logger.e(TAG, TAG + " MsgSender 1 IOException: " + e.toString());
            } catch (URISyntaxException e) {
                Logger.e(TAG, TAG + " MsgSender 1 URISyntaxException: " + e.toString());
            }
            if (response == null) {
                Logger.e(TAG, TAG + " MsgSender HttpResponse is null, maybe no connection.");
                req.onError(ERROR_UNKNOWN, null);
            } else {
                boolean resultOK = true;
                String errorMsg = null;
                try {
                    // The body is read before the status is checked, so for a non-200 reply the
                    // server's text reaches onError as its description; on 200 the same variable
                    // holds the success body.
                    errorMsg = EntityUtils.toString(response.getEntity(), "UTF-8");
                    Logger.e(TAG, "MsgSender resp: " + errorMsg);
                    StatusLine sl = response.getStatusLine();
                    if (sl.getStatusCode() != HttpStatus.SC_OK) {
                        resultOK = false;
                    }
                } catch (ParseException e) {
                    Logger.e(TAG, "MsgSender 2 ParseException: " + e.toString());
                    resultOK = false;
                } catch (IOException e) {
                    Logger.e(TAG, "MsgSender 2 IOException: " + e.toString());
                    resultOK = false;
                }
                if (resultOK) {
                    // The String variant of onReceive is called and its return value is ignored;
                    // the JSONObject variant is not called here.
                    req.onReceive(errorMsg);
                } else {
                    req.onError(ERROR_SERVER, errorMsg);
                }
            }
        }
        
        private void setHeader(HttpRequestBase base, HashMap<String, String> header) {
            // The fixed User-Agent is set first, so a User-Agent entry in the header map replaces
            // it, because setHeader overwrites headers with the same name.
            base.setHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
            if (header != null && header.size() != 0) {
                Set<String> keys = header.keySet();
                for (String k : keys) {
                    base.setHeader(k, header.get(k));
                }
            }
        }
        
    }
    
}
