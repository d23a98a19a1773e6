/*
 * Shows one dialog warning that a WiFi network is risky and, if the user confirms, removes that
 * network from the device. onCreate styles the window and fetches the WifiManager before it calls
 * readIntent, which builds the message and shows the dialog. The network id read from the intent
 * stays in a field, where the confirm button's listener reads it. Any dismissal of the dialog
 * finishes the activity, so the activity lasts only as long as its dialog.
 */
package com.meizu.wifiadmin.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alnovia.netadmin.common.reflect.WifiManagerReflect;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.util.Logger2;

/**
 * Show the tip of network risk
 */

public class NetworkRiskTipActivity extends BaseActivity {
    /**
     * Set in onCreate before readIntent shows the dialog, so it is ready by the time the positive
     * button can be pressed.
     */
    private WifiManager wifiManager;
    /**
     * -1 means the intent carried no network id, and the confirm listener then skips every
     * WifiManager call.
     */
    private int networkId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowStyle(1);
        // With a dim amount of 0 the dialog window darkens nothing behind it.
        getWindow().setDimAmount(0.0f);
        // The mask covers both flags but the value holds only ALT_FOCUSABLE_IM, so that flag is
        // set and FLAG_NOT_FOCUSABLE is cleared.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        wifiManager = (WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE);
        readIntent();
    }

    /**
     * Read information from the launch intent
     */
    private void readIntent() {
        final Intent intent = getIntent();
        final String ssid = intent.getStringExtra("ssid");
        // A missing extra falls back to -1. A missing ssid comes back as null and is still passed
        // into the formatted summary.
        networkId = intent.getIntExtra("network_id", -1);
        // The dialog is built and shown straight from the intent data, so readIntent must run
        // after wifiManager is assigned.
        showDialog(getString(R.string.wa_tip_network_risk_dangerous_dialog_summary, ssid));
    }

    /**
     * Construct a view for confirming whether do not connect to the WiFi
     */
    private View createDialogView(String message) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.wa_simpal_dialog_layout, null);
        TextView messageTv = (TextView) dialogView.findViewById(R.id.wa_dialog_guide_tv);
        messageTv.setText(message);
        return dialogView;
    }

    /**
     * Show the dialog to ask whether forget or connect to the WiFi
     */
    private void showDialog(String message) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setView(createDialogView(message))
                .setNegativeButton(R.string.wa_tip_network_risk_dangerous_dialog_negative_button, null)
                .setPositiveButton(R.string.wa_tip_network_risk_dangerous_dialog_positiv_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The network is first disabled, then the current connection is
                                // dropped, and only then is the saved configuration forgotten
                                // through the reflection helper.
                                if (networkId != -1) {
                                    Logger2.info("NetworkRiskTipActivity", "Forget the network : " + networkId);
                                    wifiManager.disableNetwork(networkId);
                                    wifiManager.disconnect();
                                    WifiManagerReflect.forget(wifiManager, networkId);
                                }
                            }
                        }).create();

        // Finishing here covers both buttons and the back key, because each of them dismisses the
        // dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.setCancelable(true);
        // The back key still cancels the dialog, since it is cancelable, but a tap outside it does
        // nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
