package com.qihoo.freewifi.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;

import com.meizu.wifiadmin.host.DeviceWifi;
import com.qihoo.freewifi.plugin.CloudHost;
import com.qihoo.freewifi.plugin.SdkHost;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.PluginConf;
import standin.server.PluginServer;

/** The downloader: a file is checked by its hash, else by its size; a failed check is retried once, then reported. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private static final String FILE = "cafe-aroma-connect.bin";
    private final Application app = RuntimeEnvironment.getApplication();
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        PluginServer.start();
        DeviceWifi.feed(app, new StringReader(CloudHost.WIFI));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bytes = PluginConf.file(FILE);
    }

    @Test
    public void fileWithItsHashOrSizeCompletesOtherwiseIsRetriedThenReported() throws Exception {
        assertEquals("[all, complete, start]", download(builder("a").setFileHash(PluginConf.md5(bytes))));
        assertEquals("[all, error 1102, error 1102, start, start]",
                download(builder("b").setFileHash("0123456789abcdef0123456789abcdef")));
        assertEquals("[all, complete, start]", download(builder("c").setFileSize(bytes.length)));
        assertEquals("[all, error 1102, error 1102, start, start]", download(builder("d").setFileSize(bytes.length + 1)));
    }

    @Test
    public void partialFileIsReplacedWhenTheServerSendsTheWholeFile() throws Exception {
        File partial = new File(Environment.getExternalStorageDirectory(), "dl/e.tmp");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[] {1, 2, 3});
        assertEquals("[all, complete, start]", download(builder("e").setFileHash(PluginConf.md5(bytes))));
    }

    private DownloadTask.Builder builder(String name) {
        return new DownloadTask.Builder("http://conf.hotspot.example/dl?file=" + FILE,
                new File(Environment.getExternalStorageDirectory(), "dl/" + name).getPath());
    }

    /** What the manager's listener heard while the task ran, sorted (a retry starts before the error is told). */
    private String download(DownloadTask.Builder builder) {
        List<String> heard = new ArrayList<>();
        DownloadManager manager = new DownloadManager(app);
        manager.addTask(builder.create());
        manager.registerStatusListener(new DownloadManagerStatusListener() {
            public void onStart(int id) { heard.add("start"); }
            public void onProgressChange(int id, int percent) { }
            public void onComplete(int id) { heard.add("complete"); }
            public void onError(int id, int errno, String errmsg) { heard.add("error " + errno); }
            public void onPause(int id) { }
            public void onRestart(int id) { }
            public void onAllComplete() { heard.add("all"); }
            public void onCancel(DownloadTask task) { }
        });
        manager.start();
        SdkHost.idleUntil(() -> heard.contains("all"));
        Collections.sort(heard);
        return heard.toString();
    }
}
