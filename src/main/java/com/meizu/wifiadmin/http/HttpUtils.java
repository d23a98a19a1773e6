/*
 * Signs request values: sign sorts its arguments, concatenates them with three fixed strings, and
 * returns the lowercase SHA-1 hex of the result.
 */
package com.meizu.wifiadmin.http;

import com.meizu.wifiadmin.util.Logger2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HttpUtils {

    public static String sign(Object... args) {
        return sha1Hex(buildSignSource(args));
    }

    private static String buildSignSource(Object... args) {
        if (args == null) {
            Logger2.error("HttpUtils", "Error !!! The args is null");
            return null;
        }
        // Sorting in place makes the signature independent of map order, e.g. values "b","a" and
        // "a","b" both give the source "ab" followed by the fixed strings.
        Arrays.sort(args);
        int length = args.length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(args[i]);
        }
        sb.append("SIGN_SECRET_PART_1")
                .append("SIGN_SECRET_PART_2")
                .append("SIGN_SECRET_PART_3");

        return sb.toString();
    }

    private static String sha1Hex(String str) {
        String result = "";
        MessageDigest digest;
        StringBuffer sb;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();
            sb = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255; byte -1 gives "ff", and byte
                // 10 gives "a", padded to "0a", so a 20-byte digest gives 40 characters.
                String shaHex = Integer.toHexString(aMessageDigest & 0xFF);
                if (shaHex.length() < 2) {
                    sb.append(0);
                }
                sb.append(shaHex);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }
}
