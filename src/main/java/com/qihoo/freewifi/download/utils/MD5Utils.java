package com.qihoo.freewifi.download.utils;

import java.io.File;
import java.io.IOException;

/**
 * File MD5 for the downloader's hash check.
 */
public class MD5Utils {

    /** Lower-case hex MD5 of the file's bytes, null when the file cannot be read. */
    public static String getMD5(File file) {
        try {
            return com.qihoo.freewifi.plugin.utils.MD5Utils.getMD5(file);
        } catch (IOException e) {
            return null;
        }
    }
}
