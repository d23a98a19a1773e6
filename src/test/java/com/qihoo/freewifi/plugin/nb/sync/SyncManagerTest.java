package com.qihoo.freewifi.plugin.nb.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.SdkHost;
import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.nb.NBListManager;
import com.qihoo.freewifi.plugin.nb.auto.AutoConnectWiFiFinder;
import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.nb.auto.BusinessStrategyInfo;
import com.qihoo.freewifi.plugin.utils.DeviceIDUtils;
import com.qihoo.freewifi.plugin.utils.MD5Utils;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.server.AppServer;
import standin.server.PluginConf;
import standin.server.PluginServer;

/** Cloud sync on a connectivity change: config, partner list, mobile number, filter downloads, recognition. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private SdkHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void connectSyncsConfigAndPartnersDownloadsFiltersAndRecognizesNetworks() throws Exception {
        host = CloudHost.start(CloudHost.WIFI);
        CloudHost.connectivityChange();
        BusinessInfoDBHelper db = BusinessInfoDBHelper.getInstance(host.app);
        AutoConnectWiFiFinder finder = FreeHQWifiSDKBase.getInstance().getWifiFinder();
        SdkHost.idleUntil(() -> db.getDownloadedList().size() == 2 && hqFile().isFile() && finder.isHQLoaded()
                && !DeviceIDUtils.getPhoneNumber(host.app).isEmpty());

        SyncConfig conf = FreeHQWifiSDKBase.getInstance().getConfig();
        assertEquals(40, conf.n_min_signal);
        assertEquals(3, conf.n_max_times);
        assertEquals("10,11,12,13,15", PreferenceUtils.getString(host.app, "trace"));
        assertEquals("trace.hotspot.example", PreferenceUtils.getString(host.app, PreferenceUtils.PREF_KEY_TRACEROUTE_HOST));
        assertEquals("13800138000", DeviceIDUtils.getPhoneNumber(host.app));
        assertEquals(conf.d_md5, MD5Utils.getMD5(hqFile()));
        for (BusinessStrategyInfo info : db.getDownloadedList()) {
            assertEquals(info.sdkMD5, MD5Utils.getMD5(new File(info.getSDKDownloadFullPath())));
            if (!info.downloadUrl.isEmpty()) {
                assertEquals(info.md5, MD5Utils.getMD5(new File(info.getDownloadFullPath())));
            }
        }

        NBListManager list = host.list();
        host.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        SdkHost.idleUntil(() -> partners(list).size() == 2);
        assertEquals(List.of("Book Nook: Book Nook 10000", "Cafe Aroma: Cafe Aroma 10000"), partners(list));
        AccessPoint hq = finder.find(SdkHost.scan("Metro Free", "0a:00:00:00:05:01", "[ESS]"));
        assertNotNull(hq);
        assertNull(hq.apInfo());
    }

    @Test
    public void hqFileWithWrongHashIsRetriedThenReportedAndTheNextSyncDownloadsIt() throws Exception {
        Path data = dataCopy();
        JsonObject conf = JsonParser.parseString(Files.readString(data.resolve("conf.json"))).getAsJsonObject();
        conf.getAsJsonObject("download").addProperty("md5", "00000000000000000000000000000000");
        Files.writeString(data.resolve("conf.json"), conf.toString());
        JsonObject blooms = JsonParser.parseString(Files.readString(data.resolve("blooms.json"))).getAsJsonObject();
        blooms.getAsJsonObject("hq").getAsJsonArray("members").add("0a:00:00:00:05:03Pier Cafe");
        Files.writeString(data.resolve("blooms.json"), blooms.toString());
        try {
            System.setProperty("standin.plugin.data", data.toString());
            String hqFile = PluginConf.fileName("hq");
            int fetched = fetches(hqFile);
            host = CloudHost.start(CloudHost.WIFI);
            CloudHost.connectivityChange();
            SdkHost.idleUntil(() -> fetches(hqFile) >= fetched + 2
                    && ReflectionHelpers.getField(FreeHQWifiSDKBase.getInstance().getSyncManager(), "mHQDownloadManager") == null);
            assertEquals(fetched + 2, fetches(hqFile));
        } finally {
            System.clearProperty("standin.plugin.data");
        }
        String failed = hqFile().getName();

        PreferenceUtils.setLong(host.app, "last_sync_wifi_time", 0L);
        CloudHost.connectivityChange();
        AutoConnectWiFiFinder finder = FreeHQWifiSDKBase.getInstance().getWifiFinder();
        SdkHost.idleUntil(() -> !hqFile().getName().equals(failed) && finder.find(SdkHost.scan("Metro Free", "0a:00:00:00:05:01", "[ESS]")) != null);
        assertEquals(FreeHQWifiSDKBase.getInstance().getConfig().d_md5, MD5Utils.getMD5(hqFile()));
    }

    @Test
    public void configWithoutMaxTimesKeepsTheDefaultCap() throws Exception {
        Path data = dataCopy();
        JsonObject conf = JsonParser.parseString(Files.readString(data.resolve("conf.json"))).getAsJsonObject();
        conf.getAsJsonObject("notice").remove("max_times");
        Files.writeString(data.resolve("conf.json"), conf.toString());
        try {
            System.setProperty("standin.plugin.data", data.toString());
            host = CloudHost.start(CloudHost.WIFI);
            CloudHost.connectivityChange();
            SdkHost.idleUntil(() -> hqFile().isFile());
        } finally {
            System.clearProperty("standin.plugin.data");
        }
        assertEquals(10000, FreeHQWifiSDKBase.getInstance().getConfig().n_max_times);
    }

    @Test
    public void syncRunsOnlyOnceItsIntervalHasPassed() throws Exception {
        host = CloudHost.start(CloudHost.WIFI);
        long now = System.currentTimeMillis(), hour = 3600 * 1000L;
        assertEquals(now - hour, lastSyncAfterConnect(now - hour, false));
        PreferenceUtils.setInt(host.app, "n_next_get", 30 * 24 * 3600);
        FreeHQWifiSDKBase.getInstance().getConfig().initData();
        assertEquals(now - 7 * 24 * hour, lastSyncAfterConnect(now - 7 * 24 * hour, false));
        assertTrue(lastSyncAfterConnect(now - 31 * 24 * hour, true) >= now);
    }

    /**
     * The last sync time after a connect, with the given time stored before: once it moved, or,
     * where no sync is due, 2 s on if it did not.
     */
    private long lastSyncAfterConnect(long lastSync, boolean due) {
        PreferenceUtils.setLong(host.app, "last_sync_wifi_time", lastSync);
        CloudHost.connectivityChange();
        long end = System.currentTimeMillis() + 2000;
        SdkHost.idleUntil(() -> !due && System.currentTimeMillis() > end
                || PreferenceUtils.getLong(host.app, "last_sync_wifi_time") != lastSync);
        return PreferenceUtils.getLong(host.app, "last_sync_wifi_time");
    }

    /** A copy of the plugin server's data, for a test to change. */
    private static Path dataCopy() throws IOException {
        Path data = Files.createTempDirectory("plugin-data");
        try (Stream<Path> files = Files.walk(PluginServer.data())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(PluginServer.data().relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
    }

    /** Where the synced config says the HQ filter is. */
    private static File hqFile() {
        SyncConfig conf = FreeHQWifiSDKBase.getInstance().getConfig();
        return new File(SyncManager.contructFilePath(conf.d_download_path, conf.d_file_name));
    }

    /** How often the file server handed out a file (its store outlives a run). */
    private static int fetches(String file) {
        try {
            return (int) AppServer.stored("downloads.jsonl").stream()
                    .filter(line -> line.get("file").getAsString().equals(file)).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> partners(NBListManager list) {
        return list.getList().stream().filter(ap -> ap.apInfo() != null && !ap.apInfo().shopBrandName.isEmpty())
                .map(ap -> ap.ssid() + ": " + ap.apInfo().shopBrandName + " " + ap.apInfo().priority)
                .sorted().collect(Collectors.toList());
    }
}
