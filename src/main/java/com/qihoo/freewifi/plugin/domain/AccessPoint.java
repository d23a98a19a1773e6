/*
 * Models one Wi-Fi access point, built by the static getAccessPoint factories from a scan result,
 * a saved WifiConfiguration, or the live WifiInfo, and then enriched through the update overloads
 * with connection state, local database records, server-side APInfo and saved configurations.
 * Identity (ssid, bssid, networkId), security class, signal, password with its source, and ranking
 * data all live in instance fields. calculatePriority folds these into the priority that
 * FreeAccessPointComparator sorts by, while compareTo gives a separate connected-first order.
 * Instances travel as Parcelables, so writeToParcel and readFromParcel must keep exactly the same
 * field order and encodings.
 */
package com.qihoo.freewifi.plugin.domain;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.dependency.DisconnectCause;
import com.qihoo.freewifi.plugin.utils.TagUtils;
import com.qihoo.freewifi.plugin.utils.Util;
import com.qihoo.freewifi.plugin.utils.WifiDatabase;
import com.qihoo.freewifi.plugin.utils.WifiUtils;

import java.util.Comparator;
import java.util.List;

public class AccessPoint implements Parcelable, Comparable<AccessPoint> {

    private static final String TAG = TagUtils.Core.getAccessPoint();

    private static final Comparator<AccessPoint> sComparator = new FreeAccessPointComparator();

    private String ssid = "";
    private String bssid = "";
    /**
     * One of the SECURITY_* codes, derived by the getSecurity overloads or
     * WifiUtils.getWifiSecurity.
     */
    private int security = SECURITY_NONE;
    /**
     * Set only from scan results: SECURITY_UNKNOWN_TYPE_WPA when the capabilities mention WPA at
     * all, otherwise SECURITY_NONE.
     */
    private int security_type_unknown = SECURITY_NONE;
    private boolean sharedByMe;
    private boolean connectedByMe;
    private boolean shared;
    private boolean wpsAvailable;
    private PskType pskType;
    private WifiIdentify.Identify identify = WifiIdentify.DEFAULT;
    /**
     * Integer.MAX_VALUE marks an unknown signal; getLevel returns 0 for it and compareTo ranks
     * such entries after any with a real reading.
     */
    private int rssi = Integer.MAX_VALUE;

    /** Link speed in Mbps. */
    private int speed = -1;
    /**
     * loadResult sets -1 (INVALID_NETWORK_ID) for scan-only entries; equals and update(WifiInfo,
     * ...) only trust ids other than -1.
     */
    private int networkId;

    private String user = "";
    private String password = "";
    /**
     * update(Context, APInfo) never overwrites a password whose source is CRACK, INPUT or BNET.
     */
    private PasswordFrom passwordFrom;

    /**
     * info and state are kept only while update(WifiInfo, ...) matches this entry to the live
     * connection; isConnected needs both.
     */
    private WifiInfo info;
    private NetworkInfo.DetailedState state;
    private DisconnectCause disconnectCause = DisconnectCause.Normal;

    public static final int INVALID_NETWORK_ID = -1;

    private boolean isAutoConnecting = true;

    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
    public static final int SECURITY_UNKNOWN_TYPE_WPA = 4;

    /**
     * Display labels indexed by SECURITY_NONE through SECURITY_EAP; SECURITY_UNKNOWN_TYPE_WPA (4)
     * is past the end, so securityToString falls back to index 0 for it.
     */
    public static String[] security_array = {"无密码", "WEP", "WPA/WPA2", "EAP"};

    private int connectTimes;

    private String testSpeed = "";
    private boolean isShanghu = false;
    private boolean needLogin = false;
    private String adUrl = "";
    private APInfo apInfo;

    /** If this AP is configured, store the configuration here. */
    private WifiConfiguration config;
    /**
     * Mirrors config != null wherever config is assigned, but it is also parceled on its own while
     * config is not, so after unparceling it can be true with a null config.
     */
    private boolean isConfiged;

