/*
 * Holds one access point record as decoded by Gson, where each field name is the JSON key except
 * connTimes, which is read from conn_num. Fields missing from the JSON keep their initial values,
 * such as type -1 and portal 1. Getters expose enc_type as getSecurity and business as
 * getDescription.
 */
package com.meizu.wifiadmin.http.jsonbean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApBean implements Serializable {

    private String ssid;
    private String bssid;
    private int enc_type;// security type
    private int pwdlen = 0;
    private String pwd;
    @SerializedName("conn_num")
    private int connTimes;
    private String business;
    private int unique_id;
    private float quality;
    private int type = -1; // -1: default
    private int portal = 1;

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public int getSecurity() {
        return enc_type;
    }

    public String getPwd() {
        return pwd;
    }

    public int getConnTimes() {
        return connTimes;
    }

    public String getDescription() {
        return business;
    }

    public int getPwdlen() {
        return pwdlen;
    }

    public int getUniqueId() {
        return unique_id;
    }

    public float getQuality() {
        return quality;
    }

    public int getType() {
        return type;
    }

    public int getPortal() {
        return portal;
    }
}
