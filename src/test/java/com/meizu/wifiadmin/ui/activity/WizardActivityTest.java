package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.host.Launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    @Test
    public void agreementGatesStartWhichStoresTheFlagAndOpensThePicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher launcher = new Launcher();
        Activity wizard = launcher.launch(new Intent("com.meizu.wifiadmin.action.WIZARD_ACTIVITY"));
        Button start = wizard.findViewById(R.id.wa_launch_bt);
        assertFalse(start.isEnabled());
        ((CheckBox) wizard.findViewById(R.id.wa_protocol_checkbox)).performClick();
        assertTrue(start.isEnabled());

        TextView link = wizard.findViewById(R.id.wa_protocol_tv);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Activity protocol = launcher.launchStarted();
        assertTrue(protocol instanceof ProtocolActivity);
        StringBuilder asset = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("user_protocol.txt")))) {
            in.lines().forEach(line -> asset.append(line).append('\n'));
        }
        assertEquals(asset.toString(), ((TextView) protocol.findViewById(R.id.wa_protocol_content_tv)).getText().toString());
        protocol.finish();
        assertEquals(wizard, launcher.launchStarted());

        start.performClick();
        launcher.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("key_read_protocol", false));
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals("com.meizu.wifiadmin.action.FREE_WIFI_PICKER", picker.getAction());
        assertEquals("com.meizu.wifiadmin.ui.activity.WifiListActivity",
                app.getPackageManager().resolveActivity(picker, 0).activityInfo.name);
        assertTrue(wizard.isFinishing());
    }
}
