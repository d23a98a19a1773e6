/*
 * Models one Wi-Fi network as a parcelable value that merges data from scan results and saved
 * configurations. Setting the signal strength recomputes the weak flag and a 0 to 3 level. Setting
 * security or the cp code recomputes the lock state, so these derived fields follow their inputs.
 * Two instances are equal when SSID and security code match, which lets updateFromScan match scan
 * results against a known network. Static helpers map scan capabilities to security codes and add
 * or strip SSID quotes.
 */
package com.meizu.wifiadmin.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alnovia.netadmin.common.util.CommonUtils;
import com.meizu.wifiadmin.util.WifiUtils2;

public class AccessPoint2 implements Parcelable {
    /**
     * Integer.MAX_VALUE means no reading yet; hasRssi tests for it.
     */
    private int rssi = Integer.MAX_VALUE;
    /**
     * -1 means unknown, which isConnectable rejects; getSecurityType gives 1 WEP, 2 PSK, 3 EAP, 4
     * WAPI-PSK, 5 WAPI-CERT, and 0 when no token matches.
     */
    private int security = -1;
    private String ssid = "";
    private String bssid = "";
    private String description = "";
    private int score;
    private int count;
    /**
     * Derived by updateLock: 0 when security is 0, 2 when a cp code is set, otherwise 1.
     */
    private int lock;
    private int cpCode = -1;
    private int priority;
    private int networkId = -1;
    private int level;
    private boolean weak;

    private String password = "";
    private String extraInfo = "";
    private boolean enabled = true;
    private int type = -1;
    private int uniqueId = -1;
    private int portal = -1;

