package com.qihoo.freewifi.plugin.avoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.example.hqcaller.PopupChooser;
import com.example.hqcaller.ShownPopWindow;
import com.qihoo.freewifi.plugin.FreeHQWifiSDK;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: a caller's AvoidChooser decides whether this app runs the plugin. */
@RunWith(RobolectricTestRunner.class)
public class AvoidChooserTest {
    private static final String PEER = "com.example.peer";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PopupChooser chooser = new PopupChooser(app, new ShownPopWindow(app), Collections.singletonList(PEER));

    @After
    public void tearDown() {
        chooser.dispose();
        FreeHQWifiSDKBase.mInstance = null;
    }

    /** After the random delay and the decision time, no peer has objected. */
    private void decide() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * AvoidChooser.TIME_DECISION));
    }

    @Test
    public void startedAloneStartsThePluginWithItsPopup() {
        chooser.start();
        decide();
        assertNotNull(FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_POP));
    }

    @Test
    public void backsOffWhenAPeerAnswersThatItRunsThePlugin() {
        AtomicInteger answered = new AtomicInteger();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent query) {
                Intent data = new Intent().putExtra(AvoidChooser.INTENT_KEY_TIMESTAMP, System.currentTimeMillis());
                PendingIntent pi = PendingIntent.getBroadcast(context, 7, data, PendingIntent.FLAG_IMMUTABLE);
                shadowOf(pi).setCreatorPackage(PEER);
                context.sendBroadcast(new Intent(AvoidChooser.BROADCAST_ACTION_RESPONSE_RUNNING)
                        .putExtra(AvoidChooser.INTENT_KEY_DATA, pi)
                        .putExtra(AvoidChooser.INTENT_KEY_DATA_BACKUP, data));
                answered.incrementAndGet();
            }
        }, new IntentFilter(AvoidChooser.BROADCAST_ACTION_REQUEST_QUERY));
        chooser.start();
        decide();
        assertEquals(1, answered.get());
        assertNull(FreeHQWifiSDK.getWifiService(FreeHQWifiSDK.SERVICE_TYPE_POP));
    }
}
