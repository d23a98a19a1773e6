/*
 * Listener that receives an integer error code with a message.
 */
package com.meizu.wifiadmin.callback;

public interface ErrorCallback {

    void onError(int errorCode, String message);
}
