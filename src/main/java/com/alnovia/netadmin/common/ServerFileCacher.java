/*
 * Copies a bundled asset into the app's files directory on a background thread. Building an
 * instance starts a HandlerThread and binds a Handler to its looper; cacheAssetFile posts the copy
 * job there and returns at once, so the copy may still be running when the caller continues.
 */
package com.alnovia.netadmin.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.meizu.wifiadmin.util.Logger2;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ServerFileCacher {
    private HandlerThread workerThread;
    private Handler handler;
    private WeakReference<Context> contextRef;
    private TelephonyManager telephonyManager;
    private PackageManager packageManager;

    /**
     * this() runs first so the worker thread exists; the context reference must still be live
     * here, since it is dereferenced without a check.
     */
    public ServerFileCacher(WeakReference<Context> context) {
        this();
        this.contextRef = context;
        telephonyManager = (TelephonyManager) context.get().getSystemService(Context.TELEPHONY_SERVICE);
        packageManager = context.get().getPackageManager();
    }

    public ServerFileCacher() {
        this.workerThread = new HandlerThread("WorkerThread");
        this.workerThread.start();
        this.handler = new Handler(this.workerThread.getLooper());
    }

    // Copies the asset into the app's files directory on the worker thread
    public void cacheAssetFile(final String fileName) {
        // The context is read again when the job runs; if it has been cleared by then, the
        // resulting exception is caught and only logged.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                DataOutputStream out = null;
                BufferedReader in = null;
                try {
                    final File file = new File(contextRef.get().getFilesDir() + "/" + fileName);
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // FileOutputStream truncates an existing file, so each run replaces the whole
                    // copy rather than appending to it.
                    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file.getPath())));
                    in = new BufferedReader(new InputStreamReader(ServerFileCacher.this.contextRef.get().getAssets().open(fileName)));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Each line is encoded with the default charset, the same one the reader
                        // decoded it with, and ends in "\n" whatever the asset used.
                        out.write(line.getBytes());
                        out.writeBytes("\n");
                    }
                }
                catch (final Exception e2) {
                    Logger2.error("WorkerThread", "Failed to cache server file: " + e2);
                }
                finally {
                    // The output is closed first so its buffered bytes are flushed to the file.
                    try {
                        if (out != null) {
                            out.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    }
                    catch (final Exception e3) {
                        Logger2.error("WorkerThread", "Failed to clean up connections");
                    }
                }
            }
        });
    }

}
