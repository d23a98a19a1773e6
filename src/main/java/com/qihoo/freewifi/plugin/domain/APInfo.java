/*
 * Holds what is known about one Wi-Fi access point: identity and location strings, display,
 * notice, shop and security fields, and status flags. Instances travel as a Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. from builds a
 * record from an AccessPoint by merging its stored APInfo and then overriding identity. merge
 * folds a second record into an existing one field by field. The security helpers combine the
 * stored security_info bit mask with a local NBNetCheckResult into a SecurityInfo mask and a
 * SecurityLevel code, which drive the safe, risk, danger and display checks.
 */
package com.qihoo.freewifi.plugin.domain;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.nb.NBNetCheckResult;
import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.nb.auto.BusinessStrategyInfo;

/**
 * Callers read and write the public fields directly. Most strings start as "" so that merge and
 * the TextUtils.isEmpty checks treat them as unset, but a null string written to a parcel comes
 * back as null.
 */
public class APInfo implements Parcelable {
    // freewifi data fields
    public String mac = "";
    public String ssid = "";
    public String latitude = "";
    public String longitude = "";
    public String altitude = "";

    public String password = "";
    public String address = "";
    public boolean isFishing = false;
    public boolean isFake = false;
    /**
     * Starts true, unlike the other flags, because merge AND-s it: it stays true only while every
     * merged record also reports true.
     */
    public boolean isDNSWell = true;
    public boolean isPublic = false;
    public boolean shareable = false;
    public double avgSpeed = 0;
    public String connectTimes = "";
    public int status = 0;
    public String display_name = "";
    public String display_icon = "";
    public String display_avatar = "";
    public String display_portal = "";
    public String display_desc = "";
    public boolean ishot = false;

    /**
     * The string "0" marks an unknown qid. merge replaces it with the incoming value only while it
     * still equals "0".
     */
    public String qid = "0";
    public String wifi_id = "";
    public int failtimes = 0;
    public int priority = 0;
    
    
    public int notice_type = 0;
    public String notice_title = "";
    public String notice_mini_button_txt = "";
    public String notice_button_txt = "";
    public String notice_button_url = "";

    public String auto_connect_title = "";
    public String auto_connect_dialog_btn_url = "";
    public String auto_connect_dialog_web_url = "";
    public String auto_connect_dialog_btn = "";
    public int auto_connect_show_type = 0;
    
    public boolean is_safe = false;
    /**
     * Holds one of the SecurityLevel codes. AUTHENTICATE_SAFE and CITY_WIFI_SAFE make
     * getMergeSecurityDetail return 0, so every bit in the mask is ignored.
     */
    public int security_level = 0;
    /**
     * These strings have no initializer, unlike most fields here, so they are null until a parcel,
     * copy or merge sets them.
     */
    public String security_title;
    public String security_icon_url;
    public String security_timestamp;
    public String security_desc;

    /**
     * Bit mask of SecurityInfo flags. getMergeSecurityDetail starts from it and then overrides the
     * bits that the local network check covers.
     */
    public int security_info = 0;
    /**
     * hasRisk and hasDanger test whether this text and security_detail_danger are non-empty; they
     * do not look at the bit mask.
     */
    public String security_detail_risk = "";
    public String security_detail_danger = "";
    public String security_detail_other_risk;
    public String security_detail_other_danger = "";
    
    public String shopID = "";
    public String shopName = "";
    public String shopUrl = "";
    public String shopIcon = "";
    public String shopTab = "";
    public String shopPartnerID = "";
    public String shopBrandName = "";
    public String partnerDetailUrl = "";


