/*
 * Collects the details of one Wi-Fi network and serializes them as a JSON object string. These
 * cover its identity, encryption, password, location, cell data and several descriptive strings.
 * Each setter returns the builder so calls can be chained, and toJson can be called at any point
 * with whatever has been set.
 */
package com.meizu.wifiadmin.model;

import com.meizu.wifiadmin.util.Logger2;

import org.json.JSONObject;

public final class NetworkInfoBuilder {
    private String ssid;
    private String bssid;
    /**
     * Unset numeric fields still appear in the JSON: enc_type 0, cp_orig -1 and type 0.
     */
    private int encType = 0;
    private String password;
    private String latitude;
    private String longitude;
    private String cellInfo;
    private String business;
    private int cpOrig = -1;
    private String device;
    private String security;
    private String audit;
    private int type;

    public NetworkInfoBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public NetworkInfoBuilder setBssid(String bssid) {
        this.bssid = bssid;
        return this;
    }

    public NetworkInfoBuilder setEncType(int encType) {
        this.encType = encType;
        return this;
    }

    public NetworkInfoBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * Takes longitude before latitude; swapping the arguments swaps the two JSON values.
     */
    public NetworkInfoBuilder setLocation(String longitude, String latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        return this;
    }

    public NetworkInfoBuilder setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
        return this;
    }

    public NetworkInfoBuilder setCpOrig(int cpOrig) {
        this.cpOrig = cpOrig;
        return this;
    }

    public NetworkInfoBuilder setBusiness(String business) {
        this.business = business;
        return this;
    }

    public NetworkInfoBuilder setDevice(String device) {
        this.device = device;
        return this;
    }

    public NetworkInfoBuilder setAudit(String audit) {
        this.audit = audit;
        return this;
    }

    public NetworkInfoBuilder setSecurity(String security) {
        this.security = security;
        return this;
    }

    public NetworkInfoBuilder setType(int type) {
        this.type = type;
        return this;
    }

    /**
     * org.json's put drops a key when given null, so any string never set is missing from the
     * output rather than present as null. On any exception the error is logged and null is
     * returned, so callers must handle a null result.
     */
    public String toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("ssid", ssid);
            object.put("bssid", bssid);
            object.put("enc_type", encType);
            object.put("pwd", password);
            object.put("longitude", longitude);
            object.put("latitude", latitude);
            object.put("cellinfo", cellInfo);
            object.put("business", business);
            object.put("cp_orig", cpOrig);
            object.put("device", device);
            object.put("security", security);
            object.put("audit", audit);
            object.put("type", type);
        } catch (Exception e) {
            Logger2.error("ValidNetworkInfoBuilder", "Failed to format json: " + e);
            return null;
        }

        return object.toString();
    }
}
