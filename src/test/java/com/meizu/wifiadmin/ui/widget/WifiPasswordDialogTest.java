package com.meizu.wifiadmin.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.model.AccessPoint2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiPasswordDialogTest {
    private WifiPasswordDialog dialog;
    private EditText password;

    private void open(int security) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccessPoint2 ap = new AccessPoint2();
        ap.setSsid("Office");
        ap.setSecurity(security);
        dialog = new WifiPasswordDialog(activity, (d, which) -> { }, ap, null);
        dialog.show();
        password = dialog.findViewById(R.id.password_view);
    }

    private boolean okEnabled(String text) {
        password.setText(text);
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
    }

    @Test
    public void wepNeedsAKeyAndTakesTenHexDigitsRaw() {
        open(1);
        assertFalse(okEnabled(""));
        assertTrue(okEnabled("abc"));
        assertEquals("\"abc\"", dialog.buildWifiConfiguration().wepKeys[0]);
        password.setText("0123456789");
        WifiConfiguration config = dialog.buildWifiConfiguration();
        assertEquals("0123456789", config.wepKeys[0]);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void wpaNeedsEightCharactersAndTakesSixtyFourHexDigitsRaw() {
        open(2);
        assertFalse(okEnabled("1234567"));
        assertTrue(okEnabled("12345678"));
        assertEquals("\"12345678\"", dialog.buildWifiConfiguration().preSharedKey);
        String hex = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        password.setText(hex);
        WifiConfiguration config = dialog.buildWifiConfiguration();
        assertEquals(hex, config.preSharedKey);
        assertEquals("\"Office\"", config.SSID);
    }
}
