package tmsdk.bg.module.wifidetect;

/**
 * Stand-in for the security SDK's Wi-Fi check listener, outside code not available here. Results:
 * 16 network error, 17 no fake, 18 DNS fake, 19 phishing.
 */
public interface IWifiDetectListener {
    void onResult(int result);
}
