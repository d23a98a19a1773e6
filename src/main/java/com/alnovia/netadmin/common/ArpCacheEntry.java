/*
 * Carries one neighbor read from the ARP table (its IP, MAC and vendor name, plus an optional
 * second IP seen for the same MAC) and packs it into a Parcel so entries can be passed between
 * Android components.
 */
package com.alnovia.netadmin.common;

import android.os.Parcel;
import android.os.Parcelable;

public class ArpCacheEntry implements Parcelable {
    private String ip;
    private String mac;
    private String attackerIp;
    private String vendor;

    public static final Creator<ArpCacheEntry> CREATOR = new Creator<ArpCacheEntry>() {

        @Override
        public ArpCacheEntry[] newArray(int size) {
            return new ArpCacheEntry[size];
        }

        @Override
        public ArpCacheEntry createFromParcel(Parcel parcel) {
            return new ArpCacheEntry(parcel);
        }
    };


    /**
     * The MAC comes first here, unlike the field order; the second IP starts as null until set.
     */
    public ArpCacheEntry(String mac, String ip, String vendor) {
        this.mac = mac;
        this.ip = ip;
        this.vendor = vendor;
    }

    public String getAttackerIp() {
        return attackerIp;
    }

    public void setAttackerIp(String attackerIp) {
        this.attackerIp = attackerIp;
    }

    public String getIp() {
        return ip;
    }

    public String getVendor() {
        return vendor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ip, mac, second IP, vendor in that order, and the private Parcel constructor
        // reads them back in the same order, so both must change together.
        dest.writeString(this.ip);
        dest.writeString(this.mac);
        dest.writeString(this.attackerIp);
        dest.writeString(this.vendor);
    }

    private ArpCacheEntry(Parcel in) {
        this.ip = in.readString();
        this.mac = in.readString();
        this.attackerIp = in.readString();
        this.vendor = in.readString();
    }

    @Override
    public String toString() {
        return "Arp cache entry: " + "[" + this.mac + ", "
                + this.ip + ", " + this.attackerIp + ", " + this.vendor + "]";
    }
}
