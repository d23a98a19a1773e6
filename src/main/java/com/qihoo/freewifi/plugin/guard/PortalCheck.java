/*
 * Probes an open Wi-Fi network for a captive portal by fetching a stylesheet URL on a background
 * thread and treating an HTML answer as a sign that something on the path intercepted it.
 * execAsync starts a thread that calls check, which returns early unless Wi-Fi is enabled and the
 * network reports security 0; then getPortalUrl sends the request. For a 200 reply the portal
 * address is read from a script's location.href, and for a 302 reply from the Location header.
 * genPortalRecord then combines that result with connection, DHCP, gateway and DNS details into a
 * PortalCheckRecord, which check hands to CollectSecEvent.
 */
package com.qihoo.freewifi.plugin.guard;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.statistics.CollectSecEvent;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PortalCheck {
    static String TAG = PortalCheck.class.getSimpleName();

    /**
     * The %s is filled with a random number from 1 to 10, so each probe goes to one of ten host
     * names; the expected answer is a stylesheet, so an HTML body means a different server
     * replied.
     */
    private static final String NEVER_REDIRECT_URL = "http://s%s.qhimg.com/!01fc2b8a/check.css";

    /**
     * 30 seconds in milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Returns at once; the network I/O runs on a new thread and any exception inside it is
     * dropped, so the caller sees neither a result nor an error.
     */
    public static void execAsync(final Context context, final String trace) {
        final Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    check(context, trace);
                } catch (Exception e) {
                }
            }
        };
        t.start();
    }

    private static void check(final Context context, final String trace) {
        final WifiManager wifiMgr = (WifiManager) context
                .getSystemService(android.content.Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            return;
        }
        if (!wifiMgr.isWifiEnabled()) {
            return;
        }
        // Only networks whose security value from SecGuardUtil is 0 are probed.
        if (!isSecurityNone(context)) {
            Logger.d(TAG, "wifi has security");
            return;
        }
        final PortalCheckRecord record = getPortalUrl(context);
        // record is null when the request failed, the reply was not a 200 or 302 HTML page, or the
        // Wi-Fi or gateway checks in genPortalRecord failed; nothing is logged in those cases.
        if (record != null) {
            CollectSecEvent.logPortalCheck(context, record);
        }
    }

    private static boolean isSecurityNone(final Context context) {
        return SecGuardUtil.getSecurity(context) == 0;
    }

    private static PortalCheckRecord getPortalUrl(final Context context) {
        PortalCheckRecord record = null;
        final HttpClient client = makeHttpClient(TIMEOUT);
        try {
            // nextInt(10) + 1 gives 1 to 10; for example 4 turns the host part into s4.
            final String urlStr = String.format(NEVER_REDIRECT_URL,
                    new Random().nextInt(10) + 1);
            final HttpGet get = new HttpGet(urlStr);
            final HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            get.setParams(params);
            final HttpResponse resp = client.execute(get);
            final int statusCode = resp.getStatusLine().getStatusCode();
            Logger.d(TAG, "status:" + statusCode);
            if (HttpStatus.SC_OK == statusCode
                    || HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
                final Header[] headers = resp.getHeaders("Content-Type");
                if ((headers != null) && (headers.length > 0)) {
                    final String s = headers[0].getValue();
                    Logger.d(TAG, "content type:" + s);
                    // A substring test, so "text/html; charset=utf-8" matches, while a normal
                    // text/css reply leaves record null.
                    if (s.toLowerCase().contains("html")) {
                        final byte[] bs = EntityUtils.toByteArray(resp
                                .getEntity());
                        // Bytes are decoded with the platform default charset, and this same text
                        // is later truncated into respTxt.
                        final String str = new String(bs);
                        record = genPortalRecord(context, statusCode,
                                parseFromResp(resp, statusCode, str), str);
                    }
                }
            }
        } catch (final Exception e) {
        } finally {
            // Shutting down the connection manager releases the sockets of this one-shot client;
            // it runs both after a normal return and after a swallowed exception.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return record;
    }

    /**
     * For a 302 the loop does not break, so the last Location header wins; any status other than
     * 200 or 302 returns null.
     */
    private static String parseFromResp(final HttpResponse resp,
            final int statusCode, final String body) {
        String ret = null;
        if (HttpStatus.SC_OK == statusCode) {
            ret = parseFrom200Resp(body);
        } else if (HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
            final Header[] hs = resp.getAllHeaders();
            for (int i = 0; i < hs.length; i++) {
                final Header h = hs[i];
                if ("Location".equalsIgnoreCase(h.getName())) {
                    ret = h.getValue();
                }
            }
        }
        return ret;
    }

    private static String parseFrom200Resp(final String body) {
        String portalUrl = null;
        try {
            // escape bare ampersands so the HTML page can be read by the XML parser
            final String newBody = body.replaceAll("&", "&amp;");
            final XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            final XmlPullParser parser = factory.newPullParser();
            final ByteArrayInputStream is = new ByteArrayInputStream(
                    newBody.getBytes());
            parser.setInput(is, "UTF-8");
            int evtType = parser.getEventType();
            // The scan runs to the end of the document instead of stopping at the first hit, so
            // the last matching script sets portalUrl; a parse error ends the scan and keeps
            // whatever was found before it.
            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    final String currentTagName = parser.getName();
                    if ("script".equalsIgnoreCase(currentTagName)) {
                        // nextText returns the script's text and leaves the parser on its end tag;
                        // a script containing child elements throws, which is caught below.
                        final String text = parser.nextText();
                        Logger.d(TAG, "text=" + text);
                        if (text != null
                                && text.startsWith("location.href=\"")) {
                            portalUrl = text.substring(
                                    "location.href=\"".length(),
                                    text.length() - 1);
                            Logger.d(TAG, "portal href=" + portalUrl);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                }
                evtType = parser.next();
            }
        } catch (final XmlPullParserException e) {
            Logger.d(TAG, "exception" + e.getMessage());
        } catch (final Exception e) {
            Logger.d(TAG, "exception" + e.getMessage());
        }
        return portalUrl;
    }

    /**
     * Public helper; the same value is used for the connect and read timeouts.
     */
    public static HttpClient makeHttpClient(final int connTimeOut) {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connTimeOut);
        HttpConnectionParams.setSoTimeout(params, connTimeOut);
        return new DefaultHttpClient(params);
    }

    private static PortalCheckRecord genPortalRecord(final Context context,
            final int respCode, final String portalUrl, final String respTxt) {
        // The network details are gathered first, so when Wi-Fi is off or no gateway is known the
        // HTTP result is discarded and null is returned.
        PortalCheckRecord record = genPortalRecord(context);
        if (record == null) {
            return null;
        }

        record.portalUrl = portalUrl;
        record.respCode = respCode;
        if (respTxt != null) {
            // The stored body is capped at 1000 characters; a 2500-character page keeps only its
            // first 1000.
            if (respTxt.length() <= 1000) {
                record.respTxt = respTxt;
            } else {
                record.respTxt = respTxt.substring(0, 1000);
            }
        }
        // The DNS lookup runs on the caller's background thread; a null portalUrl gives a null
        // portalIp.
        record.portalIp = getIpByHost(portalUrl);
        return record;
    }

    private static PortalCheckRecord genPortalRecord(final Context context) {
        final PortalCheckRecord record = new PortalCheckRecord();
        final WifiManager wm = (WifiManager) context
                .getSystemService(android.content.Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }
        if (!wm.isWifiEnabled()) {
            return null;
        }
        record.bssid = wm.getConnectionInfo().getBSSID();
        record.ssid = AccessPoint.removeDoubleQuotes(wm.getConnectionInfo()
                .getSSID());
        final int gatewayInt = wm.getDhcpInfo().gateway;
        if (gatewayInt == 0) {
            return null;
        }
        record.clientIp = SecGuardUtil
                .intToIP(wm.getDhcpInfo().ipAddress);
        record.clientMac = wm.getConnectionInfo().getMacAddress();

        record.gatewayIp = SecGuardUtil.intToIP(gatewayInt);
        record.gatewayMac = SecGuardUtil.getMacFromArpTable(record.gatewayIp);

        record.dhcpServerAddr = SecGuardUtil
                .intToIP(wm.getDhcpInfo().serverAddress);
        // When the DHCP server is the gateway its MAC is reused, which saves a second ARP table
        // lookup.
        if (!record.dhcpServerAddr.equalsIgnoreCase(record.gatewayIp)) {
            record.dhcpServerMac = SecGuardUtil
                    .getMacFromArpTable(record.dhcpServerAddr);
        } else {
            record.dhcpServerMac = record.gatewayMac;
        }
        record.netMask = SecGuardUtil
                .intToIP(wm.getDhcpInfo().netmask);
        record.dns1 = SecGuardUtil
                .intToIP(wm.getDhcpInfo().dns1);
        record.dns2 = SecGuardUtil
                .intToIP(wm.getDhcpInfo().dns2);

        return record;
    }

    private static String getIpByHost(final String url) {
        final String regex = "(?<=://)[a-zA-Z\\.0-9\\-]+";
        String host = null;
        try {
            final Pattern p = Pattern.compile(regex);
            final Matcher m = p.matcher(url);
            // With no match, group throws IllegalStateException, and a null url throws
            // NullPointerException; both are caught and leave host null.
            m.find();
            host = m.group(0);
        } catch (final Exception e) {
        }
        if (host != null) {
            try {
                final InetAddress ia = InetAddress.getByName(host);
                return ia.getHostAddress();
            } catch (final UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Data holder with public fields that stay null or 0 until genPortalRecord fills them; it is
     * passed to CollectSecEvent.logPortalCheck.
     */
    public static class PortalCheckRecord {
        public String portalUrl = null;
        public String portalIp = null;
        /**
         * Set only to 200 or 302 by this class, since other codes never produce a record.
         */
        public int respCode = 0;
        public String respTxt = null;
        public String clientMac = null;
        public String bssid = null;
        public String ssid = null;

        public String gatewayIp = null;
        public String gatewayMac = null;

        public String clientIp = null;
        public String dhcpServerAddr = null;
        public String dhcpServerMac = null;

        public String dns1 = null;
        public String dns2 = null;
        public String netMask = null;

    }

}
