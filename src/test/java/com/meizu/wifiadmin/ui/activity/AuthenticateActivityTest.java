package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.service.ValidNetworkUpdateService;
import com.meizu.wifiadmin.state.StateController;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateActivityTest {
    private static final String PHONE = "13800138000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final Launcher launcher = new Launcher();

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static boolean shown(Activity screen, int id, int text) {
        TextView tip = screen.findViewById(id);
        return tip.getVisibility() == View.VISIBLE && tip.getText().toString().equals(screen.getString(text));
    }

    /** Connected to "Home", whose password the device keeps to itself (the saved network has none). */
    private void feedHome() throws Exception {
        DeviceWifi.feed(app, new StringReader("{wifiEnabled: true, scanResults: [{ssid: 'Home', bssid: '02:00:00:00:00:20',"
                + " capabilities: '[WPA2-PSK-CCMP][ESS]', level: -48, frequency: 2437}],"
                + " configuredNetworks: [{ssid: 'Home', keyMgmt: 'WPA_PSK'}],"
                + " connection: {ssid: 'Home', bssid: '02:00:00:00:00:20', rssi: -48, frequency: 2437, ip: '127.0.0.2', gateway: '127.0.0.1'}}"));
    }

    /** The access point takes the network the app enabled if it carries the right password. */
    private boolean joinIfPasswordRight() {
        Pair<Integer, Boolean> enabled = shadowOf(wifi).getLastEnabledNetwork();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (enabled != null && enabled.second && "\"home-pass-1\"".equals(config.preSharedKey)) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("Home");
                shadowOf(info).setBSSID("02:00:00:00:00:20");
                shadowOf(info).setNetworkId(enabled.first);
                shadowOf(wifi).setConnectionInfo(info);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
                return true;
            }
        }
        return false;
    }

    @Test
    public void introduceOpensRegistrationWhichVerifiesTheCodeChecksThePasswordAndUploads() throws Exception {
        AppServer.start();
        feedHome();
        StateController.getInstance(app).setSupplicantError(0);
        launcher.hostService(ValidNetworkUpdateService.class);
        Activity introduce = launcher.launch(new Intent("com.meizu.wifiadmin.action.INTRODUCE_ACTIVITY"));
        View join = introduce.findViewById(R.id.join_button);
        assertTrue(join.isEnabled());
        join.performClick();
        // the tap is answered once the captive-portal check is done
        launcher.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity register = launcher.launchStarted();
        assertTrue(register instanceof AuthenticateActivity);

        type(register, R.id.business_name_edit, "CornerCafe");
        type(register, R.id.phone_number_exit, PHONE);
        int sent = AppServer.stored("sms_codes.jsonl").size();
        register.findViewById(R.id.get_verify_code).performClick();
        launcher.await(() -> storedSize("sms_codes.jsonl") > sent);
        String code = AppServer.lastSmsCode(PHONE);

        type(register, R.id.verify_code_exit, code.equals("000000") ? "111111" : "000000");
        View next = register.findViewById(R.id.next_button);
        next.performClick();
        launcher.await(() -> shown(register, R.id.verify_code_tip_text, R.string.wa_authenticate_verify_code_error));
        assertFalse(next.isEnabled());
        type(register, R.id.verify_code_exit, code);
        next.performClick();
        View password = register.findViewById(R.id.ap_password_layout);
        launcher.await(() -> password.getVisibility() == View.VISIBLE);

        type(register, R.id.wifi_password_edit, "home-pass-1");
        register.findViewById(R.id.agree_checkbox).performClick();
        int uploaded = AppServer.stored("reports.jsonl").size();
        register.findViewById(R.id.submit_button).performClick();
        launcher.await(this::joinIfPasswordRight);
        launcher.await(register::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(app.getString(R.string.wa_authenticate_ap_msg_submitted),
                ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        List<JsonObject> reports = AppServer.stored("reports.jsonl");
        assertEquals(uploaded + 1, reports.size());
        JsonObject fields = reports.get(uploaded).getAsJsonObject("fields");
        assertEquals(PHONE, fields.get("phone").getAsString());
        assertTrue(fields.get("network_info").getAsString().contains("CornerCafe"));
    }

    @Test
    public void businessNameTakesLettersAndDigitsAndPhoneNeedsElevenDigits() throws Exception {
        DeviceWifi.feed(app, new File("stubs/device/wifi.json"));
        launcher.hostService(ValidNetworkUpdateService.class);
        Activity register = launcher.launch(new Intent("com.meizu.wifiadmin.action.AUTHENTICATE_ACTIVITY"));
        EditText name = register.findViewById(R.id.business_name_edit);
        View getCode = register.findViewById(R.id.get_verify_code);
        View next = register.findViewById(R.id.next_button);

        name.setText("Corner Cafe");
        assertEquals("", name.getText().toString());
        name.setText("Caf\u00e92024abcdefghijklmnopqrstuvwxyz");
        assertEquals("Caf\u00e92024abcdefghijklmnopqrstuv", name.getText().toString());

        type(register, R.id.phone_number_exit, "1380013800");
        assertFalse(getCode.isEnabled());
        type(register, R.id.verify_code_exit, "123456");
        assertFalse(next.isEnabled());
        type(register, R.id.phone_number_exit, "13800138000");
        assertTrue(getCode.isEnabled());
        assertTrue(next.isEnabled());
        name.setText("");
        assertFalse(next.isEnabled());
    }

    private static int storedSize(String file) {
        try {
            return AppServer.stored(file).size();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
