/*
 * Observer that receives the single-bit event codes dispatched by StateController.
 */
package com.meizu.wifiadmin.callback;

public interface StateObserver {

    void onStateChanged(int event);
}
