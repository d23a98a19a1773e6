/*
 * Describes one network connection record and carries it two ways: as JSON through Gson, where
 * several fields take other names such as cp_orig and conn_state, and as an Android Parcel. Values
 * are set with chained setters that return the same object. The Parcel constructor reads fields in
 * exactly the order writeToParcel writes them, and CREATOR is what the platform uses to rebuild
 * instances.
 */
package com.meizu.wifiadmin.http.jsonbean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConnectInfoBean implements Parcelable, Serializable{

    @SerializedName("unique_id")
    private int uniqueId;
    @SerializedName("enc_type")
    private int security;
    private String frequency;
    @SerializedName("cp_orig")
    private int cpCode;
    @SerializedName("conn_state")
    private int connectTimes = -1;
    private int portal = -1;
    private int rssi;
    private String ssid;
    private String bssid;
    private String ctime;

    public ConnectInfoBean() {

    }

    /**
     * Reads all six ints, then four strings, in the same order writeToParcel uses; changing one
     * order without the other shifts every later value.
     */
    protected ConnectInfoBean(Parcel in) {
        uniqueId = in.readInt();
        security = in.readInt();
        cpCode = in.readInt();
        connectTimes = in.readInt();
        portal = in.readInt();
        rssi = in.readInt();
        ssid = in.readString();
        bssid = in.readString();
        ctime = in.readString();
        frequency = in.readString();
    }

    public ConnectInfoBean setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
        return this;
    }

    public ConnectInfoBean setSecurity(int security) {
        this.security = security;
        return this;
    }

    public int getSecurity(){
        return security;
    }

    public ConnectInfoBean setFrequency(String frequency) {
        this.frequency = frequency;
        return this;
    }

    public ConnectInfoBean setCpCode(int cpCode) {
        this.cpCode = cpCode;
        return this;
    }

    public int getCpCode(){
        return this.cpCode;
    }

    public ConnectInfoBean setConnState(int connectTimes) {
        this.connectTimes = connectTimes;
        return this;
    }

    public int getConnState(){
        return connectTimes;
    }

    public String getSsid() {
        return ssid;
    }

    public ConnectInfoBean setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getBssid() {
        return bssid;
    }

    public ConnectInfoBean setBssid(String bssid) {
        this.bssid = bssid;
        return this;
    }

    public ConnectInfoBean setCtime(String ctime) {
        this.ctime = ctime;
        return this;
    }

    public ConnectInfoBean setPortal(int portal) {
        this.portal = portal;
        return this;
    }

    public ConnectInfoBean setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public String toJson() {
        // Uses the JSON names from the annotations, so e.g. cpCode appears as cp_orig.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uniqueId);
        dest.writeInt(security);
        dest.writeInt(cpCode);
        dest.writeInt(connectTimes);
        dest.writeInt(portal);
        dest.writeInt(rssi);
        // Strings follow the ints; a null string is written and read back as null by Parcel.
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(ctime);
        dest.writeString(frequency);
    }

    /**
     * The platform looks up this static field by name to turn a Parcel back into objects; newArray
     * gives typed arrays for lists of them.
     */
    public static final Creator<ConnectInfoBean> CREATOR = new Creator<ConnectInfoBean>() {

        @Override
        public ConnectInfoBean createFromParcel(Parcel source) {
            return new ConnectInfoBean(source);
        }

        @Override
        public ConnectInfoBean[] newArray(int size) {
            return new ConnectInfoBean[size];
        }
    };
}