    public APInfo() {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. A Parcel has no field names, so a
     * field added, removed or moved on only one side shifts every later read. Booleans arrive as
     * ints, and any non-zero value counts as true. Fields that are not written, such as failtimes,
     * notice_mini_button_txt and the auto_connect group, keep their initializers.
     */
    public APInfo(Parcel p) {
        this.mac = p.readString();
        this.ssid = p.readString();
        this.latitude = p.readString();
        this.longitude = p.readString();
        this.password = p.readString();
        this.address = p.readString();
        this.isFishing = p.readInt() != 0;
        this.isFake = p.readInt() != 0;
        this.isDNSWell = p.readInt() != 0;
        this.shareable = p.readInt() != 0;
        this.isPublic = p.readInt() != 0;
        this.avgSpeed = p.readDouble();
        this.connectTimes = p.readString();
        this.altitude = p.readString();
        this.ishot = p.readInt() != 0;

        this.qid = p.readString();
        this.wifi_id = p.readString();
        this.status = p.readInt();
        this.display_name = p.readString();
        this.display_icon = p.readString();
        this.display_avatar = p.readString();
        this.display_portal = p.readString();
        this.display_desc = p.readString();
        
        this.notice_type = p.readInt();
        this.notice_title = p.readString();
        this.notice_button_txt = p.readString();
        this.notice_button_url = p.readString();
        
        this.is_safe = p.readInt() != 0;
        this.security_level = p.readInt();
        this.security_title = p.readString();
        this.security_icon_url = p.readString();
        this.security_timestamp = p.readString();
        this.security_desc = p.readString();
        
        this.security_info = p.readInt();
        this.security_detail_risk = p.readString();
        this.security_detail_danger = p.readString();
        this.security_detail_other_risk = p.readString();
        this.security_detail_other_danger = p.readString();
        
        this.shopID = p.readString();
        this.shopName = p.readString();
        this.shopUrl = p.readString();
        this.shopIcon = p.readString();
        this.shopTab = p.readString();
        this.shopPartnerID = p.readString();
        this.shopBrandName = p.readString();
        
        this.priority = p.readInt();
        this.partnerDetailUrl = p.readString();
    }
    
    @Override
    public String toString() {
        return "mac: " + mac + " ssid: " + ssid + " password:" + password
                + " lat: " + latitude + " lon: " + longitude + " speed: "
                + avgSpeed + " connect times: " + connectTimes
                + " shopPartnerID: " + shopPartnerID;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Encodes each boolean as 1 or 0, which the constructor reads back with != 0. Any change to
     * this sequence must be made at the same position in APInfo(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(ssid);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(password);
        dest.writeString(address);
        dest.writeInt(this.isFishing ? 1 : 0);
        dest.writeInt(this.isFake ? 1 : 0);
        dest.writeInt(this.isDNSWell ? 1 : 0);
        dest.writeInt(this.shareable ? 1 : 0);
        dest.writeInt(this.isPublic ? 1 : 0);
        dest.writeDouble(avgSpeed);
        dest.writeString(connectTimes);
        dest.writeString(altitude);
        dest.writeInt(this.ishot ? 1 : 0);
        
        dest.writeString(qid);
        dest.writeString(wifi_id);
        dest.writeInt(status);
        dest.writeString(display_name);
        dest.writeString(display_icon);
        dest.writeString(display_avatar);
        dest.writeString(display_portal);
        dest.writeString(display_desc);
        
        dest.writeInt(notice_type);
        dest.writeString(notice_title);
        dest.writeString(notice_button_txt);
        dest.writeString(notice_button_url);

        dest.writeInt(this.is_safe ? 1 : 0);
        dest.writeInt(security_level);
        dest.writeString(security_title);
        dest.writeString(security_icon_url);
        dest.writeString(security_timestamp);
        dest.writeString(security_desc);

        dest.writeInt(security_info);
        dest.writeString(security_detail_risk);
        dest.writeString(security_detail_danger);
        dest.writeString(security_detail_other_risk);
        dest.writeString(security_detail_other_danger);
        
        dest.writeString(shopID);
        dest.writeString(shopName);
        dest.writeString(shopUrl);
        dest.writeString(shopIcon);
        dest.writeString(shopTab);
        dest.writeString(shopPartnerID);
        dest.writeString(shopBrandName);
        
        dest.writeInt(priority);
        dest.writeString(partnerDetailUrl);
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel. newArray returns an array
     * of nulls for the framework to fill.
     */
    public static Parcelable.Creator<APInfo> CREATOR = new Parcelable.Creator<APInfo>() {

        public APInfo createFromParcel(Parcel source) {
            return new APInfo(source);
        }

        public APInfo[] newArray(int i) {
            return new APInfo[i];
        }
    };

    /**
     * Starts from a blank record, so merge takes over the stored APInfo's values; a null apInfo
     * leaves the defaults. After that, status is forced to 0 and ssid, mac and password are set
     * from the AccessPoint. These assignments come after merge so they win even where the stored
     * record had values.
     */
    public static APInfo from(AccessPoint ap) {
        APInfo info = new APInfo();
        info.merge(ap.apInfo());
        info.status = 0;

        info.ssid     = ap.ssid();
        info.mac      = ap.bssid();
        info.password = ap.password();
        return info;
    }

    /**
     * Shallow field-by-field copy of the same set of fields the parcel carries. failtimes,
     * notice_mini_button_txt and the auto_connect fields therefore start at their defaults in the
     * copy.
     */
    public APInfo copy() {
        APInfo info = new APInfo();
        info.mac = this.mac;
        info.ssid = this.ssid;
        info.latitude = this.latitude;
        info.longitude = this.longitude;
        info.password = this.password;
        info.address = this.address;
        info.isFishing = this.isFishing;
        info.isFake = this.isFake;
        info.isDNSWell = this.isDNSWell;
        info.shareable = this.shareable;
        info.isPublic = this.isPublic;
        info.avgSpeed = this.avgSpeed;
        info.connectTimes = this.connectTimes;
        info.altitude = this.altitude;
        info.ishot = this.ishot;
        
        info.qid = this.qid;
        info.wifi_id = this.wifi_id;
        info.status = status;
        info.display_name = this.display_name;
        info.display_icon = this.display_icon;
        info.display_avatar = this.display_avatar;
        info.display_portal = this.display_portal;
        info.display_desc = this.display_desc;
        
        info.notice_type = this.notice_type;
        info.notice_title = this.notice_title;
        info.notice_button_txt = this.notice_button_txt;
        info.notice_button_url = this.notice_button_url;

        info.is_safe = this.is_safe;
        info.security_level = this.security_level;
        info.security_title = this.security_title;
        info.security_icon_url = this.security_icon_url;
        info.security_timestamp = this.security_timestamp;
        info.security_desc = this.security_desc;

        info.security_info = this.security_info;
        info.security_detail_risk = this.security_detail_risk;
        info.security_detail_danger = this.security_detail_danger;
        info.security_detail_other_risk = this.security_detail_other_risk;
        info.security_detail_other_danger = this.security_detail_other_danger;

        
        info.shopID = this.shopID;
        info.shopName = this.shopName;
        info.shopUrl = this.shopUrl;
        info.shopIcon = this.shopIcon;
        info.shopTab = this.shopTab;
        info.shopPartnerID = this.shopPartnerID;
        info.shopBrandName = this.shopBrandName;
        
        info.priority = this.priority;
        info.partnerDetailUrl = this.partnerDetailUrl;
        return info;
    }

    /**
     * Folds info into this object with per-field rules. Identity, location, notice-text and shop
     * strings fill in only where this one is empty. Booleans are OR-ed, so a true flag is never
     * cleared, except isDNSWell, which is AND-ed so an unhealthy DNS state is kept. Counters take
     * the maximum. Security and display fields are overwritten with info's
     * values, even empty or null ones. A null info leaves this unchanged.
     */
    public void merge(APInfo info) {
        // Returning early keeps a null argument from throwing on the first field read.
        if (info == null) {
            return;
        }

        // Fill-if-empty: TextUtils.isEmpty treats null and "" alike, so a null here is also
        // filled, and a non-empty value is never replaced.
        this.mac = TextUtils.isEmpty(this.mac) ? info.mac : this.mac;
        this.ssid = TextUtils.isEmpty(this.ssid) ? info.ssid : this.ssid;
        this.latitude = TextUtils.isEmpty(this.latitude) ? info.latitude : this.latitude;
        this.longitude = TextUtils.isEmpty(this.longitude) ? info.longitude : this.longitude;
        this.altitude = TextUtils.isEmpty(this.altitude) ? info.altitude : this.altitude;
        this.password = TextUtils.isEmpty(this.password) ? info.password : this.password;
        this.address = TextUtils.isEmpty(this.address) ? info.address : this.address;
        this.connectTimes = TextUtils.isEmpty(this.connectTimes) ? info.connectTimes : this.connectTimes;
        this.wifi_id = TextUtils.isEmpty(this.wifi_id) ? info.wifi_id : this.wifi_id;

        this.isFishing        |= info.isFishing;
        this.isFake           |= info.isFake;
        this.isDNSWell        &= info.isDNSWell;
        this.isPublic         |= info.isPublic;
        this.shareable        |= info.shareable;
        this.ishot           |= info.ishot;
        this.is_safe         |= info.is_safe;
        // Example: this.security_level 5 merged with an info whose security_level is 0 ends at 0.
        // is_safe, just above, is OR-ed instead and keeps a true value.
        this.security_level        = info.security_level;
        this.security_title        = info.security_title;
        this.security_icon_url        = info.security_icon_url;
        this.security_timestamp        = info.security_timestamp;
        this.security_desc        = info.security_desc;
        this.security_info        = info.security_info;
        this.security_detail_risk        = info.security_detail_risk;
        this.security_detail_danger        = info.security_detail_danger;
        this.security_detail_other_risk        = info.security_detail_other_risk;
        this.security_detail_other_danger        = info.security_detail_other_danger;
        // Example: failtimes 3 and 1 give 3, and avgSpeed 0.0 and 2.5 give 2.5, so these counters
        // never decrease through merge.
        this.failtimes       = Math.max(this.failtimes, info.failtimes);
        this.avgSpeed        = Math.max(this.avgSpeed, info.avgSpeed);
        this.status          = Math.max(this.status, info.status);
        this.priority        = Math.max(this.priority, info.priority);
        
        this.display_name      = info.display_name;
        this.display_icon      = info.display_icon;
        this.display_avatar  = info.display_avatar;
        this.display_portal  = info.display_portal;
        this.display_desc   = info.display_desc;
        
        // notice_type is the only notice field taken by maximum. The text fields beside it are
        // fill-if-empty, so the higher type can end up paired with text from the other record.
        this.notice_type         = Math.max(this.notice_type, info.notice_type);
        this.notice_title = TextUtils.isEmpty(this.notice_title ) ? info.notice_title : this.notice_title;
        this.notice_mini_button_txt  = TextUtils.isEmpty(this.notice_mini_button_txt ) ? info.notice_mini_button_txt  : this.notice_mini_button_txt;
        this.notice_button_txt          = TextUtils.isEmpty(this.notice_button_txt ) ? info.notice_button_txt : this.notice_button_txt;
        this.notice_button_url    = TextUtils.isEmpty(this.notice_button_url ) ? info.notice_button_url : this.notice_button_url;
    
        this.shopID                 = TextUtils.isEmpty(this.shopID) ? info.shopID : this.shopID;
        this.shopName             = TextUtils.isEmpty(this.shopName) ? info.shopName : this.shopName;
        this.shopUrl              = TextUtils.isEmpty(this.shopUrl) ? info.shopUrl : this.shopUrl;
        this.shopIcon            = TextUtils.isEmpty(this.shopIcon) ? info.shopIcon : this.shopIcon;
        this.shopTab             = TextUtils.isEmpty(this.shopTab) ? info.shopTab : this.shopTab;
        this.shopPartnerID     = TextUtils.isEmpty(this.shopPartnerID) ? info.shopPartnerID : this.shopPartnerID;
        this.shopBrandName       = TextUtils.isEmpty(this.shopBrandName) ? info.shopBrandName : this.shopBrandName;
        this.partnerDetailUrl       = TextUtils.isEmpty(this.partnerDetailUrl) ? info.partnerDetailUrl : this.partnerDetailUrl;

        // Example: this.qid "0" and info.qid "88" gives "88". If this.qid is already "88", it is
        // kept whatever info holds.
        if ("0".equals(this.qid)) {
            this.qid      = info.qid;
        }
    }

    /**
     * True when a shop ID is present and the partner ID is empty or "0". Example: shopID "12" with
     * shopPartnerID "0" is a shop; with shopPartnerID "7" it is not, and getNameForShow then tries
     * isPartnerWiFi.
     */
    public boolean isShop() {
        return (!TextUtils.isEmpty(this.shopID) && ("0".equals(this.shopPartnerID) ||
                TextUtils.isEmpty(this.shopPartnerID))) ? true : false;
    }
    
    /**
     * Compares shopPartnerID with the partnerType of each BusinessStrategyInfo the DB helper
     * returns and stops at the first match. A null context or an empty partner ID returns false
     * without calling the helper. The lookup runs again on every call.
     */
    public boolean isPartnerWiFi(Context context) {
        if (context == null) {
            return false;
        }
        

        boolean result = false;
        String partnerID = this.shopPartnerID;
        if (!TextUtils.isEmpty(partnerID)) {
            for (BusinessStrategyInfo info : BusinessInfoDBHelper.getInstance(context).getAll()) {
                if (partnerID.equals(info.partnerType)) {
                    return true;
                }
            }
        }
        return result;
    }
    
    public boolean isNeedShowAd() {
        return true;
    }
    
    
    /**
     * Danger bits win over risk bits. A mask that isSafe accepts (0 or WPS_RISK alone) gives
     * SCAN_SAFE, unless the stored level is AUTHENTICATE_SAFE or CITY_WIFI_SAFE, which is kept.
     * Any other mask, such as DNS_GREY alone, returns security_level unchanged. Example:
     * security_info 8 (ENCRYPTION_UNSAFE), no deep scan and level 4 give mask 8; hasRisk is true,
     * so the result is RISK (2).
     */
    public int getMergedSecurityLevel(NBNetCheckResult checkResult,
            boolean isScanDeep) {
        int mergeSecurityDetail = getMergeSecurityDetail(checkResult,
                isScanDeep);
        int level = security_level;
        if (SecurityInfo.hasDanger(mergeSecurityDetail)) {
            level = SecurityLevel.DANGER;
        } else if (SecurityInfo.hasRisk(mergeSecurityDetail)) {
            level = SecurityLevel.RISK;
        } else if (SecurityInfo.isSafe(mergeSecurityDetail)) {
            // 返回服务器给的安全级别、主动认证安全、城市wifi
            if (SecurityLevel.isAlwaysShowSafeLevel(security_level)) {
                level = security_level;
            } else {
                level = SecurityLevel.SCAN_SAFE; 
            }
        }
        return level;
    }
    
    /**
     * Returns 0 outright when the stored level is always-safe or isScanDeep is true. Otherwise it
     * starts from security_info and, only if the local check ran, sets or clears three bits from
     * the check's verdict; other bits keep their stored values. Example: security_info 34
     * (ARP_ATTACT|DNS_BLACK), with a check that found ARP ok, no hijack and not black: 34 & ~32 =
     * 2, 2 & ~64 = 2, 2 & ~2 = 0.
     */
    public int getMergeSecurityDetail(NBNetCheckResult checkResult,
            boolean isScanDeep) {
        int mergeSecurityDetail = 0;
        if (SecurityLevel.isAlwaysShowSafeLevel(security_level) || isScanDeep) {
            mergeSecurityDetail = 0;
        } else {
            mergeSecurityDetail = security_info;
            if (checkResult != null && checkResult.isCheckRunned()) {
                // bit 5 arp攻击
                mergeSecurityDetail = !checkResult.isArpOk() ? 
                            mergeSecurityDetail | SecurityInfo.ARP_ATTACT : 
                                mergeSecurityDetail & (~SecurityInfo.ARP_ATTACT);
                // bit 6 dns劫持风险
                mergeSecurityDetail = checkResult.isDnsHijackRisk() ? 
                        mergeSecurityDetail | SecurityInfo.DNS_LAN_HACKED : 
                            mergeSecurityDetail & (~SecurityInfo.DNS_LAN_HACKED);
                
                // bit 1 dns 黑名单
                mergeSecurityDetail = checkResult.isDnsBlack() ? 
                        mergeSecurityDetail | SecurityInfo.DNS_BLACK : 
                            mergeSecurityDetail & (~SecurityInfo.DNS_BLACK);
            }
        }
        return mergeSecurityDetail;
    }
    
    /**
     * Looks only at the detail text, not at the security_info bits, so it can disagree with
     * SecurityInfo.hasDanger.
     */
    public boolean hasDanger() {
        return !TextUtils.isEmpty(this.security_detail_danger);
    }
    
    public boolean hasRisk() {
        return !TextUtils.isEmpty(this.security_detail_risk);
    }
    
    /**
     * Any level except DANGER or RISK counts as safe, including UNKNOWN (0) and a level that
     * getMergedSecurityLevel returned unchanged.
     */
    public boolean isSafeByMergedInfo(NBNetCheckResult netCheckResult, boolean isSelfDeep) {
        int mSecurityLevel = this.getMergedSecurityLevel(netCheckResult, isSelfDeep);
        boolean result = (mSecurityLevel != SecurityLevel.DANGER && mSecurityLevel != SecurityLevel.RISK);
        return result;
    }
    
    /**
     * 是否需要显示“强烈推荐”标签。条件：认证安全、合作wifi
     */
    public boolean ifNeedShowExcellent(Context mContext) {
        if (mContext == null) {
            return false;
        }
        
        // Requires exactly AUTHENTICATE_SAFE; CITY_WIFI_SAFE does not qualify. The && keeps the
        // partner lookup from running when the level does not match.
        if(SecurityLevel.AUTHENTICATE_SAFE == this.security_level && isPartnerWiFi(mContext)){
            return true;
        }
        
        return false;
    }
    
    /**
     * Uses only the stored level, with no local check results. UNKNOWN counts as safe.
     */
    public boolean isSafe() {
        return this.security_level != SecurityLevel.RISK && this.security_level != SecurityLevel.DANGER;
    }
    
    
    /**
     * Tries display_name first, then shopName for a shop or shopBrandName for a partner network,
     * and finally ssid. A null context returns null. isShop is tested first, so shop records never
     * reach the partner lookup. Example: a shop with an empty display_name and shopName "Cafe"
     * shows "Cafe".
     */
    public String getNameForShow(Context context) {
        String name = null;
        if (context != null) {
            if (isShop()) {
                name = display_name;
                if (TextUtils.isEmpty(name)) {
                    name = shopName;
                }
            } else if (isPartnerWiFi(context)) {
                name = display_name;
                if (TextUtils.isEmpty(name)) {
                    name = shopBrandName;
                }
            } else {
                name = display_name;
            }
            if (TextUtils.isEmpty(name)) {
                name = ssid;
            }
        }
        return name;
    }
    
    /**
     * These two read the stored mask only. The variants taking an NBNetCheckResult go through
     * getMergeSecurityDetail.
     */
    public boolean isDnsHijackRisk() {
        return SecurityInfo.isDnsHijackRisk(security_info);
    }
    
    /**
     * True only when DNS_LAN_HACKED (64) is the sole bit set; 64 plus any other bit gives false.
     */
    public boolean isOnlyHasHijackRisk() {
        return SecurityInfo.isOnlyHasDnsHijackRisk(security_info);
    }
    
    /**
     * isScanDeep is fixed to false here and in the checks below, so only an always-safe stored
     * level zeroes the mask. A null result leaves security_info as it is.
     */
    public boolean isDnsHijackRiskByMergedInfo(NBNetCheckResult result){
        return SecurityInfo.isDnsHijackRisk(getMergeSecurityDetail(result, false));
    }
    
    public boolean isArpOk(NBNetCheckResult result) {
        return SecurityInfo.isARPOk(getMergeSecurityDetail(result, false));
    }
    
    public boolean isDNSBlack(NBNetCheckResult result) {
        return SecurityInfo.isDNSBlack(getMergeSecurityDetail(result, false));
    }
    
    public boolean isWpsOk(NBNetCheckResult result) {
        return SecurityInfo.isWpsOk(getMergeSecurityDetail(result, false));
    }
    
    public boolean isEncriptionOk(NBNetCheckResult result) {
        return SecurityInfo.isEncriptionOk(getMergeSecurityDetail(result, false));
    }
    
    /**
     * Flag values: DNS_BLACK 2, DNS_GREY 4, ENCRYPTION_UNSAFE 8, WPS_RISK 16, ARP_ATTACT 32,
     * DNS_LAN_HACKED 64, OTHER_RISK 1<<25, OTHER_DANGER 1<<26. The tests combine them into danger,
     * risk and safe classes.
     */
    public static class SecurityInfo {
        /**危险：DNS黑名单*/
        public static final int DNS_BLACK = 1 << 1;
        /**风险：加密方式不安全*/
        public static final int ENCRYPTION_UNSAFE = 1 << 3;
        /**风险：WPS风险*/
        public static final int WPS_RISK = 1 << 4;
        /**危险：ARP攻击*/
        public static final int ARP_ATTACT = 1 << 5;
        /**风险：Dns劫持风险*/
        public static final int DNS_LAN_HACKED = 1 << 6;
        /**危险：未知危险*/
        public static final int OTHER_DANGER = 1 << 26;
        /**风险：未知风险*/
        public static final int OTHER_RISK = 1 << 25;
        
        /**
         * DNS_GREY counts toward neither hasDanger nor hasRisk, and a mask holding it also makes
         * isSafe false.
         */
        public static final int DNS_GREY = 1 << 2;
        
        public static final int SAFE = 0;
        
        
        /**
         * Danger means DNS_BLACK, ARP_ATTACT or OTHER_DANGER is set. Example: mask 66
         * (DNS_BLACK|DNS_LAN_HACKED) is both danger and risk, and getMergedSecurityLevel reports
         * danger first.
         */
        public static boolean hasDanger(int securityInfo) {
            return isDNSBlack(securityInfo)
                    || !isARPOk(securityInfo)
                    || hasUnknownDanger(securityInfo);
        }
        
        /**
         * Risk means ENCRYPTION_UNSAFE, DNS_LAN_HACKED or OTHER_RISK is set; WPS_RISK is not
         * counted here.
         */
        public static boolean hasRisk(int securityInfo) {
            return !isEncriptionOk(securityInfo) || isDnsHijackRisk(securityInfo)
                    || hasUnknownRisk(securityInfo);
        }
        
        public static boolean hasUnknownDanger(int securityInfo) {
            // Each single-bit test masks its flag and compares the result with the flag, so other
            // bits never change the answer.
            return (SecurityInfo.OTHER_DANGER == (securityInfo & SecurityInfo.OTHER_DANGER));
        }
        
        public static boolean hasUnknownRisk(int securityInfo) {
            return (SecurityInfo.OTHER_RISK == (securityInfo & SecurityInfo.OTHER_RISK));
        }
        
        public static boolean isDNSBlack(int securityInfo) {
            return SecurityInfo.DNS_BLACK == (securityInfo & SecurityInfo.DNS_BLACK);
        }
        
        public static boolean isDnsHijackRisk(int securityInfo) {
            return SecurityInfo.DNS_LAN_HACKED == (securityInfo & SecurityInfo.DNS_LAN_HACKED);
        }
        
        public static boolean isOnlyHasDnsHijackRisk(int securityInfo) {
            return SecurityInfo.DNS_LAN_HACKED == securityInfo;
        }
        
        public static boolean isARPOk(int securityInfo) {
            return SecurityInfo.ARP_ATTACT != (securityInfo & SecurityInfo.ARP_ATTACT);
        }
        
        public static boolean isEncriptionOk(int securityInfo) {
            return SecurityInfo.ENCRYPTION_UNSAFE !=(securityInfo & SecurityInfo.ENCRYPTION_UNSAFE);
        }
        
        public static boolean isWpsOk(int securityInfo) {
            return SecurityInfo.WPS_RISK != (securityInfo & SecurityInfo.WPS_RISK); 
        }
        
        /**
         * Exact comparison: true only for 0 or exactly 16 (WPS_RISK). For example, 16 plus
         * DNS_GREY (20) gives false.
         */
        public static boolean isSafe(int securityInfo) {
            return securityInfo == SecurityInfo.SAFE || securityInfo == SecurityInfo.WPS_RISK;
        }
    }
    
    /**
     * Codes stored in security_level. getMergedSecurityLevel returns one of these or the stored
     * level unchanged.
     */
    public static class SecurityLevel {
        /** 未知安全 */
        public static final int UNKNOWN = 0;
        public static final int DANGER = 1;
        public static final int RISK = 2;
        /** 扫描算法判定安全 */
        public static final int SCAN_SAFE = 4;
        /** 主动认证安全 */
        public static final int AUTHENTICATE_SAFE = 5;
        /** 城市wifi安全 */
        public static final int CITY_WIFI_SAFE = 6;
        
        /**
         * These two levels make the merged checks treat the network as safe whatever bits are set.
         */
        public static boolean isAlwaysShowSafeLevel(int level) {
            return level == SecurityLevel.AUTHENTICATE_SAFE || level == SecurityLevel.CITY_WIFI_SAFE;
        }
    }
}
