/*
 * Wraps one POST request built at construction and sends it with a caller-supplied client, either
 * blocking or queued.
 */
package com.meizu.wifiadmin.http;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpRequest2 {
    private Request request;

    HttpRequest2(String url, RequestBody body) {
        request = new Request.Builder().url(url).post(body).build();
    }

    public void enqueue2(OkHttpClient client, Callback callback) {
        // A new Call is made each time, so the same request can be sent repeatedly.
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    public Response execute2(OkHttpClient client) throws IOException {
        Call call = client.newCall(request);
        return call.execute();
    }
}
