/*
 * Holds a request body of access-point data for JSON serialization with Gson. Device fields are
 * filled through setters on the outer object, and ApFlagBean entries, one per access point, are
 * appended to the list that getApList returns. Field names become JSON keys except where
 * @SerializedName renames them.
 */
package com.meizu.wifiadmin.http.jsonbean.ShareDreamBean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApRequestBean implements Serializable {
    /**
     * Gson writes this field under the key "sdk" rather than its Java name; -1 remains when
     * setApiLevel is never called.
     */
    @SerializedName("sdk")
    int apiLevel = -1;
    long time = Long.MIN_VALUE;
    String imei = "";
    String system = "";
    String androidId = "";
    /**
     * There is no setter, so callers add entries straight into this live list through getApList.
     */
    List<ApFlagBean> apList = new ArrayList<>();

    public void setApiLevel(int apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public List<ApFlagBean> getApList() {
        return apList;
    }

    public static class ApFlagBean implements Serializable {
        /**
         * Serialized under the key "level", so the signal strength appears there in the JSON.
         */
        @SerializedName("level")
        int rssi = -1;
        int security = -1;
        String ssid = "";
        String bssid = "";
        String frequency = "";

        public void setRssi(int rssi) {
            this.rssi = rssi;
        }

        public void setSecurity(int security) {
            this.security = security;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public void setBssid(String bssid) {
            this.bssid = bssid;
        }

        public void setFrequecy(String frequency) {
            this.frequency = frequency;
        }
    }
}
