package tmsdk.bg.module.wifidetect;

import android.app.ActivityThread;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Stand-in for the security SDK's DNS-hijack and phishing check, outside code not available here.
 * Instead of the vendor's cloud it reads stubs/tmsdk/wifidetect.txt: "dns HOST ADDRESS" lines give
 * the address each host must resolve to, "phishing BSSID" lines the networks known as bad.
 */
public class WifiDetectManager {
    public static final String DATA_FILE = "stubs/tmsdk/wifidetect.txt";

    public int init() {
        return 0;
    }

    public void free() {
    }

    /** Checks on a thread of its own and reports to the listener there, as the SDK does. */
    public int detectDnsAndPhishing(final IWifiDetectListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(detect());
            }
        }, "WifiDetect").start();
        return 0;
    }

    private int detect() {
        Context context = ActivityThread.currentApplication();
        WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        boolean resolved = false;
        boolean fakeDns = false;
        boolean phishing = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(DATA_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && fields[0].equals("dns")) {
                    try {
                        InetAddress[] addresses = InetAddress.getAllByName(fields[1]);
                        resolved = true;
                        fakeDns |= !Arrays.asList(addresses).contains(InetAddress.getByName(fields[2]));
                    } catch (UnknownHostException e) {
                        // this host does not resolve: it tells of no tampering
                    }
                } else if (fields.length == 2 && fields[0].equals("phishing") && info != null) {
                    phishing |= fields[1].equalsIgnoreCase(info.getBSSID());
                }
            }
        } catch (Exception e) {
            return 16;
        }
        return !resolved ? 16 : fakeDns ? 18 : phishing ? 19 : 17;
    }
}
