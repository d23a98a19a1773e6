/*
 * Builds signed request URLs. getSignUrl merges the caller's parameters with device, build and
 * channel fields and adds an optional method name. It picks a per-server secret key by URL, signs
 * the sorted, percent-encoded pairs and appends the signature as the sign parameter before
 * URL-encoding the whole list onto the URL. Per-server keys arrive through setSecretKey, which
 * encrypts them and stores them in preferences and an in-memory cache; getSecretKey reads them
 * back through that cache and decrypts them. The signing step is delegated to SecurityUtils while
 * a lock shared with AsyncApiHelper is held.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SignUtils {
    private static final String TAG = SignUtils.class.getSimpleName();

    /**
     * Parameter names placed in the signed query string; the pairs built from them are the text
     * the signature covers, so renaming one changes the signed text.
     */
    public static final String KEY_NETWORK_TYPE = "nettype";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_OS = "os";
    public static final String KEY_VER = "v";
    public static final String KEY_VER_HOST = "v_host";
    public static final String KEY_VER_SDK = "v_sdk";
    public static final String KEY_BUILD = "build";
    public static final String KEY_DEV_TYPE = "devtype";
    public static final String DEV_TYPE_VALUE = "android_sdk";
    public static final String KEY_SIGN = "sign";
    public static final String KEY_N = "n";
    public static final String KEY_M2 = "m2";
    public static final String KEY_NANCE = "nance";
    public static final String KEY_AUTH_NAME = "auth_name";

    public static final String KEY_QID = "qid";
    public static final String KEY_METHOD = "method";

    /**
     * Selects which stored key getSecretKey and setSecretKey use; WEBSERVER has no preference
     * slot, so it yields an empty key and setSecretKey ignores it.
     */
    public enum SERVER {
        CONFSERVER, APISERVER, WEBSERVER, STATSERVER
    }
    
    /**
     * In-memory copies of the still-encrypted keys as stored in preferences, one per server; an
     * empty string means nothing is loaded yet, so the next read goes back to preferences.
     */
    private static class RawkeyCache {
        public static String sConfRawKey = "";
        public static String sApiRawKey = "";
        public static String sStatRawKey = "";
    }

    /**
     * Returns null for an empty URL and an empty string for a null context, otherwise url + "?" +
     * the encoded pairs. Caller params come first, then the fixed fields, then method, then sign,
     * encoded in that order with enc (UTF-8 when empty). The KMC URL gets only devtype, channel,
     * v_sdk, m2 and nance; any other URL also gets qid, network type, device, OS, build, version
     * and auth_name fields.
     */
    public static String getSignUrl(Context ct, String url, String methodName,
                                    List<NameValuePair> params, String enc) {
        String signUrl = null;
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (TextUtils.isEmpty(enc)) {
            enc = "UTF-8";
        }

        if (ct == null) {
            Logger.e("SignUtils", "2 ct == null");
            return "";
        }

        String qid = Constants.QID;
        String sdkVersion = Constants.SDK_VERION + "." + Constants.BUILD;

        List<NameValuePair> resultList = null;
        // nance carries the current time in milliseconds, so two calls with the same inputs
        // normally produce different signed text.
        if (url.equals(AsyncRequest.KMC_URL)) {
            resultList = generateNameValuePairList(params, KEY_DEV_TYPE, DEV_TYPE_VALUE,
                    KEY_CHANNEL, Constants.CHANNEL,
                    KEY_VER_SDK, sdkVersion,
                    KEY_M2, DeviceIDUtils.getIMEI2(ct),
                    KEY_NANCE, String.valueOf(System.currentTimeMillis()));
        } else {
            resultList = generateNameValuePairList(params, KEY_QID, qid,
                    KEY_DEV_TYPE, DEV_TYPE_VALUE,
                    KEY_NETWORK_TYPE, AppUtilsPop.getNetworkTypeName(ct),
                    KEY_MANUFACTURER, android.os.Build.MANUFACTURER,
                    KEY_MODEL, android.os.Build.MODEL,
                    KEY_OS, android.os.Build.VERSION.RELEASE,
                    KEY_CHANNEL, Constants.CHANNEL,
                    KEY_BUILD, Constants.BUILD,
                    KEY_VER, Constants.SDK_VERION,
                    KEY_VER_HOST, String.valueOf(VersionUtils.getVersionCode(ct)),
                    KEY_VER_SDK, sdkVersion,
                    KEY_M2, DeviceIDUtils.getIMEI2(ct),
                    KEY_NANCE, String.valueOf(System.currentTimeMillis()),
                    KEY_AUTH_NAME, SecurityUtils.getAppAuthName());
        }

        // method is added before signing, so the signature covers it; a null or empty name adds
        // nothing.
        if (!TextUtils.isEmpty(methodName)) {
            resultList.add(new BasicNameValuePair(KEY_METHOD, methodName));
        }

        String secretKey = "";
        // The initial "Kmc.getUrl" request is signed without a secret key
        if (url.equals(AsyncRequest.KMC_URL) && "Kmc.getUrl".equals(methodName)) {
            secretKey = "";
        } else {

            // The key is chosen by exact URL match; a URL matching none of CONF_URL, STAT_URL or
            // API_URL keeps the empty key and is signed like the initial KMC request. A stored key
            // that is missing or fails to decrypt also gives an empty key.
            if (url.equals(AsyncRequest.CONF_URL)) {
                secretKey = getSecretKey(SERVER.CONFSERVER, ct);
            } else if (url.equals(AsyncRequest.STAT_URL)) {
                secretKey = getSecretKey(SERVER.STATSERVER, ct);
            }

            if (url.equals(AsyncRequest.API_URL)) {
                secretKey = getSecretKey(SERVER.APISERVER, ct);
            }
        }
        // The signature is computed over resultList before the sign pair is appended, so sign
        // never covers itself and ends up as the last pair in the query.
        String sign = getSign(ct, resultList, secretKey);
        resultList.add(new BasicNameValuePair(KEY_SIGN, sign));

        // URLEncodedUtils applies form encoding with enc, which can differ from the UTF-8
        // percent-encoding of the signed text, e.g. a space is '+' here but "%20" in what was
        // signed.
        signUrl = url + "?" + URLEncodedUtils.format(resultList, enc);

        return signUrl;
    }

    /**
     * Decrypts the stored key for the server with DesBase64Tool, passing the literal "Kmc.getUrl"
     * as the key argument, the same one setSecretKey encrypts with. Any exception is printed and
     * an empty key is returned, which makes getSign use the unkeyed routine.
     */
    private static String getSecretKey(SERVER type, Context ct) {
        String secretKey = "";
        String rawSecretKey = getRawSecretKey(type, ct);
        if (!TextUtils.isEmpty(rawSecretKey)) {
            try {
                secretKey = DesBase64Tool.desDecrypt(ct, rawSecretKey, "Kmc.getUrl");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return secretKey;
    }

    /**
     * Reads from RawkeyCache first. Once a non-empty value is cached, it is returned from then on.
     * setRawSecretKey writes the preference and replaces the cached value.
     */
    private static String getRawSecretKey(SERVER type, Context ct) {
        String key = "";

        // Each server reads its own preference name; WEBSERVER matches no branch and returns the
        // empty string.
        if (type.equals(SERVER.CONFSERVER)) {
            if (TextUtils.isEmpty(RawkeyCache.sConfRawKey)) {
                key = PreferenceUtils.getString(ct, "conf_qlink_skey");
                RawkeyCache.sConfRawKey = key;
            } else {
                key = RawkeyCache.sConfRawKey;
            }

        } else if (type.equals(SERVER.APISERVER)) {
            if (TextUtils.isEmpty(RawkeyCache.sApiRawKey)) {
                key = PreferenceUtils.getString(ct, "qlink_skey");
                RawkeyCache.sApiRawKey = key;
            } else {
                key = RawkeyCache.sApiRawKey;
            }
        } else if (type.equals(SERVER.STATSERVER)) {
            if (TextUtils.isEmpty(RawkeyCache.sStatRawKey)) {
                key = PreferenceUtils.getString(ct, "stat_qlink_skey");
                RawkeyCache.sStatRawKey = key;
            } else {
                key = RawkeyCache.sStatRawKey;
            }
        }
        return key;
    }

    /**
     * Builds the signed text: each pair becomes name=value with only the value percent-encoded,
     * the strings are sorted so caller order does not matter, and they are joined with '&'.
     * Example: pairs b=2 and a="x y" give "a=x%20y&b=2". Returns "" for null params or a null
     * context.
     */
    private static String getSign(Context ct, List<NameValuePair> params, String secretKey) {
        if (params == null) {
            return "";
        }
        if (ct == null) {
            Logger.e("SignUtils", "2 ct == null");
            return "";
        }
        List<String> parameters = new ArrayList<String>();
        for (NameValuePair param : params) {
            parameters.add(getEncodeParam(param));
        }
        Collections.sort(parameters);
        StringBuilder buffer = new StringBuilder();
        for (String parameter : parameters) {
            buffer.append(parameter).append("&");
        }
        String data = buffer.toString();
        // Drops the trailing '&'; getSignUrl always passes at least the fixed pairs, so there is
        // one to remove.
        data = data.substring(0, data.length() - 1);
        return getSign(ct, data, secretKey);
    }

    /**
     * Returns "" for empty text without taking the lock. With no key it calls
     * encryptStringByNDK_New, otherwise encryptStringByNDK_Sign with the key, and the result is
     * lowercased.
     */
    private static String getSign(Context ct, String nvps, String secretKey) {
        if (TextUtils.isEmpty(nvps)) {
            return "";
        }
        // Signing runs while AsyncApiHelper.mLock is held, so it never overlaps other code
        // synchronized on that same lock.
        synchronized (AsyncApiHelper.mLock) {
            String sign = "";
            Logger.e("SecurityUtils-rjv", "java enter getSign " + nvps);
            if (TextUtils.isEmpty(secretKey)) {
                sign = SecurityUtils.encryptStringByNDK_New(ct, nvps);
            } else {
                sign = SecurityUtils.encryptStringByNDK_Sign(ct, nvps, secretKey);
            }
            Logger.e("SecurityUtils-rjv", "java leave getSign " + "sign = " + sign);
            return sign.toLowerCase();
        }
    }

    /**
     * Copies params (if any) into a new list, then reads values two at a time as name and value,
     * e.g. ("a","1","b","2") adds a=1 and b=2. Values must come in pairs, because an odd count
     * makes values[++i] index past the end.
     */
    private static List<NameValuePair> generateNameValuePairList(List<NameValuePair> params,
                                                                 String... values) {
        List<NameValuePair> resultList = new ArrayList<NameValuePair>();
        if (params != null) {
            resultList.addAll(params);
        }

        if (values == null || values.length == 0) {
            return resultList;
        }

        for (int i = 0; i < values.length; i++) {
            // The ++i here and the loop's i++ together step past one name and its value on each
            // pass.
            resultList.add(new BasicNameValuePair(values[i], values[++i]));
        }
        return resultList;
    }

    /**
     * Joins pairs as name=value with a ';' after each, e.g. a=1 and b=2 give "a=1;b=2;"; a null
     * list gives "". Names and values are not encoded.
     */
    public static String genCookieString(List<NameValuePair> plist, String domain) {
        if (plist == null) {
            plist = new ArrayList<NameValuePair>();
        }
        StringBuilder sb = new StringBuilder("");
        for (NameValuePair p : plist) {
            try {
                sb.append(p.getName()).append("=").append(p.getValue()).append(";");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Encrypts keyDataStr with DesBase64Tool under the same "Kmc.getUrl" argument that
     * getSecretKey decrypts with, then stores it for the server. Empty input or an empty
     * encryption result leaves the existing key untouched. Encryption uses the shared context from
     * getContext(), while storage uses ct.
     */
    public static void setSecretKey(Context ct, SERVER type, String keyDataStr) {

        if (!TextUtils.isEmpty(keyDataStr)) {
            String rawSecretKey = DesBase64Tool.desEncrypt(FreeHQWifiSDKBase.getContext(),
                    keyDataStr, "Kmc.getUrl");
            if (!TextUtils.isEmpty(rawSecretKey)) {
                setRawSecretKey(ct, type, rawSecretKey);
            }
        }
    }

    /**
     * Writes the preference and the cache together, so the cache never keeps serving an older key
     * after a new one is set; WEBSERVER is ignored.
     */
    private static void setRawSecretKey(Context ct, SERVER type, String keyDataStr) {
        if (type.equals(SERVER.CONFSERVER)) {
            PreferenceUtils.setString(ct, "conf_qlink_skey", keyDataStr);
            RawkeyCache.sConfRawKey = keyDataStr;
        } else if (type.equals(SERVER.STATSERVER)) {
            PreferenceUtils.setString(ct, "stat_qlink_skey", keyDataStr);
            RawkeyCache.sStatRawKey = keyDataStr;
        } else if (type.equals(SERVER.APISERVER)) {
            PreferenceUtils.setString(ct, "qlink_skey", keyDataStr);
            RawkeyCache.sApiRawKey = keyDataStr;
        }
    }


    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final int NOT_FOUND = -1;
    /**
     * Uppercase digits give escapes such as "%2F"; getSign lowercases the final signature anyway.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Only the value is percent-encoded and the name goes in as is; a null value becomes empty,
     * e.g. name "k" with a null value gives "k=".
     */
    public static String getEncodeParam(NameValuePair param) {
        String value = encode(param.getValue(), null);
        if (value == null) {
            value = "";
        }

        return param.getName() + "=" + value;
    }

    /**
     * Percent-encodes each character that is not an ASCII letter, a digit, one of '_', '-', '.',
     * '~' or a character in allow, as the uppercase hex of its UTF-8 bytes. It alternates between
     * runs of allowed characters, copied unchanged, and runs of disallowed ones, encoded together
     * so surrogate pairs convert as a unit. Example: "a b" copies "a", encodes " " as "%20" and
     * copies "b", giving "a%20b". Null gives null, and a string with nothing to encode is returned
     * as the same object.
     */
    public static String encode(String content, String allow) {
        if (content == null) {
            return null;
        }
        StringBuilder buf = null;

        int i = 0;
        while (i < content.length()) {
            // mark the last index
            int mark = i;
            while (i < content.length()
                    && isAllowed(content.charAt(i), allow)) {
                i++;
            }

            // if there's no unsafe character, just return the content string.
            // mark was not moved
            if (i == content.length()) {
                // mark is 0 only when the first scan reached the end, meaning nothing needed
                // encoding; otherwise buf holds the earlier output and only the tail is left to
                // add.
                if (mark == 0) {
                    return content;
                } else {
                    return buf.append(content.substring(mark, i)).toString();
                }
            }

            if (buf == null) {
                buf = new StringBuilder();
            }
            if (i > mark) {
                buf.append(content, mark, i);
            }
            // hold on, let's find out how many unsafe chars in sequence
            mark = i;
            i++;
            while (i < content.length()
                    && !isAllowed(content.charAt(i), allow)) {
                i++;
            }

            String unsafe = content.substring(mark, i);
            try {
                byte[] rawdata = unsafe.getBytes(DEFAULT_ENCODING);
                for (byte b : rawdata) {
                    buf.append('%');
                    // Masking before shifting keeps negative bytes in range: byte 0xC3 gives (0xC3
                    // & 0xF0) >> 4 = 12 and 0xC3 & 0xF = 3, so "%C3".
                    buf.append(HEX_DIGITS[(b & 0xF0) >> 4]);
                    buf.append(HEX_DIGITS[b & 0xF]);
                }
            } catch (UnsupportedEncodingException e) {
                // unlikely
                throw new AssertionError(e);
            }
        }

        if (buf != null) {
            return buf.toString();
        }
        return content;
    }


    /**
     * A null allow adds no extra characters to the fixed letter, digit and "_-.~" set.
     */
    private static boolean isAllowed(char c, String allow) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0'
                && c <= '9' || "_-.~".indexOf(c) != NOT_FOUND
                || (allow != null && allow.indexOf(c) != NOT_FOUND);
    }

}
