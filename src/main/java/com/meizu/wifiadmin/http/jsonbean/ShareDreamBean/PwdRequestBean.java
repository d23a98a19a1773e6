package com.meizu.wifiadmin.http.jsonbean.ShareDreamBean;

import java.io.Serializable;

/**
 * Password request for one network. Gson uses the field names as JSON keys.
 */
public class PwdRequestBean implements Serializable {
    int security = -1;
    String ssid = "";
    String bssid = "";
    int rssi;
    String frequency = "";
    long time;
    String imei = "";
    int sdk = -1;
    String system = "";
    String androidId = "";
    String longitude = "";
    String latitude = "";

    public void setSecurity(int security) {
        this.security = security;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
