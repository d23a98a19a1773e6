package com.qihoo.freewifi.plugin.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The popup's conditions and the state machine under it. A scan that meets the conditions leaves
 * the machine in Scanning (waiting to confirm); one that does not sends it back to Idle. The
 * hour rule reads the device's clock (Robolectric's, moved by the test); the day, interval and
 * daily rules read the wall clock, so the test sets what they compare with, in a time zone where
 * it is about noon.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupRulesTest {
    private static final long HOUR = 3600_000L;
    private final TimeZone zone = TimeZone.getDefault();
    private PopupHost host;

    @Before
    public void setUp() throws Exception {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        host = new PopupHost();
    }

    @After
    public void tearDown() {
        host.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void popsOnlyWithinTheListedHours() {
        Time now = new Time();
        now.setToNow();
        host.notice("n_hour", "[\"" + (now.hour + 1) + "-" + (now.hour + 2) + "\"]");
        assertEquals("IdleState", host.scan());
        host.notice("n_hour", "[\"" + (now.hour + 1) + "-" + (now.hour + 2) + "\", \"" + now.hour + "-" + (now.hour + 1) + "\"]");
        assertEquals("ScanningState", host.scan());
    }

    @Test
    public void popsOnlyOnTheListedDays() {
        host.notice("n_day", "[\"20000101\"]");
        assertEquals("IdleState", host.scan());
        host.notice("n_day", "[\"20000101\", \"" + new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime()) + "\"]");
        assertEquals("ScanningState", host.scan());
    }

    @Test
    public void waitsTheIntervalAfterTheLastClose() {
        host.lastClose(System.currentTimeMillis() - 3 * HOUR, 0);
        host.notice("n_interval", 4 * 3600);
        assertEquals("IdleState", host.scan());
        host.notice("n_interval", 2 * 3600);
        assertEquals("ScanningState", host.scan());
    }

    @Test
    public void popsAtMostTheDailyMaximumAndTwoHoursApart() {
        host.notice("n_interval", 1);
        host.notice("n_max_times", 2);
        host.lastClose(System.currentTimeMillis() - HOUR, 1);
        assertEquals("IdleState", host.scan());
        host.lastClose(System.currentTimeMillis() - 3 * HOUR, 2);
        assertEquals("IdleState", host.scan());
        host.lastClose(System.currentTimeMillis() - 3 * HOUR, 1);
        assertEquals("ScanningState", host.scan());
    }

    /** A check result that reaches Idle is kept and handled first after the next transition. */
    @Test
    public void checkResultDeferredInIdleDecidesTheNextScan() {
        host.machine.sendMessage(PopHSMNotifManager.CMD_CHECK_FAIL);
        assertEquals("IdleState", host.settle());
        assertEquals("IdleState", host.scan());
        assertEquals("ScanningState", host.scan());
    }

    /** PopUp leaves a Wi-Fi state change to its parent, which closes the window when Wi-Fi goes off. */
    @Test
    public void wifiTurnedOffClosesThePopupThroughTheParentState() {
        host.pop();
        host.wifi().setWifiEnabled(false);
        host.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("IdleState", host.settle());
        assertEquals(WifiPopWindow.CANCEL_TYPE_ALL, host.window.cancelled);
    }
}
