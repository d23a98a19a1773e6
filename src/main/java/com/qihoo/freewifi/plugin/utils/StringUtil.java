/*
 * Static string helpers for decoding, truncating, joining, quoting and null checks, where the
 * literal text "null" is often treated like a missing value.
 */
package com.qihoo.freewifi.plugin.utils;

import java.net.URLDecoder;
import java.util.ArrayList;

public class StringUtil {

    public static final String EMPTY = "";
    public static final String NULL = "null";

    /**
     * The one-argument URLDecoder.decode decodes with the platform default charset and turns '+'
     * into a space.
     */
    public static String urldecode(String url){
        return URLDecoder.decode(url);
    }

    /**
     * Cuts to limit characters and adds append only when it cut, e.g. left("abcdef", 3, "...") is
     * "abc..." while "abc" comes back unchanged; str must not be null.
     */
    public static String left(String str, int limit, String append) {
        if (str.length() > limit) {
            return str.substring(0, limit) + append;
        }
        return str;
    }


    public static String join(ArrayList<String> arrayList, String spliter) {
        String[] sraray = arrayList.toArray(new String[0]);
        return join(sraray, spliter);
    }

    /**
     * Puts spliter only between items, e.g. {"a","b","c"} with "," gives "a,b,c"; an empty array
     * gives "" and a null item appears as "null".
     */
    public static String join(String[] sraray, String spliter) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sraray.length; ++i) {
            if (i != 0) {
                sb.append(spliter);
            }
            sb.append(sraray[i]);
        }
        return sb.toString();
    }

    /**
     * Maps null and "null" in any letter case to null; every other string, the empty one included,
     * comes back unchanged.
     */
    public static String checkNull(String str) {
        if (str == null || str.equalsIgnoreCase("null"))
            return null;
        else {
            if (str.length() == 0) {
                return "";
            } else
                return str;
        }
    }

    /**
     * Strips one pair of surrounding double quotes, e.g. "ab" in quotes becomes ab; a lone quote
     * character stays because the length must exceed 1.
     */
    public static String removeDoubleQuotes(String s) {
        int i = s.length();
        if ((i > 1) && (s.charAt(0) == '"') && (s.charAt(i - 1) == '"')) {
            return s.substring(1, i - 1);
        }
        return s;
    }

    public static String convertToQuotedString(String name) {
        return "\"" + name + "\"";
    }

    /**
     * Trims before checking, so "  " and " null " count as empty, but the "null" match is
     * case-sensitive, unlike in checkNull.
     */
    public static boolean isEmpty(String str) {
        return (null == str || "".equals(str.trim()) || NULL.equals(str.trim()));
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static boolean isNotNull(String key) {
        return !isNull(key);
    }

    /**
     * Rejects null, "", "null" and " ", while isNull(Object) rejects only null, so for a String
     * typed as Object the two are not opposites.
     */
    public static boolean isNotNull(Object key) {
        return null == key ? false : "".equals(key) || NULL.equals(key) || " ".equals(key) ? false : true;
    }

    public static boolean isNotNull(String[] sraray) {
        return !isNull(sraray);
    }

    /**
     * Only the exact strings "", "null" and a single space count; "  " or "NULL" do not.
     */
    public static boolean isNull(String key) {
        return null == key || "".equals(key) || NULL.equals(key) || " ".equals(key) || key.length() <= 0;
    }

    public static boolean isNull(Object key) {
        return null == key;
    }

    public static boolean isNull(String[] sraray) {
        return null == sraray || sraray.length == 0;
    }

    /**
     * null and "null" give ""; anything else is trimmed.
     */
    public static String trim(String value) {
        return value == null || NULL.equals(value) ? "" : value.trim();
    }

    public static String getString(String[] array, int index) {
        return array != null && array.length > index ? array[index] : null;
    }

    public static String getString(String value) {
        if (value == null || value.equals("null")) {
            return "";
        }
        return value;
    }

    /**
     * Turns each '|' into a line break and each '$' into a space, e.g. "a|b$c" gives "a", a line
     * break, then "b c".
     */
    public static String replaceMoreContact(String result) {
        return result.replace("|", "\n").replace("$", " ");
    }
}
