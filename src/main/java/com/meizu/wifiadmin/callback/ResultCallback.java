/*
 * Listener with separate hooks for a text result, a CheckInfo list, an Android Message, an error,
 * and completion.
 */
package com.meizu.wifiadmin.callback;

import android.os.Message;

import com.meizu.wifiadmin.model.CheckInfo;

import java.util.List;

public interface ResultCallback {

    void onResult(String result);

    void onListReady(List<CheckInfo> resultList);

    void onMessage(Message message);

    void onError(int errorCode, String message);

    void onFinish();
}
