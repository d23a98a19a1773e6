package com.meizu.wifiadmin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's Wi-Fi environment, read from a JSON file (see stubs/device/wifi.json) and fed to
 * Robolectric's WifiManager and ConnectivityManager: Wi-Fi on or off, scan results, configured
 * networks and the current connection with its MAC and addresses (127.0.0.x only: address and
 * prefix, gateway, which is also the DNS server, as DHCP info and as the link properties). The
 * device's neighbour table holds the gateway, with the access point's BSSID as its MAC, at
 * proc/net/arp under the working directory: the device's root, from where the diagnosis reads it.
 */
public class DeviceWifi {
    boolean wifiEnabled;
    List<Scan> scanResults = new ArrayList<>();
    List<Saved> configuredNetworks = new ArrayList<>();
    Connection connection;

    static class Scan {
        String ssid, bssid, capabilities;
        int level, frequency;
    }

    static class Saved {
        String ssid, keyMgmt = "NONE", preSharedKey;
    }

    static class Connection {
        String ssid, bssid, ip, gateway, mac;
        int rssi, frequency, prefix = 24;
    }

    public static DeviceWifi feed(Context context, File json) throws IOException {
        try (Reader reader = Files.newBufferedReader(json.toPath(), StandardCharsets.UTF_8)) {
            return feed(context, reader);
        }
    }

    public static DeviceWifi feed(Context context, Reader json) throws IOException {
        DeviceWifi env = new Gson().fromJson(json, DeviceWifi.class);
        env.apply(context);
        return env;
    }

    /** A network the device's scan sees. */
    public static ScanResult scan(String ssid, String bssid, String capabilities, int level, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.capabilities = capabilities;
        r.level = level;
        r.frequency = frequency;
        return r;
    }

    private void apply(Context context) throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(wifiEnabled);
        List<ScanResult> results = new ArrayList<>();
        for (Scan s : scanResults) {
            results.add(scan(s.ssid, s.bssid, s.capabilities, s.level, s.frequency));
        }
        shadowOf(wifi).setScanResults(results);
        int connectedId = -1;
        for (Saved s : configuredNetworks) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + s.ssid + "\"";
            config.allowedKeyManagement.set(Arrays.asList(WifiConfiguration.KeyMgmt.strings).indexOf(s.keyMgmt));
            if (s.preSharedKey != null) {
                config.preSharedKey = "\"" + s.preSharedKey + "\"";
            }
            int id = wifi.addNetwork(config);
            if (connection != null && s.ssid.equals(connection.ssid)) {
                connectedId = id;
            }
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = wifiEnabled && connection != null;
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, wifiEnabled,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        if (!connected) {
            return;
        }
        shadowOf(info).setExtraInfo("\"" + connection.ssid + "\"");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(connection.ssid);
        shadowOf(wifiInfo).setBSSID(connection.bssid);
        shadowOf(wifiInfo).setRssi(connection.rssi);
        shadowOf(wifiInfo).setFrequency(connection.frequency);
        shadowOf(wifiInfo).setNetworkId(connectedId);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(connection.ip));
        if (connection.mac != null) {
            shadowOf(wifiInfo).setMacAddress(connection.mac);
        }
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(connection.ip);
        dhcp.gateway = toInt(connection.gateway);
        dhcp.dns1 = dhcp.gateway;
        dhcp.netmask = Integer.reverseBytes(-1 << (32 - connection.prefix));
        shadowOf(wifi).setDhcpInfo(dhcp);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(connection.ip), connection.prefix));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName(connection.gateway), "wlan0"));
        link.addDnsServer(InetAddress.getByName(connection.gateway));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        Files.createDirectories(Paths.get("proc/net"));
        Files.write(Paths.get("proc/net/arp"), String.format(
                "IP address       HW type     Flags       HW address            Mask     Device%n"
                + "%-16s 0x1         0x2         %s     *        wlan0%n", connection.gateway, connection.bssid)
                .getBytes(StandardCharsets.US_ASCII));
    }

    /** An IPv4 address in the byte order WifiInfo and DhcpInfo use. */
    private static int toInt(String ip) throws IOException {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
