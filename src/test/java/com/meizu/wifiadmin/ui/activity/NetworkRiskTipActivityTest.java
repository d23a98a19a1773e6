package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.service.ForgettingWifiManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForgettingWifiManager.class)
public class NetworkRiskTipActivityTest {
    @Test
    public void riskTipWarnsAndConfirmedForgetsTheNetwork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        int home = wifi.getConnectionInfo().getNetworkId();
        Launcher launcher = new Launcher();
        Activity tip = launcher.launch(new Intent("com.meizu.wifiadmin.action.RISK_TIP_ACTIVITY")
                .putExtra("ssid", "Home").putExtra("network_id", home)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wa_tip_network_risk_dangerous_dialog_summary, "Home"),
                ((TextView) dialog.findViewById(R.id.wa_dialog_guide_tv)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        launcher.idle();

        assertTrue(wifi.getConfiguredNetworks().isEmpty());
        assertTrue(tip.isFinishing());
    }
}
