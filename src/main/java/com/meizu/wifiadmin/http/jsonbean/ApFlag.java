package com.meizu.wifiadmin.http.jsonbean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

/**
 * One scanned network sent in "ap_flag_list". Two entries are equal when ssid and security type
 * match, like AccessPoint2, so the BSSIDs of one network collapse into one entry.
 */
public class ApFlag implements Serializable {

    private String ssid;
    private String bssid;
    private int rssi;
    @SerializedName("enc_type")
    private int securityType;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ApFlag)) {
            return false;
        }
        ApFlag other = (ApFlag) obj;
        return Objects.equals(ssid, other.ssid) && securityType == other.securityType;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ssid) * 31 + securityType;
    }
}
