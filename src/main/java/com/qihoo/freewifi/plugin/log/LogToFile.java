/*
 * Appends tagged, timestamped log lines to a per-day file named yyyy-MM-dd.bin in the
 * 360freewifi/<sDirName> folder on external storage. Messages whose tag is part of CRASHTAG are
 * written at once on the caller's thread. All other messages are queued and drained by one
 * low-priority daemon worker, started on the first such call. Both paths share one cached buffered
 * stream, guarded by the class lock that the synchronized static methods and the worker's idle
 * flush take. The stream is reopened after local midnight, so output rolls to a new file each day.
 */
package com.qihoo.freewifi.plugin.log;

import android.os.Build;
import android.text.format.DateFormat;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LogToFile {
    /**
     * Action the worker accepts; queued items with any other action are polled and discarded.
     */
    public static final String ACTION_LOG_D = "com.qihoo.freewifi.log.d";
    /**
     * Monitor the worker waits on while the queue is empty; log and stop notify it so the worker
     * wakes early.
     */
    private static final Object LOCKER_WRITE_THREAD = new Object();
    private static WriteThread sWriteThread = null;
    /**
     * Longest idle wait, 60000 ms; after it the worker flushes the cached stream if nothing was
     * queued meanwhile.
     */
    private static final long MAX_IDLE_TIME = 1000 * 60 * 1;

    /**
     * Each entry is {action, Long time, tag, message, Boolean isFlush}, the order the worker casts
     * them back in.
     */
    private static ConcurrentLinkedQueue<Object[]> sQueuePool = new ConcurrentLinkedQueue<>();

    public static String sDirName = "trace";

    /**
     * Epoch millis of the local midnight after the cached stream was opened; -1 before the first
     * open.
     */
    private static long sCachedOsExpireTime = -1;
    private static OutputStream sCachedOs = null;

    public static void log(final String action, final String tag, final String msg) {
        log(action, tag, msg, true);
    }

    public static synchronized void log(final String action, final String tag, final String msg, boolean isFlush) {
        long time = System.currentTimeMillis();
        // Any tag that is a substring of CRASHTAG skips the queue, so its line is in the file
        // before this call returns.
        if (Logger.CRASHTAG.contains(tag)) {
            handleLogD(time, tag, msg, isFlush);
        } else {
            // The first queued call, or the first after stop, starts a worker and queues two blank
            // lines and a phone header ahead of the message.
            if (sWriteThread == null) {
                sWriteThread = new WriteThread();
                Thread thread = new Thread(sWriteThread);
                thread.setName("LogToFile.Thread");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                sQueuePool.offer(new Object[]{ action, time, tag, " ", isFlush});
                sQueuePool.offer(new Object[]{ action, time, tag, " ", isFlush});
                String phoneInfo = new StringBuilder("---- ").append("Phone=").append(
                        Build.BRAND).append("/").append(
                        Build.MODEL).append(" ----").toString();
                sQueuePool.offer(new Object[]{ action, time, tag, phoneInfo, isFlush});
            }
            sQueuePool.offer(new Object[]{ action, System.currentTimeMillis(), tag, msg, isFlush});
            // Notifying after the offer lets a worker sleeping in wait take this item without
            // waiting out the idle timeout.
            synchronized (LOCKER_WRITE_THREAD) {
                LOCKER_WRITE_THREAD.notify();
            }
        }
    }

    /**
     * Only makes the worker leave its loop; queued items stay in the queue, and a later log call
     * starts a new worker.
     */
    public static synchronized void stop() {
        if (sWriteThread != null) {
            sWriteThread.stopRun();
            sWriteThread = null;
        }
    }

    /**
     * Returns the cached stream while it is unexpired; otherwise closes it and opens today's file
     * for append. Returns null when the storage directory is missing or opening fails. Example: a
     * stream opened at 14:30 expires at 00:00:00.000 of the next day, so the first call after
     * midnight switches to the next date's file.
     */
    private static OutputStream getLogOutputStream() {
        OutputStream os = null;
        Calendar cal = Calendar.getInstance();
        if (sCachedOs != null) {
            if (cal.getTimeInMillis() >= sCachedOsExpireTime) {
                try {
                    sCachedOs.flush();
                    sCachedOs.close();
                } catch (Exception e) {
                }
                sCachedOs = null;
            } else {
                return sCachedOs;
            }
        }
        File sdCardDir = new File(SDCardUtil.getSDCardPath(FreeHQWifiSDKBase.getContext()));
        if (sdCardDir.exists() && sdCardDir.isDirectory()) {
            File dir = new File(sdCardDir, "360freewifi");
            if (!dir.exists()) {
                dir.mkdir();
            }
            File traceDir = new File(dir, sDirName);
            if (!traceDir.exists()) {
                traceDir.mkdir();
            }
            String fileName = String.format("%s.bin", DateFormat.format("yyyy-MM-dd", cal));
            File targetFile = new File(traceDir, fileName);
            try {
                if (!targetFile.exists()) {
                    targetFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(targetFile, true);
                os = sCachedOs = new BufferedOutputStream(fos, 1024);
                // Rolls the calendar forward to the next midnight to get the expiry time.
                cal.add(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                sCachedOsExpireTime = cal.getTimeInMillis();
            } catch (Exception e){
            }
        }

        return os;
    }

    /**
     * Crash tags write the prefix and message raw, with no trailing newline, and flush regardless
     * of isFlush. Other tags split on newlines, so "a\nb" becomes "<time> D/tag: a" and "<time>
     * D/tag: \tb", each ending in a newline and flushed only when isFlush is set.
     */
    private static synchronized void handleLogD(long time, String tag, String msg, Boolean isFlush) {
        if (msg != null) {
            if (Logger.CRASHTAG.contains(tag)) {
                try {
                    OutputStream os = getLogOutputStream();
                    try {
                        os.write(String.format("%s D/%s:", DateFormat.format("MM-dd kk:mm:ss", time), tag).getBytes());
                    } catch (Throwable e) {
                    }
                    os.write(msg.getBytes());
                    os.flush();
                } catch (Throwable e) {
                    close(sCachedOs);
                    // Clearing the cache makes the next write reopen the file.
                    sCachedOs = null;
                }
            } else {
                String[] msgs = msg.split("\n");
                String[] tagMsgs = new String[msgs.length];
                String tagName = String.format("%s D/%s:",
                        DateFormat.format("MM-dd kk:mm:ss", time), tag);
                for (int i = 0; i < tagMsgs.length; i++) {
                    if (i == 0) {
                        tagMsgs[i] = String.format("%s %s\n", tagName, msgs[i]);
                    } else {
                        tagMsgs[i] = String.format("%s \t%s\n", tagName, msgs[i]);
                    }
                }
                final OutputStream outStream = getLogOutputStream();
                if (outStream != null) {
                    try {
                        for (String msg1 : tagMsgs) {
                            outStream.write(msg1.getBytes());
                        }
                        if (isFlush) {
                            outStream.flush();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        close(sCachedOs);
                        sCachedOs = null;
                    }
                }
            }
        }
    }

    public static void close(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class WriteThread implements Runnable {
        private volatile boolean mRunning = true;

        public WriteThread() {
        }

        public void stopRun() {
            mRunning = false;
            synchronized (LOCKER_WRITE_THREAD) {
                LOCKER_WRITE_THREAD.notify();
            }
        }

        /**
         * Polls one item at a time; on an empty queue it waits up to MAX_IDLE_TIME, then rechecks
         * the running flag.
         */
        public void run() {
            while (mRunning) {
                try {
                    final Object[] item = sQueuePool.poll();
                    if (item == null) {
                        synchronized (LOCKER_WRITE_THREAD) {
                            LOCKER_WRITE_THREAD.wait(MAX_IDLE_TIME);
                        }
                        // Takes the class lock so this flush cannot interleave with a synchronized
                        // write on the same stream.
                        synchronized (LogToFile.class) {
                            if (sQueuePool.isEmpty() && sCachedOs != null) {
                                sCachedOs.flush();
                            }
                        }
                        continue;
                    }
                    if (ACTION_LOG_D.equals(item[0])) {
                        handleLogD((Long) item[1], (String) item[2], (String) item[3], (Boolean) item[4]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
