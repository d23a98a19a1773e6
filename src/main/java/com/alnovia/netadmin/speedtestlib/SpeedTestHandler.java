package com.alnovia.netadmin.speedtestlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnovia.netadmin.common.SpeedTestMessages;
import com.meizu.wifiadmin.util.Logger2;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed from the speed-test server's file on its own looper. start2 checks
 * the server (24 ready or 25 server error to the UI); 26 starts the download (26 to the UI, then
 * 32 with arg1 35 and the speed in KB/s as a Float, 22 on a download error); the download ends at
 * the file's end or at interruptDownload, with the last speed and 27. A 26 before the server is
 * ready asks the UI for a restart (30). Blocking, so the looper must not be the UI thread's.
 */
public class SpeedTestHandler extends Handler {
    private static final String TAG = "SpeedTestHandler";
    public static final String SERVER_FILE_URL = "http://speedtest.netadmin.example:8090/speedtest/download.bin";

    private static final int MSG_PREPARE = 24;
    private static final int MSG_START_DOWNLOAD = 26;
    private static final int MSG_INTERRUPT = 33;
    private static final int FIELD_SPEED = 35;
    private static final long UPDATE_INTERVAL = 500L;

    private WeakReference<Handler> uiHandlerRef;
    private volatile boolean interrupted;
    private volatile boolean stopped;
    private boolean ready;
    private boolean done;

    public SpeedTestHandler(Looper looper, WeakReference<Handler> uiHandlerRef, WeakReference<Context> contextRef) {
        super(looper);
        this.uiHandlerRef = uiHandlerRef;
    }

    public void start2() {
        sendEmptyMessage(MSG_PREPARE);
    }

    /** 25: check the server again; 22: download again. */
    public void retryAfterError(int what) {
        Logger2.debug(TAG, "retry after " + SpeedTestMessages.names[what]);
        sendEmptyMessage(what == 25 ? MSG_PREPARE : MSG_START_DOWNLOAD);
    }

    /** Ends a running download, which then reports its speed and 27; reports 27 if none ran. */
    public void interruptDownload() {
        interrupted = true;
        sendEmptyMessage(MSG_INTERRUPT);
    }

    /** Ends the test without reporting anything more. */
    public void stop() {
        stopped = true;
        interrupted = true;
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        Logger2.debug(TAG, "message : " + SpeedTestMessages.names[msg.what]);
        switch (msg.what) {
            case MSG_PREPARE:
                prepare();
                break;
            case MSG_START_DOWNLOAD:
                download();
                break;
            case MSG_INTERRUPT:
                if (!done) {
                    finish(0f);
                }
                break;
            default:
                break;
        }
    }

    private void prepare() {
        HttpURLConnection connection = null;
        try {
            connection = open();
            connection.setRequestMethod("HEAD");
            ready = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    && connection.getContentLength() > 0;
        } catch (Exception e) {
            Logger2.error(TAG, "server check failed : " + e);
            ready = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        sendToUi(ready ? 24 : 25, 0, null);
    }

    private void download() {
        if (!ready) {
            sendToUi(30, 0, null);
            return;
        }
        sendToUi(26, 0, null);
        HttpURLConnection connection = null;
        long bytes = 0;
        long start = System.nanoTime();
        long lastUpdate = start;
        try {
            connection = open();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[64 * 1024];
            int count;
            while (!interrupted && (count = in.read(buffer)) != -1) {
                bytes += count;
                long now = System.nanoTime();
                if (now - lastUpdate >= UPDATE_INTERVAL * 1000000L) {
                    lastUpdate = now;
                    sendToUi(32, FIELD_SPEED, speed(bytes, now - start));
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "download failed : " + e);
            sendToUi(22, 0, null);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        finish(speed(bytes, System.nanoTime() - start));
    }

    private void finish(float speed) {
        done = true;
        sendToUi(32, FIELD_SPEED, speed);
        sendToUi(27, 0, null);
    }

    private HttpURLConnection open() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_FILE_URL).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        return connection;
    }

    /** KB/s over the elapsed nanoseconds. */
    private static float speed(long bytes, long nanos) {
        return bytes / 1024f / (Math.max(nanos, 1L) / 1e9f);
    }

    private void sendToUi(int what, int arg1, Float speed) {
        Handler handler = uiHandlerRef.get();
        if (handler != null && !stopped) {
            handler.sendMessage(handler.obtainMessage(what, arg1, 0, speed));
        }
    }
}
