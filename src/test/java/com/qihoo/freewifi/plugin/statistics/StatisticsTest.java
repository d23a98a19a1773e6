package com.qihoo.freewifi.plugin.statistics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;
import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.SdkHost;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

/** Statistics: sources on the synced whitelist are stored and, with debug off, uploaded on connect. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void withDebugOffCollectedEventsReachTheStatServerOnConnect() throws Exception {
        SdkHost host = CloudHost.start(CloudHost.WIFI);
        FreeHQWifiSDKBase.setIsUseLog(false);
        try {
            Collect.putControlCode(app, "10");
            String key = "stat-test-" + System.nanoTime();
            CollectEventHelper.onEvent(app, key);
            CloudHost.connectivityChange();
            SdkHost.idleUntil(() -> arrived(key).size() == 1 && Collect.queryEvents(app, "10", 10).stream()
                    .noneMatch(e -> key.equals(e.getKey())));
            assertEquals("10", arrived(key).get(0).get("src").getAsString());
        } finally {
            FreeHQWifiSDKBase.setIsUseLog(true);
            host.stop();
        }
    }

    @Test
    public void onlyWhitelistedSourcesAreStoredAndZeroDropsAll() {
        CloudHost.emptyStores();
        Collect.putControlCode(app, "10,13");
        for (String src : new String[] {"10", "11", "13"}) {
            CollectEventHelper.onEvent(app, src, "key" + src, null);
        }
        assertEquals(List.of("13", "10"), Collect.queryEvents(app, "10,11,13", 10).stream()
                .map(StatisticsEvent::getSrc).collect(Collectors.toList()));

        Collect.putControlCode(app, "0");
        CollectEventHelper.onEvent(app, "10", "key10", null);
        StatisticsUtil.getInstance(app).upload();
        assertEquals(0, Collect.count(app));
    }

    /** The events with this key that the stat server stored (its store outlives a run). */
    private static List<JsonObject> arrived(String key) {
        try {
            return AppServer.stored("stat_trace.jsonl").stream()
                    .filter(e -> key.equals(e.get("key").getAsString())).collect(Collectors.toList());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
