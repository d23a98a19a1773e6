package com.qihoo.freewifi.download.utils;

import com.qihoo.freewifi.plugin.utils.AndroidUtil;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * File helpers of the downloader.
 */
public class IOUtils {

    /** Closes c, ignoring null and close errors. */
    public static void safeClose(Closeable c) {
        AndroidUtil.closeSilently(c);
    }

    public static boolean isSDCardMounted() {
        return SDCardUtil.isSDCardMounted();
    }

    /** Last segment of a path, e.g. "/a/b/c.jar" gives "c.jar". */
    public static String getNameByPath(String path) {
        return path == null ? null : path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }

    /** True when the directory that holds filePath exists or could be made. */
    public static boolean checkDir(String filePath) {
        File parent = new File(filePath).getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    /** Bytes free for this app under dir, 0 when dir does not exist. */
    public static long getPathAvailaleSize(String dir) {
        return dir == null ? 0 : new File(dir).getUsableSpace();
    }

    /** The file at path, created (with its directory) if missing; null if it cannot be made. */
    public static File getFile(String path) {
        File file = new File(path);
        try {
            if (file.isFile() || (checkDir(path) && file.createNewFile())) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The file at path if it exists, else null. */
    public static File getRawFile(String path) {
        File file = new File(path);
        return file.isFile() ? file : null;
    }
}
