/*
 * Describes one request for AsynHttpClient, namely its URL, form parameters and extra headers, and
 * receives the outcome: onError is required, and both onReceive variants default to doing nothing.
 */
package com.qihoo.freewifi.plugin.nb.shanghu.utils;

import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public abstract class MsgStructure {
    
    public String requestUrl; 
    
    public int type = 0;
    
    public long id = 0;
    
    public List<NameValuePair> paramList = null;
    
    public HashMap<String, String> headerMap = null;
    
    public String errorMessage;
    
    public abstract void onError(int errorType, Object desc);
    public void onReceive(JSONObject response) { };
    public boolean onReceive(String response) {return false; }
}