    /**
     * Entries with best set sort ahead of all others in FreeAccessPointComparator;
     * setConnectFailedTimes clears it.
     */
    public boolean best = false;
    // 给予加权的分, 越大越优先
    public int priority = 0;
    public boolean connectByAuto = false;
    public int collectConnectType = -1;
    public int connectFailedTimes = 0;
    public long timestamp = 0;
    public String pas_id = "";
    public boolean isBnetInputPwd = false;

    public static Creator<AccessPoint> CREATOR = new Creator<AccessPoint>() {

        @Override
        public AccessPoint createFromParcel(Parcel source) {
            return new AccessPoint(source);
        }

        @Override
        public AccessPoint[] newArray(int size) {
            return new AccessPoint[size];
        }
    };

    public enum PasswordFrom {
        UNKNOWN, SHARED, DATABASE, ROOT, CRACK, INPUT, BNET, QR_CODE,WEB_SHOP
    }

    enum PskType {
        UNKNOWN, WPA, WPA2, WPA_WPA2
    }

    /**
     * Used only by copy, which fills every field itself.
     */
    private AccessPoint() {
    }
    public AccessPoint(Parcel in){
        readFromParcel(in);
    }
    private AccessPoint(ScanResult result) {
        loadResult(result);
    }

    private AccessPoint(WifiConfiguration config) {
        loadConfig(config);
    }

    private AccessPoint(List<ScanResult> results, WifiInfo info, NetworkInfo.DetailedState state) {
        loadWifiInfo(results, info, state);
    }

    public static AccessPoint getAccessPoint(WifiConfiguration c) {
        return new AccessPoint(c);
    }

    public static AccessPoint getAccessPoint(ScanResult r) {
        return new AccessPoint(r);
    }

