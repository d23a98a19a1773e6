package com.qihoo.freewifi.plugin.guard;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.domain.AccessPoint;
import com.qihoo.freewifi.plugin.guard.dns.DhcpConfigFactory;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.FormatTransfer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecGuardUtil {

    static String TAG = SecGuardUtil.class.getSimpleName();
    /**
     * Returned by getMacFromArpTable when the IP is null, the file can't be read, or no row
     * matches.
     */
    public static String MAC_INVALID="00:00:00:00:00:00";
    static final int BUF = 8 * 1024;
    /**
     * Matches one /proc/net/arp row. The %s slot receives the escaped IP, followed by HW type 0x1,
     * flags 0x2, the captured MAC, mask "*" and a device name; the whole line must match.
     */
    static final String MAC_RE = "^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$";

    /**
     * Uses the same low-byte-first order as DhcpInfo, and the unsigned shift reassigns i between
     * octets; for example, 0x0100A8C0 gives 192.168.0.1.
     */
    public static String intToIP(int i) {

        return new StringBuffer().append(String.valueOf(i & 0xFF)).append(".")

        .append(String.valueOf((i = i >>> 8) & 0xFF)).append(".")

        .append(String.valueOf((i = i >>> 8) & 0xFF)).append(".")

        .append(String.valueOf((i = i >>> 8) & 0xFF)).toString();

    }

    /**
     * 获取Mac地址
     * 
     * @param targetIp
     * @return
     */
    public static String getMacFromArpTable(String targetIp) {
        String macRaw = MAC_INVALID;

        try {
            if (null == targetIp) {
                Logger.d(TAG, "ip is null");
                return macRaw;
            }

            // /proc/net/arp内容如下
            // IP address HW type Flags HW address Mask Device
            // 192.168.1.1 0x1 0x2 02:00:00:aa:bb:cc * wlan0
            // 192.168.1.100 0x1 0x2 01:00:5e:00:00:fc * wlan0
            Pattern macPattern = Pattern.compile(String.format(MAC_RE,
                    targetIp.replace(".", "\\.")));

            // Dots in targetIp were escaped so each one matches only a literal dot. Only rows with
            // flags 0x2 match, so an incomplete entry leaves MAC_INVALID.
            BufferedReader reader = new BufferedReader(new FileReader(
                    "/proc/net/arp"), BUF);
            String line = null;
            for (;;) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }

                Matcher matcher = macPattern.matcher(line);
                // The first matching row wins and ends the scan.
                if (matcher.matches()) {
                    macRaw = matcher.group(1);
                    break;
                }
            }
            reader.close();
        } catch (IOException e) {
            Logger.d(TAG, "Can't open/read file ARP: " + e.getMessage());
            return macRaw;
        }
        return macRaw;
    }

    public static String getSecurityString(Context context) {
        return AccessPoint.getSecurityString(getSecurity(context));
    }

    public static int getSecurity(Context context) {
        // Stays -1 when the list of saved networks is unavailable or no saved network matches the
        // current SSID.
        int security = -1;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
        
        List<WifiConfiguration> wifiConfigs = null;
        // Any Throwable from getConfiguredNetworks is absorbed, which leaves wifiConfigs null.
        try {
            wifiConfigs = wifiManager.getConfiguredNetworks();
        } catch (Throwable throwable) {
            // Normally do nothing
        }
        if (wifiConfigs != null) {
            for (WifiConfiguration config : wifiConfigs) {
                // The comparison ignores case and uses each config's SSID as stored. The loop has
                // no break, so the last matching config decides the result.
                if (wifiInfo.getSSID()!=null && wifiInfo.getSSID().equalsIgnoreCase(config.SSID)) {
                    security = AccessPoint.getSecurity(config);
                }
            }
        }
        
        return security;
    }

    /**
     * 掩码int转前缀长度
     * 
     * @param netmask
     * @return
     */
    public static int netmask_int2len(int netmask) {
        int j = 0;

        // Counts consecutive 1 bits from bit 31 downward in the value returned by
        // FormatTransfer.reverseInt, stopping at the first 0 bit. For example, 0xFFFFFF00 gives
        // 24, 0 gives 0, and all ones gives 32 once the shifts empty k.
        for (int k = FormatTransfer.reverseInt(netmask); 0 != (k & 0x80000000); k <<= 1) {
            j++;
        }
        return j;
    }

    /**
     * 是否为内网IP
     * 
     * @param ipAddress
     * @return
     */
    public static boolean isInnerIP(String ipAddress) {  

        boolean isInnerIp = false;  
        long ipNum = getIpNum(ipAddress);  
        /** 
         私有IP：A类  10.0.0.0-10.255.255.255 
         B类  172.16.0.0-172.31.255.255 
         C类  192.168.0.0-192.168.255.255 
         当然，还有127这个网段是环回地址 
         **/  
        long aBegin = getIpNum("10.0.0.0");  
        long aEnd = getIpNum("10.255.255.255");  
        long bBegin = getIpNum("172.16.0.0");  
        long bEnd = getIpNum("172.31.255.255");  
        long cBegin = getIpNum("192.168.0.0");  
        long cEnd = getIpNum("192.168.255.255");  
        isInnerIp = isInner(ipNum, aBegin, aEnd) || isInner(ipNum, bBegin, bEnd) || isInner(ipNum, cBegin, cEnd)|| ipAddress.equals("127.0.0.1");  
        return isInnerIp;  
      
    }  
	
    private static long getIpNum(String ipAddress) {  
        String [] ip = ipAddress.split("\\.");  
        long a = Integer.parseInt(ip[0]);  
        long b = Integer.parseInt(ip[1]);  
        long c = Integer.parseInt(ip[2]);  
        long d = Integer.parseInt(ip[3]);  

        long ipNum = a * 256 * 256 * 256 + b * 256 * 256 + c * 256 + d;  
        return ipNum;  
    }  

    private static boolean isInner(long userIp, long begin, long end) {  
        return (userIp >= begin) && (userIp <= end);  
    } 
    
    /**
     * Passes the question to the DhcpConfigFactory singleton.
     */
    public static boolean isIpAssignmentStatic(Context context) {
       return DhcpConfigFactory.getInstance().isIpAssignmentStatic(context);
    }
}
