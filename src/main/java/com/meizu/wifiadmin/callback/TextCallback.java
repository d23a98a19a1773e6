/*
 * Listener with one method that receives a text value.
 */
package com.meizu.wifiadmin.callback;

public interface TextCallback {

    void onText(String text);
}
