/*
 * Keeps one rolling text log at 360freewifi/nblog/log.nb on external storage. Callers queue tag
 * and message pairs. A single low-priority daemon worker, started on the first call, drains the
 * queue and appends each item as one timestamped line, opening and closing the file for each item.
 * When the file grows past 3 MiB, the worker rewrites it with its last 3000 lines through a
 * temporary file.
 */
package com.qihoo.freewifi.plugin.log;

import android.os.Build;
import android.util.Log;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.utils.IOUtil;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.VersionUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NbLog2File {
    private static final String TAG = TagUtils.Core.getLog2File();

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * 3145728 bytes, checked after every write.
     */
    private static final long MAX_LOG_SIZE = 3 * 1024 * 1024;

    private static final Object LOCKER_WRITE_THREAD = new Object();
    private static WriteFileRun sWriteThread = null;

    private static final long MAX_IDLE_TIME = 1000 * 60 * 1;

    /**
     * Entries are {tag, message, Boolean isFlush}.
     */
    private static ConcurrentLinkedQueue<Object[]>
            sQueuePool = new ConcurrentLinkedQueue<Object[]>();

    public static void log(String tag, String msg) {
        log(tag, msg, true);
    }

    /**
     * On the first call, or the first after stop, starts the worker and queues a header with
     * brand, model and app version code ahead of the message.
     */
    public static synchronized void log( String tag, String msg, boolean isFlush) {
        if (sWriteThread == null) {
            sWriteThread = new WriteFileRun();
            Thread thread = new Thread(sWriteThread);
            thread.setName("LogToFile.Thread.nb");
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            String phoneInfo = "---- " + "Phone=" + Build.BRAND + "/" +
                    Build.MODEL + "/verName:" +
                    VersionUtils.getVersionCode(FreeHQWifiSDKBase.getContext())+ " ----";

            sQueuePool.offer(new Object[]{ tag, phoneInfo, isFlush});

        }

        sQueuePool.offer(new Object[]{ tag, msg, isFlush});

        // Wakes a worker sleeping in its idle wait, so the item is written promptly.
        synchronized (LOCKER_WRITE_THREAD) {
            LOCKER_WRITE_THREAD.notify();
        }
    }

    /**
     * Only ends the worker loop; queued items remain, and the next log call starts a fresh worker
     * with a new header.
     */
    public static synchronized void stop() {
        if (sWriteThread != null) {
            sWriteThread.stopRun();
            sWriteThread = null;
        }
    }

    public static File getNbLogDir() {
        String dirPath = SDCardUtil.getSDCardPath(FreeHQWifiSDKBase.getContext()) + "/360freewifi";
        File dir = new File(dirPath , "nblog");

        return dir;
    }

    /**
     * Returns log.nb, creating the directory and file as needed, or null when either cannot be
     * created.
     */
    public static File ensureFile() {
        File f = null; //确保此文件存在
        File dir = getNbLogDir();
        if (dir.exists() || dir.mkdirs()) {
            File file = new File(dir, "log.nb");
            try {
                if (!file.exists() && !file.createNewFile()) {
                    return f;
                }
                f = file;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }
    
    public static String getTime(long timeMillis){
	      return DATE_FORMAT.format(timeMillis) ;
    }

    //写入一行日志
    private static void handleWrite(Writer os, String tag, String msg, Boolean isFlush) {
        // Each line is the time, a space, the tag, two spaces, the message and a newline. The time
        // is taken when the line is written, not when it was queued. A null message gives just the
        // prefix. Errors are printed and swallowed.
        if (os != null) {
            try{
                os.append(getTime(System.currentTimeMillis()));
                os.append(' ');
                os.append(tag);
                os.append("  ");
                if (msg != null) {
                    os.append(msg);
                }
                os.append('\n');
                if (isFlush) {
                    os.flush();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    static class WriteFileRun implements Runnable {
        private volatile boolean mRunning = true;
        private File logFile; 

        public WriteFileRun() {
        }

        public void stopRun() {
            mRunning = false;
            synchronized (LOCKER_WRITE_THREAD) {
                LOCKER_WRITE_THREAD.notify();
            }
        }

        public void run() {
            while (mRunning) {
                try {
                    final Object[] item = sQueuePool.poll();
                    if (item == null) {
                        synchronized (LOCKER_WRITE_THREAD) {
                            LOCKER_WRITE_THREAD.wait(MAX_IDLE_TIME);
                        }
                        continue;
                    }
                    final String tag = (String) item[0];
                    final String msg = (String) item[1];
                    final Boolean isFlush = (Boolean) item[2];

                    // logFile is cached after the first success; while it stays null, each item
                    // retries ensureFile and is dropped if that fails.
                    if (logFile == null) {
                        logFile = ensureFile(); //确保了此文件存在
                    }

                    //如果路径名错误或者说不可写的情况下，
                    if (logFile == null) {
                        if (Constants.LOG_ENABLE) {
                            Log.e(TAG, "WriteFileRun file null");
                        }
                        continue;
                    }

                    FileWriter fileWriter = null;
                    BufferedWriter os = null;
                    // Writers are created for each item and handed to IOUtil.safeClose in finally,
                    // before the size check below.
                    try {

                        //将直接写在日志文件
                        fileWriter = new FileWriter(logFile, true);
                        os = new BufferedWriter(fileWriter, 1024);

                        handleWrite(os, tag, msg, isFlush);

                    } catch (Exception e) {
                    } finally {
                        IOUtil.safeClose(os);
                        IOUtil.safeClose(fileWriter);
                    }

                    //检查日志文件大小是否超出
                    if (logFile.length() > MAX_LOG_SIZE) {
                        long timeStart = System.currentTimeMillis();
                        File file = copyLogTail(logFile);
                        if (Constants.LOG_ENABLE) {
                            Log.d(TAG, "WriteFileRun timeuse : " + (System.currentTimeMillis() - timeStart));
                        }
                        if (file != null) {
                            logFile.delete();
                            file.renameTo(logFile);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 只保留日志文件的最后3000行，写入临时文件
        private File copyLogTail(File file) {
            BufferedReader is = null;
            BufferedWriter os = null;
            File newFile = new File(file.getParent(), file.getName() + "_tmp");
            try {

                is = new BufferedReader(new FileReader(file));
                String line = null;
                LinkedList<String> temp = new LinkedList<String>();
                while (true) {
                    line = is.readLine();
                    if (line == null) {
                        break;
                    }
                    temp.add(line);
                    if (temp.size() > 3000) {
                        temp.poll();
                    }
                }
                os = new BufferedWriter(new FileWriter(newFile, true));

                for (String s : temp) {
                    os.write(s);
                    os.write('\n');
                }
                os.flush();

                return newFile;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IOUtil.safeClose(is);
                IOUtil.safeClose(os);
            }

            return null;
        }
    }


}