    public AccessPoint2() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change must be made on
     * both sides. enabled and portal are not in the parcel, so a copy gets their defaults, true
     * and -1.
     */
    protected AccessPoint2(Parcel in) {
        rssi = in.readInt();
        security = in.readInt();
        ssid = in.readString();
        bssid = in.readString();
        description = in.readString();
        score = in.readInt();
        count = in.readInt();
        lock = in.readInt();
        cpCode = in.readInt();
        priority = in.readInt();
        networkId = in.readInt();
        level = in.readInt();
        weak = in.readInt() != 0;
        password = in.readString();
        extraInfo = in.readString();
        type = in.readInt();
        uniqueId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rssi);
        dest.writeInt(security);
        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeString(description);
        dest.writeInt(score);
        dest.writeInt(count);
        dest.writeInt(lock);
        dest.writeInt(cpCode);
        dest.writeInt(priority);
        dest.writeInt(networkId);
        dest.writeInt(level);
        dest.writeInt(weak ? 1 : 0);
        dest.writeString(password);
        dest.writeString(extraInfo);
        dest.writeInt(type);
        dest.writeInt(uniqueId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AccessPoint2> CREATOR = new Creator<AccessPoint2>() {
        @Override
        public AccessPoint2 createFromParcel(Parcel in) {
            return new AccessPoint2(in);
        }

        @Override
        public AccessPoint2[] newArray(int size) {
            return new AccessPoint2[size];
        }
    };

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;

        // weak follows the latest reading; a stronger later reading clears it.
        this.weak = this.rssi < -80;

        updateLevel(this.rssi);
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
        // Lock depends on both security and cp code, so it is recomputed whenever either changes
        // and the order of the two setters does not matter.
        updateLock();
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLock() {
        return lock;
    }

    /**
     * A direct setLock holds only until the next setSecurity or setCpCode recomputes it.
     */
    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getCpCode() {
        return cpCode;
    }

    public void setCpCode(int cpCode) {
        this.cpCode = cpCode;
        updateLock();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUniqueKey() {
        // Concatenates SSID and security code, for example "Home" with security 2 gives "Home2";
        // equals compares these keys.
        return getSsid() + getSecurity();
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public int getNetworkId() {
        return this.networkId;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Clamps whatever calculateSignalLevel returns into 0 to 3, so 4 becomes 3 and -1 becomes 0.
     */
    private void updateLevel(int rssi) {
        final int MAX_LEVEL = 3;

        int level = WifiUtils2.calculateSignalLevel(rssi);
        if (level > MAX_LEVEL) {
            level = MAX_LEVEL;
        } else if (level < 0) {
            level = 0;
        }

        this.level = level;
    }

    public boolean isWeak() {
        return weak;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Order matters because the checks are substring tests: "WAPI-PSK" also contains "PSK", so
     * "[WAPI-PSK]" must be tested first and yields 4 rather than 2. The same holds for WEP before
     * PSK.
     */
    public static int getSecurityType(ScanResult result) {
        if(result.capabilities.contains("WAPI-PSK")) {
            return 4;
        } else if(result.capabilities.contains("WAPI-CERT")) {
            return 5;
        } else if(result.capabilities.contains("WEP")) {
            return 1;
        } else if(result.capabilities.contains("PSK")) {
            return 2;
        } else if(result.capabilities.contains("EAP")) {
            return 3;
        }

        return 0;
    }

    public static boolean isNonEnterpriseConfig(WifiConfiguration config) {
        return isNonEnterpriseType(CommonUtils.getWifiKeyType(config));
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static boolean isNonEnterpriseType(int type) {
        switch (type) {
            // EAP, WAPI-PSK, WAPI-CERT
            case 3:
            case 4:
            case 5:
                return false;
            default:
                return true;
        }
    }

    public boolean isNonEnterprise() {
        return isNonEnterpriseType(getSecurity());
    }

    /**
     * Example: security 2 with cpCode -1 gives lock 1, a later setCpCode(3) gives 2, and
     * setSecurity(0) gives 0 whatever the cp code.
     */
    private void updateLock() {
        if (getSecurity() == 0) {
            setLock(0);
        } else if (getCpCode() != -1) {
            setLock(2);
        } else {
            setLock(1);
        }
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Matches only when both SSID and security code are equal. On a match the BSSID is always
     * taken from the scan, but the RSSI is replaced only when the scan's level is stronger, so
     * repeated scans keep the best reading seen.
     */
    public boolean updateFromScan(ScanResult r) {
        boolean found = false;
        if (this.ssid.equals(r.SSID) && this.security == getSecurityType(r)) {
            this.bssid = r.BSSID;
            found = true;
            if (WifiManager.compareSignalLevel(r.level, this.rssi) > 0) {
                setRssi(r.level);
            }
        }

        return found;
    }

    public void updateFromConfig(WifiConfiguration config) {
        // Configuration SSIDs are stored in quotes, so they are stripped here; setSecurity also
        // recomputes lock.
        setSsid(unquoteSsid(config.SSID));
        setSecurity(CommonUtils.getWifiKeyType(config));
        setNetworkId(config.networkId);
    }

    public boolean hasRssi() {
        return rssi != Integer.MAX_VALUE;
    }

    public int getPortal() {
        return portal;
    }

    public void setPortal(int portal) {
        this.portal = portal;
    }

    /**
     * Builds an open-network configuration with no key management.
     */
    public static WifiConfiguration createConfig(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoteSsid(ssid);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return config;
    }

    public static String quoteSsid(String ssid) {
        // Only the leading character is checked: abc becomes "abc", while a value already starting
        // with a quote is returned unchanged.
        if (!ssid.startsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        return ssid;
    }

    static String unquoteSsid(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }

        int length = ssid.length();
        // Strips one pair of quotes only when both ends have one; a lone quote of length 1 is
        // returned as is, and null or empty gives "".
        if (length > 1 && ssid.charAt(0) == '"' && ssid.charAt(length - 1) == '"') {
            ssid = ssid.substring(1, length - 1);
        }

        return ssid;
    }

    public boolean isNotCpLocked() {
        // Checks cpCode, not lock; true for every value but 2, including the default -1.
        return cpCode != 2;
    }

    public boolean isConnectable() {
        return getSecurity() != -1 && !TextUtils.isEmpty(getSsid());
    }

    @Override
    public String toString() {
        return "{ssid:" + ssid
                + ",security:" + security
                + ",rssi:" + rssi
                + ",bssid:" + bssid
                + ",des:" + description
                + ",score:" + score
                + ",count:" + count
                + ",lock:" + lock
                + ",cpCode:" + cpCode
                + ",priority:" + priority
                + ",networkId:" + networkId
                + ",level:" + level
                + ",weak:" + weak
                + ",type:" + type
                + ",uniqueId:" + uniqueId
                + ",portal:" + portal
                + "}";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Objects of another class fall back to Object identity.
        if (this.getClass() == obj.getClass()) {
            AccessPoint2 target = (AccessPoint2)obj;
            return this.getUniqueKey().equals(target.getUniqueKey());
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Combines the SSID hash with the security code, the same two fields that equals compares
        // through getUniqueKey.
        return (527 + this.getSsid().hashCode()) * 31 + this.getSecurity();
    }

    public boolean isPasswordValid() {
        // only PSK networks have a length requirement
        if (getSecurity() != 2)
            return true;

        // The limits apply only to security 2 and are inclusive: 7 characters fail, 8 and 64 pass,
        // 65 fails; every other security code passes.
        final int MIN_PASSWORD_LENGTH = 8;
        final int MAX_PASSWORD_LENGTH = 64;
        int length = getPassword().length();
        return (length >= MIN_PASSWORD_LENGTH && length <= MAX_PASSWORD_LENGTH);
    }
}
