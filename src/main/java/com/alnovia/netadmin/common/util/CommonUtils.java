/*
 * Static helpers for network diagnosis: converting IPv4 addresses between byte arrays, ints and
 * InetAddress, turning speed and bandwidth numbers into display labels, MD5 hex hashing, timing an
 * HTTP request, and probing PROBE_ADDRESS over plain HTTP to detect a captive portal. They also
 * read the IPv4 address, prefix length and default gateway out of LinkProperties, using the public
 * API from SDK 21 onward and the reflection helpers below that. Further helpers find the connected
 * Wi-Fi configuration and its key type code, encode the first visible cell as a comma-separated
 * string, and pick a last known location. Apart from the shared PROBE_ADDRESS constant the methods
 * keep no state, so they can be called in any order. getIpv4Address and getIpv4PrefixLength both
 * build on getIpv4LinkAddress.
 */
package com.alnovia.netadmin.common.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.alnovia.netadmin.common.reflect.LinkAddressReflect;
import com.alnovia.netadmin.common.reflect.LinkPropertiesReflect;
import com.alnovia.netadmin.common.reflect.RouteInfoReflect;
import com.meizu.wifiadmin.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

public class CommonUtils {

    /**
     * The public address that the portal probe and the diagnosis' DNS ping reach. System property
     * "netadmin.probe.address" replaces it (runs and tests here give 127.0.0.1).
     */
    public static final String PROBE_ADDRESS = System.getProperty("netadmin.probe.address", "8.8.8.8");

    /**
     * Reads the first four bytes big-endian, so index 0 becomes the top byte. Each mask removes
     * the sign extension that a negative Java byte gets when it is shifted. For example,
     * {192,168,1,10} gives 0xC0A8010A. The array must hold at least four bytes.
     */
    public static int bytesToInt(byte[] atempIp) {
        return ((atempIp[3] & 0xFF) | (atempIp[2] << 8 & 0xFF00) | (atempIp[1] << 16 & 0xFF0000) | (atempIp[0]<<24 & 0xFF000000));
    }

    public static InetAddress intToInetAddress(int ip) throws UnknownHostException {
        byte[] address = new byte[]{(byte) (ip >>> 24 & 255), (byte) (ip >>> 16 & 255), (byte) (ip >>> 8 & 255), (byte) (ip & 255)};
        return InetAddress.getByAddress(address);
    }

    /**
     * Input is taken as KB/s. The switch happens at 1000, but the value is divided by 1024 and
     * rounded half-up to two places, so 1000 gives "0.98MB/s" and 1536 gives "1.50MB/s". Values
     * below 1000, including negatives, are printed unchanged with "KB/s".
     */
    public static String formatSpeed(int speed) {
        String speedStr = "";
        if(speed >= 1000){
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            speedStr = decimalFormat.format(speed / 1024.00000f) + "MB/s";
        } else {
            speedStr = speed + "KB/s";
        }
        return speedStr;
    }

    public static String getBandwidthLevel(int bandwidth) {
        if(bandwidth <= 0) {
            return "";
        }

        // Multiplies by 8 and divides by 1024, turning the input into megabits. Each band excludes
        // its lower bound: 2560 maps to exactly 20.0, which is not above 20, so the result is
        // "10M~20M". Any positive value up to 1.0 falls through to "512kbps".
        float bandwidthM = bandwidth * 8.00f / 1024;
        if(bandwidthM > 100) {
            return "100M";
        } else if (bandwidthM > 50) {
            return "50M~100M";
        } else if (bandwidthM > 20) {
            return "20M~50M";
        } else if (bandwidthM > 10) {
            return "10M~20M";
        } else if (bandwidthM > 8) {
            return "8M~10M";
        } else if (bandwidthM > 6) {
            return "6M~8M";
        } else if (bandwidthM > 4) {
            return "4M~6M";
        } else if (bandwidthM > 2) {
            return "2M~4M";
        } else if (bandwidthM > 1) {
            return "1M~2M";
        } else {
            return "512kbps";
        }
    }

