package com.example.hqcaller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.pop.WifiPopWindow;

/**
 * A caller's popup window: keeps what the plugin shows (the network and its bundle) and what it
 * closes, and its two buttons answer the plugin with the broadcasts it listens for.
 */
public class ShownPopWindow implements WifiPopWindow {
    private final Context mContext;
    public volatile AccessPoint shown;
    public volatile Bundle bundle;
    public volatile int cancelled = CANCEL_TYPE_NONE;

    public ShownPopWindow(Context context) {
        mContext = context;
    }

    @Override
    public void pop(AccessPoint ap, Bundle bundle) {
        this.bundle = bundle;
        cancelled = CANCEL_TYPE_NONE;
        shown = ap;
    }

    @Override
    public void cancel(int type) {
        cancelled = type;
    }

    /** The window's text: the message with the network's name. */
    public String text() {
        return String.format(bundle.getString(KEY_N_MESSAGE), shown.ssid());
    }

    public void clickConnect() {
        mContext.sendBroadcast(userAction("CLICKCONNECT").putExtra("key_accesspoint", shown)
                .putExtra("key_msg_from", 2)); // clicked in a window
    }

    public void clickCancel() {
        mContext.sendBroadcast(userAction("CANCELCONNECT"));
    }

    private Intent userAction(String action) {
        return new Intent(Constants.BROADCAST_ACTION_NOTIFY_HQ_WIFI).putExtra("USERACTION", action);
    }
}
