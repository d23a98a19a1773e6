package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.wifiadmin.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, opened from the list screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingActivityTest {

    @After
    public void defaultUpdateData() {
        System.clearProperty("update.data");
    }

    private static PreferenceFragment openSettings(ListHost host) {
        shadowOf(host.list).clickMenuItem(100);
        Activity settings = host.top();
        assertTrue(settings instanceof WifiSettingActivity);
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row, as the user does. */
    private static void tap(ListHost host, PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        Preference preference = settings.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        host.launcher.idle();
    }

    @Test
    public void notificationSwitchHidesAndShowsTheStatusNotification() throws Exception {
        ListHost host = new ListHost().listed();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(nm).getNotification(100) != null);
        PreferenceFragment settings = openSettings(host);

        tap(host, settings, "key_notification_icon");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("key_notification_icon", true));
        assertNull(shadowOf(nm).getNotification(100));

        tap(host, settings, "key_notification_icon");
        host.service.startSecureDetect();
        host.await(() -> shadowOf(nm).getNotification(100) != null);
    }

    @Test
    public void checkVersionReportsTheUpdateServersAnswer() throws Exception {
        ListHost host = new ListHost();
        PreferenceFragment settings = openSettings(host);
        assertEquals("Current version 6.3.2", settings.findPreference("key_check_version").getSummary().toString());

        tap(host, settings, "key_check_version");
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wa_dialog_guide_tv) != null);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.wa_setting_current_version_latest),
                ((TextView) latest.findViewById(R.id.wa_dialog_guide_tv)).getText().toString());

        File newer = File.createTempFile("latest", ".json");
        Files.writeString(newer.toPath(), "{\"versionName\": \"6.4.0\", \"description\": \"Faster lists\"}");
        System.setProperty("update.data", newer.getPath());
        tap(host, settings, "key_check_version");
        host.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Faster lists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