    public static AccessPoint getAccessPoint(List<ScanResult> results, WifiInfo info,
            NetworkInfo.DetailedState state) {
        return new AccessPoint(results, info, state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(sharedByMe ? TRUE : FALSE);
        dest.writeString(testSpeed);

        dest.writeString(ssid);
        dest.writeString(bssid);
        dest.writeInt(security);
        dest.writeInt(security_type_unknown);
        dest.writeInt(networkId);
        dest.writeInt(connectTimes);
        dest.writeInt(rssi);
        dest.writeString(pskType == null ? PskType.UNKNOWN.name() : pskType.name());
        dest.writeInt(speed);

        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(passwordFrom == null ? PasswordFrom.UNKNOWN.name() : passwordFrom.name());

        dest.writeByte(shared ? TRUE : FALSE);
        dest.writeByte(wpsAvailable ? TRUE : FALSE);

        identify.writeToParcel(dest, 0);
        dest.writeByte(isAutoConnecting ? TRUE : FALSE);
        dest.writeByte(connectedByMe ? TRUE : FALSE);
        dest.writeInt(disconnectCause.ordinal());

        dest.writeInt(isShanghu ? 1 : 0);
        dest.writeInt(needLogin ? 1 : 0);
        dest.writeString(adUrl);
        dest.writeByte(isConfiged ? TRUE : FALSE);
        dest.writeByte(best ? TRUE : FALSE);
        dest.writeByte(connectByAuto ? TRUE : FALSE);

        // A missing APInfo is written as a placeholder with status -99
        APInfo parcelInfo = apInfo;
        if (parcelInfo == null) {
            parcelInfo = new APInfo();
            parcelInfo.status = -99;
        }
        parcelInfo.writeToParcel(dest, 0);

        dest.writeInt(collectConnectType);
        dest.writeInt(connectFailedTimes);
        dest.writeString(pas_id);
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; any change to one side must be
     * mirrored on the other or every later field is misread.
     */
    public void readFromParcel(Parcel source) {
        sharedByMe = source.readByte() == TRUE;
        testSpeed = source.readString();

        ssid = source.readString();
        bssid = source.readString();
        security = source.readInt();
        security_type_unknown = source.readInt();
        networkId = source.readInt();
        connectTimes = source.readInt();
        rssi = source.readInt();
        String pskName = source.readString();
        // An empty name maps to UNKNOWN; any other name must match a PskType constant or valueOf
        // throws IllegalArgumentException.
        pskType = TextUtils.isEmpty(pskName) ? PskType.UNKNOWN : PskType.valueOf(pskName);
        speed = source.readInt();

        user = source.readString();
        password = source.readString();
        String passwordFromStr = source.readString();
        passwordFrom = TextUtils.isEmpty(passwordFromStr) ? PasswordFrom.UNKNOWN
                : PasswordFrom.valueOf(passwordFromStr);

        shared = source.readByte() == TRUE;
        wpsAvailable = source.readByte() == TRUE;

        identify = WifiIdentify.Identify.CREATOR.createFromParcel(source);
        isAutoConnecting = source.readByte() == TRUE;
        connectedByMe = source.readByte() == TRUE;
        // The written ordinal indexes values() directly, so it must lie within the DisconnectCause
        // constants.
        disconnectCause = DisconnectCause.values()[source.readInt()];

        isShanghu = source.readByte() == TRUE;
        needLogin = source.readByte() == TRUE;
        adUrl = source.readString();

        isConfiged = source.readByte() == TRUE;
        best = source.readByte() == TRUE;
        connectByAuto = source.readByte() == TRUE;

        // The placeholder written for a missing APInfo carries status -99, which is turned back
        // into null here.
        apInfo = APInfo.CREATOR.createFromParcel(source);
        if (apInfo.status == -99) {
            apInfo = null;
        }

        collectConnectType = source.readInt();
        connectFailedTimes = source.readInt();
        pas_id = source.readString();
    }

    public void setAdUrl(String url) {
        adUrl = url;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public boolean hasPwd() {
        return !TextUtils.isEmpty(password);
    }

    /**
     * Looks the code up in security_array; any out-of-range code (negative, or 4 and above) throws
     * inside the try and keeps the index-0 label.
     */
    public static String securityToString(Context context, int security) {
        String pwdType = security_array[0];
        try {
            pwdType = security_array[security];
        } catch (Exception e) {
        }
        return pwdType;
    }

    /**
     * Checks WPA-PSK first, then WPA-EAP or IEEE 802.1X, and treats the config as WEP only when
     * the first WEP key slot is non-null.
     */
    public static int getSecurity(WifiConfiguration config) {
        if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            return SECURITY_PSK;
        }

        if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            return SECURITY_EAP;
        }

        return config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
    }

    public static int getSecurity(ScanResult result) {
        // Checks WEP, then PSK, then EAP; an AP advertising several
        // is classified by the first match.
        if (result.capabilities.contains("WEP")) {
            return SECURITY_WEP;
        } else if (result.capabilities.contains("PSK")) {
            return SECURITY_PSK;
        } else if (result.capabilities.contains("EAP")) {
            return SECURITY_EAP;
        }

        return SECURITY_NONE;

    }

    /**
     * A plain substring test, so "WPA2" capabilities also match and yield
     * SECURITY_UNKNOWN_TYPE_WPA.
     */
    public static int getUnknwonSecurity(ScanResult result) {
        return result.capabilities.contains("WPA") ? SECURITY_UNKNOWN_TYPE_WPA : SECURITY_NONE;
    }

    /**
     * "WPA2-PSK" does not contain "WPA-PSK", so the two flags are independent; capabilities
     * listing both, such as "[WPA-PSK-CCMP][WPA2-PSK-CCMP]", give WPA_WPA2.
     */
    private static PskType getPskType(ScanResult result) {
        boolean wpa = result.capabilities.contains("WPA-PSK");
        boolean wpa2 = result.capabilities.contains("WPA2-PSK");
        if (wpa2 && wpa) {
            return PskType.WPA_WPA2;
        } else if (wpa2) {
            return PskType.WPA2;
        } else if (wpa) {
            return PskType.WPA;
        } else {
            return PskType.UNKNOWN;
        }
    }

    /**
     * Refreshes live signal, speed, BSSID, info and state only when the WifiInfo has the same
     * valid network id and the same unquoted SSID; in every other case info and state are cleared,
     * so isConnected turns false.
     */
    public void update(WifiInfo info, NetworkInfo.DetailedState state) {
        if (info != null && networkId == info.getNetworkId() && networkId != INVALID_NETWORK_ID) {

            if (info.getSSID() != null
                    && removeDoubleQuotes(info.getSSID()).equals(ssid)) {
                rssi = info.getRssi();
                this.info = info;
                this.state = state;
                speed = info.getLinkSpeed();
                bssid = info.getBSSID();
                return;
            }
        }
        this.info = null;
        this.state = null;
    }

    /**
     * Applies a local database record only when its SSID matches; shared is ORed so it never drops
     * back to false here, and the password is adopted, tagged DATABASE, only when non-empty.
     */
    public void update(WifiDatabase.AccessPointRecord m) {

        if (m == null || !this.ssid.equals(m.ssid)) {
            return;
        }

        this.shared = this.shared | m.shared_switch == 1;
        if (!TextUtils.isEmpty(m.password)) {
            this.password = m.password;
            this.passwordFrom = PasswordFrom.DATABASE;
        }
        this.connectTimes = m.connectTimes;
        this.testSpeed = m.testSpeed;
        this.sharedByMe = m.sharedByMe == 1;
    }

    /**
     * Merges server data into apInfo, creating it if absent. Partner networks are marked as shops
     * and keep their password; for other networks the server password is adopted when the SSID
     * matches and it is non-empty, otherwise password and shared are cleared, which also drops any
     * DATABASE or SHARED password.
     */
    public void update(Context app, APInfo info) {
        if (app == null || info == null) {
            return;
        }
        if (apInfo == null) {
            apInfo = new APInfo();
        }
        apInfo.merge(info);
        if (info.isPartnerWiFi(app)) {
            // 更新商户WiFi
            this.setIsShanghu(true);
        } else {
            apInfo.merge(info);

            if (passwordFrom == PasswordFrom.CRACK
                    || passwordFrom == PasswordFrom.INPUT
                    || passwordFrom == PasswordFrom.BNET) {
                return;
            }
            if (this.ssid.equals(info.ssid)
                    && !TextUtils.isEmpty(info.password)) {
                this.password = info.password;
                this.passwordFrom = PasswordFrom.SHARED;
                this.shared = true;
            } else {
                Logger.d(TAG, "password is empty");
                this.password = "";
                this.passwordFrom = PasswordFrom.UNKNOWN;
                this.shared = false;
            }
        }
    }

    /**
     * A null config is ignored; otherwise the entry takes the config's network id.
     */
    public void update(WifiConfiguration config) {
        if (config != null) {
            this.config = config;
            this.isConfiged = config != null;
            this.networkId = config.networkId;
        }
    }

    /**
     * identify and apInfo are duplicated through their own copy() methods while config is the same
     * reference; info, state, timestamp and isBnetInputPwd are not carried over.
     */
    public AccessPoint copy() {
        AccessPoint ap = new AccessPoint();
        ap.sharedByMe = this.sharedByMe;
        ap.testSpeed = this.testSpeed;

        ap.ssid = this.ssid;
        ap.bssid = this.bssid;

        ap.security = this.security;
        ap.security_type_unknown = this.security_type_unknown;

        ap.networkId = this.networkId;
        ap.connectTimes = this.connectTimes;
        ap.rssi = this.rssi;
        ap.pskType = this.pskType;
        ap.speed = this.speed;

        ap.user = this.user;
        ap.password = this.password;
        ap.passwordFrom = this.passwordFrom;

        ap.shared = this.shared;
        ap.wpsAvailable = this.wpsAvailable;

        ap.isAutoConnecting = this.isAutoConnecting;
        ap.connectedByMe = this.connectedByMe;
        ap.disconnectCause = this.disconnectCause;

        ap.isShanghu = this.isShanghu;
        ap.needLogin = this.needLogin;
        ap.adUrl = this.adUrl;

        ap.best = this.best;
        ap.connectByAuto = this.connectByAuto;

        ap.priority = this.priority;

        ap.identify = this.identify.copy();

        if (this.apInfo != null) {
            ap.apInfo = this.apInfo.copy();
        }

        ap.collectConnectType = this.collectConnectType;
        ap.connectFailedTimes = this.connectFailedTimes;

        ap.isConfiged = this.isConfiged;
        ap.config = this.config;
        ap.pas_id = this.pas_id;
        return ap;
    }

    /**
     * Saved configs have no signal, so rssi is reset to the unknown marker; identify is parsed
     * last because parseSSID reads this entry's fields.
     */
    void loadConfig(WifiConfiguration config) {
        this.config = config;
        ssid = (this.config.SSID == null ? "" : removeDoubleQuotes(this.config.SSID));
        bssid = this.config.BSSID;
        security = getSecurity(this.config);
        networkId = this.config.networkId;
        rssi = Integer.MAX_VALUE;
        identify = WifiIdentify.parseSSID(this);
        this.isConfiged = config != null;
    }

    /**
     * WPS is reported only for non-EAP networks, pskType is filled only for PSK, and networkId is
     * -1 because a scan result is not tied to a saved network.
     */
    void loadResult(ScanResult result) {
        ssid = (result.SSID == null ? "" : removeDoubleQuotes(result.SSID));
        bssid = result.BSSID;
        security = getSecurity(result);
        security_type_unknown = getUnknwonSecurity(result);
        wpsAvailable = security != SECURITY_EAP && result.capabilities.contains("WPS");
        Logger.d("wps","loadResult-------wpsAvailable is " + wpsAvailable);
        if (security == SECURITY_PSK) {
            pskType = getPskType(result);
        }
        networkId = -1;
        rssi = result.level;
        identify = WifiIdentify.parseSSID(this);
    }

    /**
     * Does nothing for a null WifiInfo; security is not in WifiInfo, so it is looked up by SSID in
     * the given scan results.
     */
    public void loadWifiInfo(List<ScanResult> results, WifiInfo info, NetworkInfo.DetailedState state) {

        if (info != null) {
            ssid = (info.getSSID() == null ? "" : removeDoubleQuotes(info.getSSID()));
            bssid = info.getBSSID();
            speed = info.getLinkSpeed();
            security = WifiUtils.getWifiSecurity(results, ssid);
            Logger.d("wps","loadWifiInfo-------wpsAvailable is " + wpsAvailable);
            networkId = info.getNetworkId();
            rssi = info.getRssi();
            this.info = info;
            this.state = state;
            identify = WifiIdentify.parseSSID(this);
        }
    }

    /**
     * Returns the single shared FreeAccessPointComparator instance.
     */
    public static Comparator<AccessPoint> Comparator() {
        return sComparator;
    }

    public WifiIdentify.Identify getIdentify() {
        return identify;
    }

    public void setIdentify(WifiIdentify.Identify identify) {
        this.identify = identify;
    }

    public String ssid() {
        return ssid;
    }

    public WifiInfo info() {
        return info;
    }

    public APInfo apInfo() {
        return apInfo;
    }

    public void setApInfo(APInfo apInfo) {
        this.apInfo = apInfo;
    }

    public WifiConfiguration getConfig() {
        return config;
    }

    public boolean isConfiged() {
        return isConfiged;
    }

    public void setConfig(WifiConfiguration config) {
        this.config = config;
        this.isConfiged = config != null;
    }

    public void resetNetworkId() {
        networkId = INVALID_NETWORK_ID;
    }

    public NetworkInfo.DetailedState state() {
        return state;
    }

    public int networkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public String bssid() {
        return bssid;
    }

    public boolean shared() {
        return shared;
    }

    public void setIsShanghu(boolean isShanghu) {
        this.isShanghu = isShanghu;
    }

    public boolean getNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public boolean isShangHu() {
        return isShanghu;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public boolean sharedByMe() {
        return sharedByMe;
    }

    public void setSharedByMe(boolean sharedByMe) {
        this.sharedByMe = sharedByMe;
    }

    public boolean connectedByMe() {
        return connectedByMe;
    }

    public void setConnectedByMe(boolean connectedByMe) {
        this.connectedByMe = connectedByMe;
    }

    public int security() {
        return security;
    }

    public int securityUnknown() {
        return security_type_unknown;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public DisconnectCause disconnectCause() {
        return disconnectCause;
    }

    public void setDisconnectCause(DisconnectCause cause) {
        disconnectCause = cause;
    }

    void setSecurity(ScanResult scanResult) {
        this.security = getSecurity(scanResult);
    }

    public boolean isAutoConnecting() {
        return isAutoConnecting;
    }

    public void setAutoConnecting(boolean isAutoConnecting) {
        this.isAutoConnecting = isAutoConnecting;
    }

    public static String getSecurityString(int security) {
        String str = "null";
        switch (security) {
        case SECURITY_WEP:
            str = "WEP";
            break;
        case SECURITY_PSK:
            str = "WPA";
            break;
        case SECURITY_EAP:
            str = "EAP";
            break;
        default:
            break;
        }
        return str;
    }

    public String user() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String password() {
        return password;
    }

    public PasswordFrom passwordFrom() {
        return passwordFrom;
    }

    public void setPassword(String password, PasswordFrom from) {
        this.password = password;
        this.passwordFrom = from;
    }

    public int speed() {
        return speed;
    }

    /**
     * Signal on a 4-step scale, 0 to 3.
     */
    public int level() {
        return level(4);
    }

    /**
     * Uses 101 steps as a 0–100 percentage; rssi -78 gives (22 * 100) / 45 = 48, which counts as
     * low.
     */
    public boolean isLowSignal() {
        int _level = level(101);
        return _level < 50;
    }

    public int rssi() {
        return rssi;
    }

    /**
     * Linear between -100 dBm (level 0) and -55 dBm (division - 1); rssi -70 with 4 divisions
     * gives (30 * 3) / 45 = 2.
     */
    public static int calculateSignalLevel(int rssi, int division) {
        int MIN_RSSI = -100;
        int MAX_RSSI = -55;
        int level = 0;

        if (rssi <= MIN_RSSI) {
            level = 0;
        } else if (rssi >= MAX_RSSI) {
            level = division - 1;
        } else {
            level = (int) ((float) (rssi - MIN_RSSI) * (division - 1) / (MAX_RSSI - MIN_RSSI));
        }

        return level;
    }

    /**
     * Prefers the live WifiInfo reading over the stored rssi while connected.
     */
    public int level(int division) {
        int rssi = this.rssi;
        if (info != null) {
            rssi = info.getRssi();
        }
        return getLevel(rssi, division);
    }

    /**
     * The unknown marker yields 0, and any result outside 0..100 is forced to 0, so divisions
     * above 101 can report 0 at strong signal.
     */
    public static int getLevel(int rssi, int division) {
        int level = 0;
        if (rssi != Integer.MAX_VALUE) {
            try {
                level = calculateSignalLevel(rssi, division);
            } catch (Exception e) {
                Logger.e(TAG, "calculateSignalLevel divider is null");
                level = division - 1;
            }
            if (level < 0 || level > 100) {
                level = 0;
            }
        }
        return level;
    }

    /**
     * Zero or negative counts are ignored; a positive count clears best and priority, and
     * calculatePriority then keeps priority at 0.
     */
    public void setConnectFailedTimes(int times) {
        if (times > 0) {
            connectFailedTimes = times;
            priority = 0;
            best = false;
        }
    }

    public int connectTimes() {
        return connectTimes;
    }

    public void setConnectTimes(int connectTimes) {
        this.connectTimes = connectTimes;
    }

    public String testSpeed() {
        return testSpeed;
    }

    public void testSpeed(String testSpeed) {
        this.testSpeed = testSpeed;
    }

    public boolean isNoPassword() {
        return security == SECURITY_NONE;
    }

    /**
     * True if any one of configured, open, shared or shop holds.
     */
    public boolean free() {
        return isConfiged || isNoPassword() || shared || isShanghu;
    }

    /**
     * Unlike free, an open network counts here only when it is an operator network.
     */
    public boolean freeIgnoreNoPwd() {
        return (isConfiged && !isNoPassword())
                || (WifiIdentify.isOperator(this) && isNoPassword()) || (shared && !isNoPassword())
                || isShanghu;
    }

    public boolean isConnected() {
        return info != null && state == NetworkInfo.DetailedState.CONNECTED;
    }

    /**
     * Null or empty gives ""; quotes are stripped only when both ends have one and the length
     * exceeds 1, so "\"abc\"" becomes abc while a lone quote stays.
     */
    public static String removeDoubleQuotes(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    public static String convertToQuotedString(String string) {
        return "\"" + string + "\"";
    }

    /**
     * Equal when BSSIDs match or both share the same network id other than -1; the two paths are
     * ORed, so entries with different BSSIDs can still be equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof AccessPoint)) {
            return false;
        }
        AccessPoint another = (AccessPoint) obj;
        if ((bssid() != null && bssid().equals(another.bssid()))
                || (networkId() == another.networkId() && networkId() != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Adds a third path: when the WifiInfo has no usable BSSID (see isBSSIDEmpty), an unquoted
     * SSID match is enough.
     */
    boolean equalsTo(WifiInfo another) {
        if (another == null) {
            return false;
        } else if ((bssid() != null && bssid().equals(another.getBSSID()))
                        || (networkId() == another.getNetworkId() && another.getNetworkId() != -1)
                        || (isBSSIDEmpty(another) && another.getSSID() != null && removeDoubleQuotes(another.getSSID()).equals(ssid()))) {
                    return true;
                }
        return false;
    }

    private boolean isBSSIDEmpty(WifiInfo another) {
        return another.getBSSID() == null || "00:00:00:00:00:00".equals(another.getBSSID());
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{').append(' ')
                .append("bssid:").append(bssid).append(' ')
                .append(',').append("ssid:").append(ssid == null ? "null" : ssid).append(' ')
                .append(',').append("security:").append(getSecurityString(security)).append(' ')
                .append(',').append("networkId:").append(networkId).append(' ')
                .append(',').append("state:").append(state)
                .append(',').append("rssi:").append(rssi)
                .append(',').append("signal:").append(this.level(101))
                .append(',').append("score:").append(getScore())
                .append(' ').append('}');

        return builder.toString();
    }

    /**
     * Order: entries with live info first, then those with a known rssi, then more local connects,
     * then stronger signal via WifiManager.compareSignalLevel(another, this), then SSID ignoring
     * case.
     */
    @Override
    public int compareTo(AccessPoint another) {

        if (info != null && another.info == null) {
            return -1;
        } else if (info == null && another.info != null) {
            return 1;
        } else if (rssi != Integer.MAX_VALUE && another.rssi == Integer.MAX_VALUE) {
            return -1;
        } else if (rssi == Integer.MAX_VALUE && another.rssi != Integer.MAX_VALUE) {
            return 1;
        } else if (this.connectTimes > another.connectTimes) {
            return -1;
        } else if (this.connectTimes < another.connectTimes) {
            return 1;
        }

        int result = WifiManager.compareSignalLevel(another.rssi, this.rssi);
        if (result == 0) {
            result = this.ssid.compareToIgnoreCase(another.ssid);
        }

        return result;
    }

    /**
     * Raw difference; FreeAccessPointComparator passes (rhs, lhs), so rhs -50 against lhs -70
     * gives 20 and puts the stronger lhs-side rival first.
     */
    private static int compareSignalLevel(int rssiA, int rssiB) {
        return rssiA - rssiB;
    }

    /**
     * True for secured networks that are shared or configured, for shop networks, and for operator
     * networks.
     */
    public static boolean isHighPriorityAP(AccessPoint item) {
        boolean hasPwd = item.security() != SECURITY_NONE;
        boolean best = (hasPwd && item.shared()) || (hasPwd && item.isConfiged());
        return best || item.isShangHu() || WifiIdentify.isOperator(item.getIdentify());
    }

    /**
     * Example: level(101) 80 and 3 local connects give 30 + 6 = 36; apInfo then adds its connect
     * count, avgSpeed / 100 (the compound assignment truncates to int), -100 when not safe, and
     * its own priority; configured secured networks get +10.
     */
    public void calculatePriority() {
        priority = 0;
        if (connectFailedTimes > 0) {
            return;
        }
        priority += level(101) - 50;
        priority += connectTimes * 2;
        if (apInfo != null) {
            priority += Util.getInt(apInfo.connectTimes);
            priority += apInfo.avgSpeed / 100.0;
            if (!apInfo.is_safe) {
                priority -= 100;
            }
            priority += apInfo.priority;
        }
        // 有密码的, 加分
        if (security() != SECURITY_NONE && isConfiged) {
            priority += 10;
        }
    }

    public boolean isOperator() {
        return WifiIdentify.isOperator(identify);
    }

    public boolean isPartnerWiFi(Context context) {
        return apInfo != null && apInfo.isPartnerWiFi(context);
    }

    /**
     * Name preference: shop display name or shop name, partner display name or brand name,
     * operator identify name, any apInfo display name, and finally the SSID whenever the chosen
     * name is empty.
     */
    public String getNameForShow(Context context) {
        String name = null;
        if (apInfo != null && apInfo.isShop()) {
            name = apInfo.display_name;
            if (TextUtils.isEmpty(name)) {
                name = apInfo.shopName;
            }
        } else if (apInfo != null && apInfo.isPartnerWiFi(context)) {
            name = apInfo.display_name;
            if (TextUtils.isEmpty(name)) {
                name = apInfo.shopBrandName;
            }
        } else if (isOperator()) {
            if(identify != null){
                name = identify.name;
            }
        } else if (apInfo != null) {
            name = apInfo.display_name;
        }
        name = TextUtils.isEmpty(name) ? ssid : name;
        return name;
    }

    public boolean isWpsAvailable() {
        return wpsAvailable;
    }

    /**
     * Orders best entries first, then higher priority, then stronger rssi, then SSID ignoring
     * case.
     */
    private static class FreeAccessPointComparator implements Comparator<AccessPoint> {
        @Override
        public int compare(AccessPoint lhs, AccessPoint rhs) {
            if (lhs.best != rhs.best) {
                return lhs.best ? -1 : 1;
            }
            // rhs minus lhs, so the larger priority sorts first.
            int result = rhs.priority - lhs.priority;
            if (result == 0) {
                result = compareSignalLevel(rhs.rssi, lhs.rssi);
                if (result == 0) {
                    result = lhs.ssid.compareToIgnoreCase(rhs.ssid);
                }
            }
            return result;
        }
    }

    /**
     * Without server data an entry counts as safe and free of danger or risk.
     */
    public boolean isSafe() {
        return apInfo != null ? apInfo.isSafe() : true;
    }

    public boolean hasDanger() {
        return apInfo != null ? apInfo.hasDanger() : false;
    }

    public boolean hasRisk() {
        return apInfo != null ? apInfo.hasRisk() : false;
    }

    /**
     * SSID and BSSID joined with no separator.
     */
    public String getKey() {
        return ssid + bssid;
    }

    /**
     * Byte encodings for booleans in the parcel.
     */
    private static final byte FALSE = 0;
    private static final byte TRUE = 1;

    private static final int TYPE_BUSINESS = 0;
    private static final int TYPE_STORE = 1;
    private static final int TYPE_OPERATOR = 2;
    private static final int TYPE_ORDINARY = 3;
    private static final int TYPE_UNKNOWN = -1;

    /**
     * The shop flag is checked first, so a shop that is also an operator reports TYPE_STORE.
     */
    public int getWifiType() {
        return isShangHu() ? TYPE_STORE : isOperator() ? TYPE_OPERATOR
                : (apInfo != null && apInfo.isShop() ? TYPE_BUSINESS : TYPE_ORDINARY);
    }

    /**
     * Server security level, or 0 without apInfo; toString shows it as the score.
     */
    public int getScore() {
        return apInfo != null ? apInfo.security_level : 0;
    }
}
