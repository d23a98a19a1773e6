/*
 * Listener for an asynchronous request: onSuccess receives the response, onError an error code and
 * message.
 */
package com.qihoo.freewifi.plugin.domain;

import com.qihoo.freewifi.plugin.network.AsyncRequest;

public interface Callback {
    void onSuccess(AsyncRequest.Resp resp);

    void onError(int code, String errMsg);
}
