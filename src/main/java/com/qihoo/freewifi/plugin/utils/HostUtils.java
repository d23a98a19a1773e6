/*
 * Extracts a lower-case host name from a URL string, optionally URL-decoding it first, and tests
 * hosts against a fixed list of seven domains and their subdomains.
 */
package com.qihoo.freewifi.plugin.utils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostUtils {
    public static String getHost(String strUrl, boolean decode) {
        String filter = strUrl;
        if (decode) {
            try {
                // If decoding throws, the undecoded string is parsed instead.
                filter = URLDecoder.decode(strUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return getHost(filter);
    }
    
    public static String getHost(String urlstr) {
        // A hyphen next to a dot anywhere in the string rejects it, even inside the path.
        if (TextUtils.isEmpty(urlstr) || urlstr.contains("-.") || urlstr.contains(".-")) {
            return null;
        }
        
        // google.com.hk
        Matcher m = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*://)?(?:[^/?#]*@)?([a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+)").matcher(urlstr);
        if (!m.find() || m.groupCount() > 1) {
            return null;
        }
        String host = m.group(1);
        if (host != null) {
            host = host.toLowerCase();
        }
        
        return host;
    }
    
    public static boolean isQihooHost(String host) {
        boolean bRet = false;
        
        // 360.cn 360.com haosou.com haoso.com so.com
        if (host != null) {
            if(isDomainOrSubdomain(host, "360.cn") || isDomainOrSubdomain(host, "360.com")
                    || isDomainOrSubdomain(host, "haosou.com") || isDomainOrSubdomain(host, "haoso.com")
                    || isDomainOrSubdomain(host, "so.com")
                    || isDomainOrSubdomain(host, "360safe.com") || isDomainOrSubdomain(host, "360tpcdn.com")) {
                bRet = true;
            }
        }
        
        return bRet;
    }
    
    private static boolean isDomainOrSubdomain(String host, String domain) {
        // The dot prefix keeps "badexample.com" from matching "example.com".
        return host.equals(domain) || host.endsWith("." + domain);
    }
    
    public static boolean isQihooUrl(String strUrl) {
        // A string with no host gives null, which the domain check reports as false.
        String host = getHost(strUrl);
        return isQihooHost(host);
    }
}
