/*
 * Receives a parsed JSON reply. Gson fills the private fields and the nested ApFlag entries by
 * reflection, since neither class has setters, and callers read the results through getAplist and
 * the ApFlag getters.
 */
package com.meizu.wifiadmin.http.jsonbean.ShareDreamBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApResponseBean implements Serializable {
    private String code;
    private String msg;
    /**
     * Starts as an empty list, so getAplist returns an empty list rather than null when the reply
     * has no "aplist" key.
     */
    private List<ApFlag> aplist = new ArrayList<>();

    public List<ApFlag> getAplist() {
        return aplist;
    }

    @Override
    public String toString() {
        return "ApResponseBean [code : " + code + ", msg : " + msg + ", aplist : " + aplist + "]";
    }

    public static class ApFlag implements Serializable {
        String ssid = "";
        String bssid = "";
        /**
         * Gson builds these objects through the implicit no-arg constructor, so the initializers
         * run and a missing key leaves canConnect true and type -1 instead of false and 0.
         */
        boolean canConnect = true;
        int quality;
        int connectedTime;
        int type = -1;
        int security;
        /**
         * Matches the JSON key "unique_id" by its Java name; getUniqueId exposes it.
         */
        int unique_id;

        public String getSsid() {
            return ssid;
        }

        public String getBssid() {
            return bssid;
        }

        public boolean isCanConnect() {
            return canConnect;
        }

        public int getQuality() {
            return quality;
        }

        public int getConnectedTime() {
            return connectedTime;
        }

        public int getType() {
            return type;
        }

        public int getUniqueId() {
            return unique_id;
        }

        public int getSecurity() {
            return security;
        }
    }
}
