package com.qihoo.freewifi.plugin.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;

import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 17: the example caller starts the popup service with its window; a partner network in the
 * scan pops it with the synced notice; the window's buttons connect (then the portal page opens)
 * or cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private PopupHost host;

    @Before
    public void setUp() throws Exception {
        host = new PopupHost();
        host.pop();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void partnerNetworkPopsWithTheSyncedNotice() {
        assertEquals(PopupHost.CAFE, host.window.shown.bssid());
        assertEquals(PopupHost.CAFE, ((AccessPoint) host.window.bundle.getParcelable(WifiPopWindow.KEY_AP)).bssid());
        assertEquals("发现免费WiFi：Cafe Aroma", host.window.text());
        assertEquals(3, host.window.bundle.getInt(WifiPopWindow.KEY_STYLE));
        assertEquals("PopUpState", host.settle());
    }

    @Test
    public void clickConnectConnectsAndOpensThePortalPage() {
        host.window.clickConnect();
        SdkHost.idleUntil(() -> cafeConfig() != null);
        host.settle();
        assertEquals(WifiPopWindow.CANCEL_TYPE_ALL, host.window.cancelled);
        WifiConfiguration config = cafeConfig();
        SdkHost.deviceConnected(host.app, "Cafe Aroma", PopupHost.CAFE, -50, config.networkId);
        SdkHost.idleUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.hotspot.example/cafe-aroma", browser.getDataString());
    }

    @Test
    public void cancelClosesThePopupAndTheMachineGoesIdle() {
        long before = System.currentTimeMillis();
        host.window.clickCancel();
        assertEquals("IdleState", host.settle());
        assertEquals(WifiPopWindow.CANCEL_TYPE_ALL, host.window.cancelled);
        assertTrue(PreferenceUtils.getLong(host.app, "pref_key_last_notification_time") >= before);
    }

    private WifiConfiguration cafeConfig() {
        for (WifiConfiguration config : host.wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"Cafe Aroma\"")) {
                return config;
            }
        }
        return null;
    }
}
