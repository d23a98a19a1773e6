/*
 * Finds devices on the current Wi-Fi subnet and reports them as ARP entries with vendor names.
 * pingNeighbors reads the link's IPv4 address, prefix and gateway, pings each subnet address
 * through native code, then loads the OUI-to-vendor map. getArpCachesMap parses /proc/net/arp into
 * entries keyed by MAC, using that map for vendor names, and getArpCachesList and hasArpAttack
 * work on its result. pingNeighbors must run first, since it saves the device MAC, local IP and
 * gateway IP that getArpCachesList needs.
 */
package com.alnovia.netadmin.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.alnovia.netadmin.common.reflect.ConnectivityReflect;
import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.util.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArpCaches {
    private static final String TAG = "ArpCaches";
    private List<String> ipList = new ArrayList<String>(256);
    public static final String OUI_FILE_NAME = "oui.txt";

    private String macAddress;
    private String localIp;
    private String gatewayIp;
    /**
     * Maps the six-character OUI key from oui.txt to a vendor name; it stays null until loadOuiMap
     * runs.
     */
    private Map<String, String> vendorMap;
    private boolean needLoadLib;

    public ArpCaches() {
        // The flag is set just before it is tested, so loading is always attempted; a failed load
        // is only logged and construction goes on to the native init call.
        this.needLoadLib = true;
        if (this.needLoadLib) {
            try {
                System.loadLibrary("pingutils");
            }
            catch (final UnsatisfiedLinkError e) {
                Logger2.debug(TAG, e.toString());
            }
            this.needLoadLib = false;
        }
        else {
            Logger2.debug(TAG, "Lib already loaded");
        }
        pingUtilsInit();
    }

    private static native int pingUtilsInit();

    private static native int pingNative(final String p0);

    private int pingHost(final String ip) {
        return pingNative(ip);
    }

    /**
     * Pings every host on the current subnet so that the neighbors show up in
     * the ARP cache, then loads the vendor map. This method blocks so should
     * be executed in a background thread.
     *
     * @param context – A reference to a Context.
     * @return boolean - True if the execution succeeds, false if it runs into
     * any error.
     */
    public boolean pingNeighbors(final WeakReference<Context> context) {
        final Context mcontext = context.get();
        if (mcontext == null) {
            return false;
        }
        final WifiManager mWifiManager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        final LinkProperties linkProperties = ConnectivityReflect.getLinkProperties(ConnectivityManager.TYPE_WIFI, (ConnectivityManager) mcontext.getSystemService("connectivity"));
        if (linkProperties == null) {
            Logger2.error("ArpCaches", "Error: link properties not valid");
            return false;
        }
        final InetAddress localAddress = CommonUtils.getIpv4Address(linkProperties);
        final int localAddressPrefix = CommonUtils.getIpv4PrefixLength(linkProperties);
        final InetAddress gatewayAddress = CommonUtils.getIpv4GatewayAddress(linkProperties);
        if (gatewayAddress == null || localAddress == null || (localAddressPrefix == -1) || wifiInfo == null) {
            Logger2.error("ArpCaches", "Error: Not ip configuration not valid");
            return false;
        }
        this.macAddress = wifiInfo.getMacAddress();
        this.localIp = localAddress.getHostAddress();
        this.gatewayIp = gatewayAddress.getHostAddress();
        Logger2.debug("ArpCaches", "Mac : " + this.macAddress + ", IP : " + this.localIp + ", Gateway : " + this.gatewayIp);
        // The arithmetic shift copies the sign bit down, giving prefix-length leading ones: for
        // /24, MIN_VALUE >> 23 is 0xFFFFFF00. The subtraction binds tighter than the shift.
        final int prefix = Integer.MIN_VALUE >> localAddressPrefix - 1;
        final int start = CommonUtils.bytesToInt(gatewayAddress.getAddress()) & prefix;
        // A subnet holds 2^(32 - prefix) addresses; for /24 that is 256, so end = start + 254.
        final int end = start + (1 << 32 - localAddressPrefix) - 2;
        try {
            Logger2.debug("ArpCaches", "Parsed MASK address: " + CommonUtils.intToInetAddress(prefix));
            Logger2.debug("ArpCaches", "Parsed range start: " + CommonUtils.intToInetAddress(start));
            Logger2.debug("ArpCaches", "Parsed range end: " + CommonUtils.intToInetAddress(end));
        }
        catch (final Exception e) {
            Logger2.debug("ArpCaches", "There is an exception when print log -> " + e.getMessage());
        }
        this.ipList.clear();

        // host runs one ahead of count, so it covers start + 1 up to end + 1; for /24 that is
        // start + 1 through start + 255. The host - start < 256 test caps larger subnets, such as
        // a /16, at their first 255 addresses.
        for (int count = start, host = count + 1; count <= end && host - start < 256; ++count, host = count + 1) {
            InetAddress address;
            try {
                address = CommonUtils.intToInetAddress(host);
            }
            catch (final UnknownHostException e2) {
                Logger2.error("ArpCaches", "Failed to parse IP address: " + host);
                continue;
            }
            if (!address.equals(localAddress)) {
                this.ipList.add(address.getHostAddress());
            }
        }
        if (this.ipList.isEmpty()) {
            Logger2.error("ArpCaches", "Error to retrieve IP list");
        }
        // Pings run one at a time with a 10 ms gap, so a /24 sweep takes at least about 2.5 s; an
        // interrupt only cuts one pause short and the loop goes on.
        for (final String ip : this.ipList) {
            this.pingHost(ip);
            try {
                Thread.sleep(10L);
            }
            catch (final InterruptedException e3) {
                Logger2.debug("ArpCaches", "thread sleep Exception : " + e3.toString());
            }
        }

        this.ipList.clear();
        // The vendor map is rebuilt on every sweep, and a fixed 2 s pause follows before true is
        // returned.
        this.loadOuiMap(mcontext);
        try {
            Thread.sleep(2000L);
        }
        catch (final InterruptedException e4) {
            Logger2.debug("ArpCaches", "There is an Exception when thread sleep -> " + e4.getMessage());
        }
        return true;
    }

    public ArrayList<ArpCacheEntry> getArpCachesList(final Map<String, ArpCacheEntry> map) {
        if (map != null) {
            final ArrayList<ArpCacheEntry> list = new ArrayList<ArpCacheEntry>();
            // The device itself is absent from the map argument, so it is added first from the MAC
            // and IP saved by pingNeighbors; before a sweep these are null.
            final ArpCacheEntry selfCache = new ArpCacheEntry(this.macAddress, this.localIp, this.lookupVendor(this.macAddress));
            list.add(selfCache);
            list.addAll(map.values());
            for (final ArpCacheEntry entry : list) {
                final String ip = entry.getIp();
                if (!TextUtils.isEmpty(ip) && ip.equals(this.gatewayIp)) {
                    Logger2.debug("ArpCaches", "Gateway Info : " + entry);
                    // Only the first entry matching the gateway IP is dropped; the break right
                    // after remove keeps the for-each iterator from throwing
                    // ConcurrentModificationException.
                    list.remove(entry);
                    break;
                }
            }
            return list;
        }
        return null;
    }

    public boolean hasArpAttack(final Map<String, ArpCacheEntry> map) {
        if (map != null) {
            for (final ArpCacheEntry entry : map.values()) {
                if (!TextUtils.isEmpty(entry.getAttackerIp())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Map<String, ArpCacheEntry> getArpCachesMap() {
        BufferedReader bufferedReader = null;
        final Map<String, ArpCacheEntry> cachesMap = new HashMap<String, ArpCacheEntry>();
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            // The first readLine consumes the column header so it is not parsed as an entry.
            Logger2.verbose("ArpCaches", "ARP ENTRY: " + bufferedReader.readLine());
            while ((line = bufferedReader.readLine()) != null) {
                // Columns split on runs of spaces: 0 is the IP, 2 the flags and 3 the MAC; rows
                // with fewer than six columns are skipped.
                final String[] entries = line.split("[ ]+");
                if (entries != null) {
                    if (entries.length >= 6) {
                        final String ip = entries[0];
                        final String flag = entries[2];
                        final String macAddress = entries[3];
                        if (!"00:00:00:00:00:00".equals(macAddress.toLowerCase())) {
                            if (!"0x0".equals(flag)) {
                                // When a MAC shows up again under another IP, no new entry is
                                // made; that IP is stored on the first entry, so with three or
                                // more rows only the last extra IP is kept.
                                if (cachesMap.containsKey(macAddress)) {
                                    // A second IP for a MAC already seen
                                    final ArpCacheEntry entry = cachesMap.get(macAddress);
                                    entry.setAttackerIp(ip);
                                    Logger2.debug("ArpCaches", "arp attack : " + entry);
                                }
                                else {
                                    final ArpCacheEntry entry = new ArpCacheEntry(macAddress, ip, this.lookupVendor(macAddress));
                                    cachesMap.put(macAddress, entry);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (final FileNotFoundException fne) {
            Logger2.error("ArpCaches", "Could not open /proc/net/arp to lookup mac address : " + fne.toString());
        }
        catch (final IOException ioe) {
            Logger2.error("ArpCaches", "Could not read /proc/net/arp to lookup mac address : " + ioe.toString());
        }
        catch (final Exception e) {
            // Any failure, including a short MAC in lookupVendor, ends parsing, but the rows read
            // so far are still returned.
            Logger2.error("ArpCaches", "Exception : " + e.toString());
        }
        finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                }
                catch (final IOException ex4) {}
            }
        }
        return cachesMap;
    }


    private void loadOuiMap(final Context context) {
        final long startTime = System.currentTimeMillis();
        this.vendorMap = new HashMap<String, String>();
        final WeakReference<Context> applicationContext = new WeakReference<Context>(context.getApplicationContext());
        InputStreamReader inputStreamReader = null;
        try {
            // A copy in the files directory is preferred; otherwise the bundled asset is read and
            // a new ServerFileCacher, with its own worker thread, is asked to copy it so later
            // loads can use the copy.
            final File file = new File(context.getFilesDir() + "/" + OUI_FILE_NAME);
            if (file != null && file.exists()) {
                final FileInputStream inputStream = new FileInputStream(file);
                inputStreamReader = new InputStreamReader(inputStream);
            }
            else {
                Logger2.error("ArpCaches", "Use default server file");
                inputStreamReader = new InputStreamReader(context.getAssets().open(OUI_FILE_NAME));
                new ServerFileCacher(applicationContext).cacheAssetFile(OUI_FILE_NAME);
            }
            final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A usable line holds a six-character key, one separator, then the vendor name
                // from index 7; shorter lines are skipped and a repeated key keeps the later name.
                if (!TextUtils.isEmpty(line) && line.length() >= 8) {
                    this.vendorMap.put(line.substring(0, 6), line.substring(7, line.length()));
                }
            }
        }
        catch (final Exception e) {
            Logger2.error("ArpCaches", e.toString());
            e.printStackTrace();
        }
        finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (final IOException ex) {}
            }
        }
        final long endTime = System.currentTimeMillis();
        Logger2.debug("ArpCaches", "initMacMap cost : " + (endTime - startTime));
    }

    private String lookupVendor(final String macAddress) {
        String vendor = "";
        if (!TextUtils.isEmpty(macAddress) && this.vendorMap != null) {
            final String rsMac = macAddress.replace(":", "");
            // Colons are removed and the first six characters uppercased, e.g. aa:bb:cc:dd:ee:ff
            // becomes AABBCC; fewer than six characters makes substring throw.
            final String substringMac = rsMac.substring(0, 6).toUpperCase();
            vendor = this.vendorMap.get(substringMac);
        }
        // Empty string when the MAC is empty or no map is loaded, null when the prefix is not in
        // the map.
        return vendor;
    }

}
