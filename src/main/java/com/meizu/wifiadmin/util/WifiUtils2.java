/*
 * Static helpers for the WiFi module: a reversible Base64-plus-XOR string transform, telephony and
 * build lookups, bitmap downsampling, signal helpers, connection-count text and a foreground
 * check. encrypt Base64-encodes, XORs with a repeating key, then Base64-encodes again, and decrypt
 * undoes those steps in reverse order. decryptPassword undoes only one Base64 layer plus the XOR.
 * Each transform catches any exception, logs it and returns an empty string.
 */
package com.meizu.wifiadmin.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alnovia.netadmin.common.reflect.TelephonyReflect;
import com.meizu.wifiadmin.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class WifiUtils2 {
    /**
     * XORs each byte of a with the key bytes, wrapping the key index. For example, a 5-byte input
     * with a 2-byte key uses key bytes 0,1,0,1,0. The loop bound is a.length(), the char count, so
     * inputs must be single-byte text such as Base64. An empty key throws, and the callers catch
     * that.
     */
    private static byte[] xorBytes(String a, String b) {

        byte[] aa = a.getBytes();
        byte[] bb = b.getBytes();
        int j = 0;
        for (int i = 0; i < a.length(); i++) {

            aa[i] = (byte) (aa[i] ^ bb[j]);

            j++;
            if (j == bb.length) {
                j = 0;
            }
        }
        return aa;
    }

    public static String encrypt(String source, String key) {
        return encryptWithFlags(source, key, 0);
    }

    /**
     * The same flags apply to both encodings, so choosing Base64.NO_WRAP, for example, yields
     * output without line breaks.
     */
    public static String encryptWithFlags(String source, String key, int flags) {
        String encodeString = null;
        try {
            encodeString = new String(Base64.encode(source.getBytes(), flags));
            byte[] xorBytes = xorBytes(encodeString, key);
            byte[] strBytes = Base64.encode(xorBytes, flags);
            encodeString = new String(strBytes);
        } catch (Exception e) {
            Logger2.debug("Utils", e.toString());
            encodeString = "";
        }
        return encodeString;
    }

    public static String decrypt(String source, String key) {
        String decodeString = null;
        try {
            // Decoding always uses Base64.DEFAULT, whatever flags were used to encode.
            byte[] b = Base64.decode(source.getBytes(), Base64.DEFAULT);
            String string = new String(b);
            byte[] xorBytes = xorBytes(string, key);
            decodeString = new String(Base64.decode(xorBytes, Base64.DEFAULT));
        } catch (Exception e) {
            Logger2.debug("Utils", e.toString());
            decodeString = "";
        }
        return decodeString;
    }

    public static String decryptPassword(String source, String key) {
        int flag = Base64.DEFAULT;

        String decodeString = null;
        try {
            byte[] b = Base64.decode(source.getBytes(), flag);
            String string = new String(b);
            byte[] xorBytes = xorBytes(string, key);
            // The XOR result is turned directly into text, so the input must hold exactly one
            // Base64 layer over the XORed bytes.
            decodeString = new String(xorBytes);
        } catch (Exception e) {
            Logger2.debug("Utils", "There is an exception when decode pwd : " + e.toString());
            e.printStackTrace();
            decodeString = "";
        }
        return decodeString;
    }

    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Reads the IMEI through a reflection helper. A null or empty result is only logged and is
        // returned as is.
        String imei = TelephonyReflect.getDefaultImei(tm);
        if (TextUtils.isEmpty(imei)) {
            Logger2.error("Utils", "Failed to get IMEI");
        }

        return imei;
    }

    /**
     * Removes one pair of surrounding double quotes, turning "abc" into abc. A lone quote or
     * unmatched quotes leave the string unchanged, and a null argument throws.
     */
    public static String stripQuotes(String pw) {
        int length = pw.length();
        if ((length > 1) && (pw.charAt(0) == '"') && (pw.charAt(length - 1) == '"')) {
            return pw.substring(1, length - 1);
        }
        return pw;
    }

    @SuppressWarnings("deprecation")
    public static Bitmap decodeSampledBitmap(Context context, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options ops = new BitmapFactory.Options();
        // The first pass reads only the bounds, so decodeResource returns no bitmap and just fills
        // outWidth and outHeight.
        ops.inJustDecodeBounds = true;
        Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), resId, ops);
        int width = ops.outHeight;
        int height = ops.outWidth;
        int widthScale, heightScale;
        int scale = 1;
        if (width == 0 || height == 0) {
            heightScale = widthScale = 1;
        } else {
            widthScale = height / reqWidth;
            heightScale = width / reqHeight;
            // The smaller of the two ratios becomes inSampleSize, clamped to at least 1. For
            // example, a 400 by 800 image requested at 100 by 100 gives ratios 4 and 8, so scale
            // is 4.
            scale = widthScale >= heightScale ? heightScale : widthScale;
            if (scale <= 1) {
                scale = 1;
            }
        }

        ops.inJustDecodeBounds = false;
        ops.inSampleSize = scale;
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The second pass decodes a raw stream with the computed options. On OutOfMemoryError the
        // null from the bounds pass is returned, and the stream is closed in either case.
        InputStream is = context.getResources().openRawResource(resId);
        try {
            srcBitmap = BitmapFactory.decodeStream(is, null, ops);
        } catch (OutOfMemoryError e) {
            Logger2.error("ImageUtil", "oom !!!");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Logger2.debug("ImageUtil", e.toString());
            }
        }
        return srcBitmap;
    }

    public static int calculateSignalLevel(int rssi) {
        // Maps rssi onto four levels, 0 to 3.
        return WifiManager.calculateSignalLevel(rssi, 4);
    }

    /**
     * Returns -75 when no scan result has the given BSSID. A match above 3000 MHz, on the 5 GHz
     * band, is lowered by 10 dB; for example, level -60 at 5180 MHz gives -70.
     */
    public static int getConfirmApLevel(WifiManager wifiManager, String bssid) {
        Logger2.debug("Utils", "The bssid : " + bssid);
        List<ScanResult> scanResults = wifiManager.getScanResults();
        int confirmApLevel = -75;
        for (ScanResult scanResult : scanResults) {
            if (!TextUtils.isEmpty(scanResult.BSSID) && scanResult.BSSID.equals(bssid)) {
                confirmApLevel = scanResult.level;
                Logger2.debug("Utils", "getConfirmApLevel scanResult.frequency : " + scanResult.frequency);
                if (scanResult.frequency > 3000) {
                    // 5G的AP信号差10dB
                    confirmApLevel = confirmApLevel - 10;
                }
                break;
            }
        }
        Logger2.debug("Utils", "getConfirmApLevel : " + confirmApLevel);
        return confirmApLevel;
    }

    public static String getCountText(Context context, int count) {
        String countText;
        // Negative counts fall back to the below-thousand text.
        if (count < 0) {
            Logger2.error("Utils", "getCommentNumText num =" + count);
            return context.getString(R.string.wa_wifi_connect_count_less_than_thousand);
        }

        // Only the region code matters here, not the language. An empty code becomes "default" and
        // takes the default branch.
        String countryLanguage = context.getResources().getConfiguration().locale.getCountry();
        if (countryLanguage == null || countryLanguage.isEmpty()) {
            countryLanguage = "default";
        }
        Logger2.debug("Utils", "countryLanguage : " + countryLanguage);

        // CN, TW and HK count in units of ten thousand. For example, 25000 gives 25000/10000 = 2,
        // which is formatted into the ten-thousand string; counts of 100000000 or more are divided
        // by 100000000.
        switch (countryLanguage) {
            case "CN":
            case "TW":
            case "HK":
                if (count < 1000) {
                    countText = context.getString(R.string.wa_wifi_connect_count_less_than_thousand);
                } else if (count < 10000) {
                    countText = String.format(context.getString(R.string.wa_wifi_connect_count_less_than_ten_thousand),
                            count / 1000);
                } else if (count < 100000000) {
                    countText = String.format(context.getString(R.string.wa_wifi_connect_count_less_than_ten_million),
                            count / 10000);
                } else {
                    countText = String.format(context.getString(R.string.wa_wifi_connect_count_less_than_thousand_million),
                            count / 100000000);
                }
                break;
            default:
                // Other regions use K and M with integer division, so 1500 gives 1K and 2500000
                // gives 2M.
                if (count < 1000) {
                    countText = context.getString(R.string.wa_wifi_connect_count_less_than_thousand);
                } else if (count < 1000000) {
                    countText = count / 1000 + "K";
                } else {
                    countText = count / 1000000 + "M";
                }
                break;
        }

        return countText;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Returns false if this package appears in any foreground process and true if it appears in
     * none. A null process list is logged and also returns false.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessesList = am.getRunningAppProcesses();
        if (appProcessesList != null) {
            for (RunningAppProcessInfo appProcess : appProcessesList) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    String[] activityNames = appProcess.pkgList;
                    for (String activityName : activityNames) {
                        if (activityName.equals(context.getPackageName())) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        Logger2.error("Utils", "appProcessesList is null");
        return false;
    }
}
