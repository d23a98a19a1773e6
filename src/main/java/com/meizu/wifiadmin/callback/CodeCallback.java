/*
 * Listener with one method that receives an integer code.
 */
package com.meizu.wifiadmin.callback;

public interface CodeCallback {

    void onCode(int errorCode);
}