    /**
     * Returns null if MD5 or UTF-8 is unavailable, and a null argument throws at getBytes.
     */
    public static String md5Hex(String string) {
        String result = null;

        try {
            byte[] message = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            // BigInteger drops leading zero nibbles, so the hex text is right-aligned to 32
            // characters and the padding spaces are swapped for '0'. This keeps the length at 32
            // every time.
            result = String.format("%32s", new BigInteger(1, message).toString(16)).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the milliseconds from just before the URL is parsed until the response code arrives,
     * which includes connection setup. A 3xx response, a -1 code or any exception gives 0. The
     * exception to this is an SSL handshake failure, which falls through and still returns the
     * elapsed time.
     */
    public static long measureLatency(String host) {
        Logger2.info("CommonUtils", "Host name : " + host);
        HttpURLConnection urlConnection = null;
        long startTime = System.currentTimeMillis();

        try {
            URL url = new URL(host);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx counts as a response in its own right rather
            // than as a second request to time.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            int responseCode = urlConnection.getResponseCode();
            if ((responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) &&
                    (responseCode <= 399)) {
                Logger2.info("CommonUtils", "Http moved! " + responseCode);
                return 0;
            } else if (responseCode == -1) {
                Logger2.info("CommonUtils", "Network connect failed!");
                return 0;
            } else {
                Logger2.info("CommonUtils", "Network connect successfully! " + responseCode);
            }
        } catch (SSLHandshakeException e) {
            Logger2.error("CommonUtils", "SSLHandshakeException : " + e);
        } catch (Exception e) {
            Logger2.error("CommonUtils", "Failed to get server latency : " + e);
            return 0;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Any 2xx or 3xx from the plain-HTTP probe is treated as a captive portal. An HTTP error
     * status makes getInputStream throw, so 4xx and 5xx, like timeouts and connection failures,
     * end in the catch block and return false.
     */
    public static boolean isCaptivePortal() {
        HttpURLConnection urlConnection = null;
        
        Logger2.info("CommonUtils", "check captive portal");
        try {
            URL url = new URL("http://" + PROBE_ADDRESS);
            urlConnection = (HttpURLConnection)url.openConnection();
            // Three-second limits keep the probe short when the network does not answer.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(3000);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.getInputStream();

            int httpResponse = urlConnection.getResponseCode();
            Logger2.info("CommonUtils", "isCaptivePortal: http response ->" + httpResponse);
            if (((httpResponse >= HttpURLConnection.HTTP_OK) && (httpResponse <= 299))
                    || ((httpResponse >= HttpURLConnection.HTTP_MULT_CHOICE)
                    && (httpResponse <= 399))) {
                Logger2.info("CommonUtils", "This network is captive portal");
                return true;
            }
        } catch (Exception e) {
            Logger2.error("CommonUtils",
                    "Probably a bad network: exception " + e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * Returns the first address in the list whose address is IPv4, in list order. The result is
     * null when the properties are null or hold only non-IPv4 addresses.
     */
    public static LinkAddress getIpv4LinkAddress(LinkProperties linkProperties) {
        Logger2.debug("CommonUtils", "VERSION SDK_INT : " + Build.VERSION.SDK_INT);
        if(linkProperties != null) {
            if(Build.VERSION.SDK_INT >= 21) {
                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    if (linkAddress.getAddress() instanceof Inet4Address) {
                        return linkAddress;
                    }
                }
            } else {
                // Below SDK 21 the list and its addresses are read through the reflection helpers.
                for (LinkAddress linkAddress : LinkPropertiesReflect.getLinkAddresses(linkProperties)) {
                    if (LinkAddressReflect.getAddress(linkAddress) instanceof Inet4Address) {
                        return linkAddress;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when getIpv4LinkAddress finds nothing.
     */
    public static InetAddress getIpv4Address(LinkProperties linkProperties) {
        InetAddress ipv4Address = null;
        LinkAddress linkAddress = getIpv4LinkAddress(linkProperties);
        if(linkAddress != null) {
            if(Build.VERSION.SDK_INT >= 21) {
                ipv4Address = linkAddress.getAddress();
            } else {
                ipv4Address = LinkAddressReflect.getAddress(linkAddress);
            }
        }

        return ipv4Address;
    }

    /**
     * Returns -1 as the "no IPv4 address" value, so callers must check for it before using the
     * result as a prefix length.
     */
    public static int getIpv4PrefixLength(LinkProperties linkProperties) {
        int prefixLength = -1;
        LinkAddress linkAddress = getIpv4LinkAddress(linkProperties);
        if(linkAddress != null) {
            if(Build.VERSION.SDK_INT >= 21) {
                prefixLength = linkAddress.getPrefixLength();
            } else {
                prefixLength = LinkAddressReflect.getPrefixLength(linkAddress);
            }
        }

        return prefixLength;
    }

    public static InetAddress getIpv4GatewayAddress(LinkProperties linkProperties) {
        InetAddress gatewayAddress = null;
        if(linkProperties != null) {
            if(Build.VERSION.SDK_INT >= 21) {
                // The loop has no break, so when several IPv4 default routes exist, the gateway of
                // the last one in list order wins.
                for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                    if ((routeInfo.isDefaultRoute())
                            && (routeInfo.getDestination().getAddress() instanceof Inet4Address)) {
                        gatewayAddress = routeInfo.getGateway();
                    }
                }
            } else {
                for (RouteInfo routeInfo : LinkPropertiesReflect.getRoutes(linkProperties)) {
                    if ((RouteInfoReflect.isDefaultRoute(routeInfo))
                            && (LinkAddressReflect.getAddress(RouteInfoReflect.
                            getDestination(routeInfo)) instanceof Inet4Address)) {
                        gatewayAddress = RouteInfoReflect.getGateway(routeInfo);
                    }
                }
            }
        }

        return gatewayAddress;
    }

    /**
     * Matches the current connection's network id against the saved configurations. With no break,
     * the last match wins, and the result is null if either list call returns null or nothing
     * matches.
     */
    public static WifiConfiguration getConnectedWifiConfiguration(Context context) {

        WifiConfiguration connectedWifiConfig = null;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
        if (configurationList != null && connectionInfo != null) {
            int connectedNetId = connectionInfo.getNetworkId();
            for (WifiConfiguration configuration : configurationList) {
                if(configuration.networkId == connectedNetId) {
                    connectedWifiConfig = configuration;
                }
            }
        }

        return connectedWifiConfig;
    }

    /**
     * The checks run in a fixed order, so a configuration allowing both WPA_PSK and WPA_EAP gets
     * 2. Codes: 2 for WPA_PSK, 3 for WPA_EAP or IEEE8021X, 4 and 5 for key-management bits 5 and
     * 6. With none of these, it returns 0 if the first WEP key slot is null, and 1 otherwise.
     */
    public static int getWifiKeyType(WifiConfiguration config) {
        int keyType = 0;
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            keyType = 2;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            keyType = 3;
        } else if (config.allowedKeyManagement.get(5)) {
            keyType = 4;
        } else if (config.allowedKeyManagement.get(6)) {
            keyType = 5;
        } else {
            if(config.wepKeys[0] == null) {
                keyType = 0;
            } else {
                keyType = 1;
            }
        }

        return keyType;
    }

    /**
     * Uses only the first entry from getAllCellInfo. GSM, WCDMA and LTE give
     * "0,mcc,mnc,area,cell", where the area is the LAC for GSM and WCDMA and the TAC for LTE. CDMA
     * gives "1,systemId,networkId,basestationId". A null or empty list, or any other cell type,
     * gives an empty string.
     */
    public static String getCellInfoString(TelephonyManager tm) {
        int netType = -1;
        int mcc = -1;
        int mnc = -1;
        int ci = -1;
        int tac = -1;
        int systemId = -1;
        int networkId = -1;
        int bsid = -1;
        StringBuilder cellInfoStr = new StringBuilder();

        // getAllCellInfo can return null, which the check below handles.
        List<CellInfo> cellInfos = tm.getAllCellInfo();
        if(cellInfos != null && cellInfos.size() > 0) {
            CellInfo cellInfo = cellInfos.get(0);
            if(cellInfo instanceof CellInfoGsm) {
                netType = 0;
                CellIdentityGsm gsm = ((CellInfoGsm)cellInfo).getCellIdentity();
                mcc = gsm.getMcc();
                mnc = gsm.getMnc();
                ci = gsm.getCid();
                tac = gsm.getLac();
                cellInfoStr.append(netType).append(",").append(mcc).append(",")
                        .append(mnc).append(",").append(tac).append(",").append(ci);
            } else if(cellInfo instanceof CellInfoWcdma) {
                netType = 0;
                CellIdentityWcdma wcdma = ((CellInfoWcdma)cellInfo).getCellIdentity();
                mcc = wcdma.getMcc();
                mnc = wcdma.getMnc();
                ci = wcdma.getCid();
                tac = wcdma.getLac();
                cellInfoStr.append(netType).append(",").append(mcc).append(",")
                        .append(mnc).append(",").append(tac).append(",").append(ci);
            } else if(cellInfo instanceof CellInfoCdma) {
                netType = 1;
                CellIdentityCdma cdma = ((CellInfoCdma)cellInfo).getCellIdentity();
                systemId = cdma.getSystemId();
                networkId = cdma.getNetworkId();
                bsid = cdma.getBasestationId();
                cellInfoStr.append(netType).append(",").append(systemId).append(",")
                        .append(networkId).append(",").append(bsid);
            } else if(cellInfo instanceof CellInfoLte) {
                netType = 0;
                CellIdentityLte lte = ((CellInfoLte)cellInfo).getCellIdentity();
                mcc = lte.getMcc();
                mnc = lte.getMnc();
                ci = lte.getCi();
                tac = lte.getTac();
                cellInfoStr.append(netType).append(",").append(mcc).append(",")
                        .append(mnc).append(",").append(tac).append(",").append(ci);
            }
        }

        return cellInfoStr.toString();
    }

    /**
     * Prefers the network provider's fix and falls back to GPS. If both are null it returns a new,
     * empty Location tagged with the network provider, so callers never receive null from this
     * method.
     */
    public static Location getLastKnownLocation(LocationManager locationManager) {
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if(location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null) {
                location = new Location(LocationManager.NETWORK_PROVIDER);
            }
        }
        return location;
    }
}
