package com.meizu.wifiadmin.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meizu.ptrpullrefreshlayout.PtrPullRefreshLayout;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.adapter.ItemViewHolder;
import com.meizu.wifiadmin.host.DeviceWifi;
import com.meizu.wifiadmin.host.Launcher;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.service.ForgettingWifiManager;
import com.meizu.wifiadmin.service.HandleApService;
import com.meizu.wifiadmin.ui.widget.WifiPasswordDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The list screen's jobs from the launcher, on the start's device (stubs/device/wifi.json). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ForgettingWifiManager.class)
public class WifiListActivityTest {

    @Test
    public void launcherOpensTheWizardOnFirstRunAndTheListAfterIt() throws Exception {
        Launcher.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        Launcher launcher = new Launcher();
        launcher.hostService(HandleApService.class);
        launcher.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity wizard = launcher.launchStarted();
        assertTrue(wizard instanceof WizardActivity);
        wizard.findViewById(R.id.wa_protocol_checkbox).performClick();
        wizard.findViewById(R.id.wa_launch_bt).performClick();
        assertTrue(launcher.launchStarted() instanceof WifiListActivity);
    }

    @Test
    public void listShowsTheNetworksGroupedFreeOpenOtherWithScoresUnderTheHeader() throws Exception {
        ListHost host = new ListHost().listed();
        ListAdapter adapter = host.listView().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            rows.add(item == null ? "#" + ((TextView) adapter.getView(i, null, host.listView())).getText()
                    : ((AccessPoint2) item).getSsid());
        }
        assertEquals(Arrays.asList("#Free Wi-Fi", "Cafe-Free", "Lemon-Tea", "Dream-Net", "Station Lounge",
                "#Open networks", "Cafe Guest", "#Other networks", "Office", "Old Router"), rows);
        ItemViewHolder free = (ItemViewHolder) adapter.getView(1, null, host.listView()).getTag();
        assertEquals(View.VISIBLE, free.ratingBar.getVisibility());
        assertEquals(5f, free.ratingBar.getRating(), 0f);
        assertEquals("Corner Cafe", free.descText.getText().toString());
        ItemViewHolder other = (ItemViewHolder) adapter.getView(8, null, host.listView()).getTag();
        assertEquals(View.INVISIBLE, other.ratingBar.getVisibility());
        assertEquals("Home", ((TextView) host.list.findViewById(R.id.wa_connected_state_title)).getText().toString());
    }

    @Test
    public void tappingAnOpenNetworkConnectsIt() throws Exception {
        ListHost host = new ListHost().listed();
        host.tap("Cafe Guest");
        WifiConfiguration config = host.configured("Cafe Guest");
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        host.await(() -> host.wifi.getConnectionInfo().getNetworkId() == config.networkId);
        assertEquals("Cafe Guest", ((TextView) host.list.findViewById(R.id.wa_connected_state_title)).getText().toString());
    }

    @Test
    public void securedNetworkAsksForAPasswordRefusingAShortOne() throws Exception {
        ListHost host = new ListHost().listed();
        host.tap("Office");
        WifiPasswordDialog dialog = (WifiPasswordDialog) ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.password_view);
        password.setText("1234567");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        password.setText("office-pass");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.launcher.idle();
        WifiConfiguration config = host.configured("Office");
        assertEquals("\"office-pass\"", config.preSharedKey);
        host.await(() -> host.wifi.getConnectionInfo().getNetworkId() == config.networkId);
    }

    @Test
    public void connectedNetworkOffersDisconnectAndIsForgotten() throws Exception {
        ListHost host = new ListHost().listed();
        assertNotNull(host.configured("Home"));
        host.list.findViewById(R.id.wa_manual_disconnect_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.wa_wifi_remove_ap_dialog_title),
                ((TextView) dialog.findViewById(R.id.wa_dialog_guide_tv)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> host.configured("Home") == null);
        assertEquals(View.GONE, host.list.findViewById(R.id.wa_detect_state_summary).getVisibility());
    }

    @Test
    public void pullingTheListQueriesTheFreeNetworksAgain() throws Exception {
        ListHost host = new ListHost().listed();
        // A network the free-Wi-Fi servers know comes into range; only a query can tell it is free.
        // The device's clock stands still, so no scan starts one.
        List<ScanResult> scan = new ArrayList<>(host.wifi.getScanResults());
        scan.add(DeviceWifi.scan("Lemon-WEP", "02:00:00:00:08:02", "[WEP][ESS]", -60, 2412));
        shadowOf(host.wifi).setScanResults(scan);

        PtrPullRefreshLayout pull = host.list.findViewById(R.id.wa_free_wifi_pull_refresh_view);
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60},
                {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        }
        host.await(() -> host.position("Lemon-WEP") > 0 && host.position("Lemon-WEP") < host.position("Cafe Guest"), 0);
    }

    @Test
    public void wifiOffShowsTheTurnOnButtonWhichTurnsItOn() throws Exception {
        ListHost host = new ListHost("{\"wifiEnabled\": false}");
        assertEquals(View.VISIBLE, host.list.findViewById(R.id.wa_wifi_disabled_tip_layout).getVisibility());
        assertEquals(View.INVISIBLE, host.list.findViewById(R.id.wa_wifi_enabled_layout).getVisibility());
        host.list.findViewById(R.id.wa_wifi_enable_bt).performClick();
        assertTrue(host.wifi.isWifiEnabled());
    }

    @Test
    public void statusNotificationShowsTheStateAndOpensTheListWhenTapped() throws Exception {
        ListHost host = new ListHost().listed();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(nm).getNotification(100) != null);
        Notification notification = shadowOf(nm).getNotification(100);
        assertEquals("Home", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The app goes to the background; the user taps the notification.
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                host.app.getPackageName(), 1, new String[]{host.app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(process));
        notification.contentIntent.send();
        host.launcher.idle();
        Activity top = host.top();
        assertTrue(top instanceof WifiListActivity);
        assertNotSame(host.list, top);
        assertEquals(0, top.getIntent().getIntExtra("wa_launcher_source", 1));
    }

    @Test
    public void headerFollowsTheWifiStateAndTheDetectResult() throws Exception {
        ListHost host = new ListHost().listed();
        WifiListActivity list = host.list;
        TextView title = list.findViewById(R.id.wa_connected_state_title);
        TextView summary = list.findViewById(R.id.wa_detect_state_summary);
        AccessPoint2 office = (AccessPoint2) host.listView().getAdapter().getItem(host.position("Office"));

        list.onData(4, office);
        assertEquals("Office", title.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.wa_wifi_connecting_loading_view).getVisibility());
        assertEquals(View.GONE, summary.getVisibility());
        list.onData(5, office);
        assertEquals(View.INVISIBLE, list.findViewById(R.id.wa_wifi_connecting_loading_view).getVisibility());
        assertEquals(host.app.getString(R.string.wa_wifi_detecting), summary.getText().toString());

        int[] results = {0, 1, -1, 2, 4, 8, 6};
        int[] texts = {R.string.na_detect_result_safe, R.string.na_detect_result_risk, R.string.wa_wifi_unvailable,
                R.string.wa_wifi_detect_text_arp, R.string.wa_wifi_detect_text_phishing,
                R.string.wa_wifi_detect_text_dns, R.string.wa_wifi_detect_text_dangerous};
        for (int i = 0; i < results.length; i++) {
            list.onData(9, results[i]);
            assertEquals(host.app.getString(texts[i]), summary.getText().toString());
        }
        list.onData(9, 16);
        assertEquals(host.app.getString(R.string.wa_wifi_goto_authenticate),
                ((TextView) list.findViewById(R.id.wa_depth_page_entrance_text)).getText().toString());

        list.onData(6, null);
        assertEquals(View.GONE, summary.getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.wa_handle_free_wifi_bt).getVisibility());
        list.onData(2, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.wa_wifi_disabled_tip_layout).getVisibility());
        list.onData(1, null);
        assertEquals(View.VISIBLE, list.findViewById(R.id.wa_wifi_enabled_layout).getVisibility());
    }
}
