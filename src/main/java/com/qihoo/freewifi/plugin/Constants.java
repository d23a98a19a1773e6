/*
 * Holds shared values for the plugin: build and log switches, error codes, package and service
 * names of related apps, storage paths, broadcast actions and intent keys, and integer codes for
 * wifi types, connect types and results, and connection states. Most are static final; the rest,
 * such as the log switches, CHANNEL, QID, ACTIVITY_NAME and the app package and service names, can
 * be reassigned at run time, and FreeHQWifiSDKBase writes CHANNEL and both log switches.
 */
package com.qihoo.freewifi.plugin;

public class Constants {

    /**
     * Being a compile-time constant, unlike the switches below it cannot be changed at run time.
     */
    public static final boolean DBG_DATA_PROTECT = false;
    /**
     * Set together with DBG_ENABLE by FreeHQWifiSDKBase.setIsUseLog.
     */
    public static boolean LOG_ENABLE = true;
    public static boolean DBG_ENABLE = true;
    public static String SDK_VERION = "10212";
    public static String BUILD = "0003";
    public static boolean DBG_UA = false;
    public static boolean HIDE_DOWNLOAD_FULL_VERSION = false;
    /**
     * Default only; the FreeHQWifiSDKBase constructor replaces it with the channel passed to it,
     * even when that is null.
     */
    public static String CHANNEL = "100000";
    public static String QID = "0";

    public static String ACTIVITY_NAME = "";

    public static final int ERROR_NO_PRAMAS = 1000001;
    public static final int ERROR_HTTP_TIMEOUT = 1000002;
    public static final int ERROR_HTTP = 1000004;
    public static final int SERVER_DATA_ERR = -100002;
    public static final int SERVER_UNKNOW = -100001;

    public static final int SERVER_JSON_ERROR = 2000001;

    /** 与服务器协定的签名错误号值 */
    public static final int SERVER_SIGN_ERROR = 1002;

    /** HTTP 重定向 */
    public static final int RESP_CODE_REDIRECT = -302;

    /**
     * App pack name
     */
    public static String APP_FREEWIFI_PACK_NAME = "com.qihoo.freewifi";
    public static String APP_APPSTORE_PACK_NAME = "com.qihoo.appstore";
    public static String APP_MOBILESAFE_PACK_NAME = "com.qihoo360.mobilesafe";
    public static String APP_BROWSER_PACK_NAME = "com.qihoo.browser";
    public static String APP_HOME_CAMERA_PACK_NAME = "com.qihoo.camera";

    /**
     * APP_MOBILESAFE_SERVICE_NAME holds a process-style name containing a colon rather than a
     * class name like the other two.
     */
    public static String APP_FREEWIFI_SERVICE_NAME = "com.qihoo.freewifi.service.WifiService";
    public static String APP_APPSTORE_SERVICE_NAME = "com.qihoo.express.mini.service.DaemonCoreService";
    public static String APP_MOBILESAFE_SERVICE_NAME = "com.qihoo360.mobilesafe:GuardService";

    /**
     * Data Dir Path
     */
    public static final String BUSINESS_CONNECT_STATEGY_DIR = "/360freewifi/business/bcs/";
    public static final String BUSINESS_INFO_PATH = "/360freewifi/business";
    public static final String BUSINESS_INFO_DB_PATH = "/360freewifi/business/db/";
    public static final String CONF_PATH = "/360freewifi/plugconf/";
    public static final String BUSINESS_SALT2 = "BUSINESS_SALT_PLACEHOLDER";
    public static final String STATISTICS_SALT2 = "STATISTICS_SALT_PLACEHOLDER";
    /**
     * Module Related
     */
    public static final String BUSINESS_PACKAGE_NAME = "com.qihoo.freewifi.plugin.nb.shanghu";

    public static final String MODULE_NAME = "360freewifi";

    public static final String CLIENT_AGENT = "360freewifi";

    public static final String WIFI_SERVICE_NAME = "nb.WifiService";

    public static final String SERVICE_PROCESS_NAME = "com.qihoo.freewifi.wifiplugservice";
    public static final String PACKAGE_NAME = "com.qihoo.freewifi";
    public static final String BROADCAST_ACTION_NOTIFY_HQ_WIFI = "broadcast_action_notify_hq_wifi";

    /**
     * The dialog constant is spelled TPYE and must be referenced as written.
     */
    public static final int AUTO_CONNECT_NOTICE_TYPE_NOTIFICATION = 0;
    public static final int AUTO_CONNECT_NOTICE_TYPE_TOAST = 1;
    public static final int AUTO_CONNECT_NOTICE_TPYE_DIALOG = 2;

    public static final int AUTO_CONNECT_FILTER_PARTNER_TYPE_MAC = 0;
    public static final int AUTO_CONNECT_FILTER_PARTNER_TYPE_SSID = 1;
    public static final int AUTO_CONNECT_FILTER_PARTNER_TYPE_SSID_MAC = 2;

    // 屏幕状态
    public static final int SCREEN_STATUS_UNKNOWN = 0;
    public static final int SCREEN_STATUS_ON = 1;
    public static final int SCREEN_STATUS_OFF = 2;

    // 分享类型
    public static final int COLLECT_WIFI_TYPE_NO_PASSWORD = 1;
    public static final int COLLECT_WIFI_TYPE_SHARED = 2;
    public static final int COLLECT_WIFI_TYPE_UN_SHARED = 3;
    // 运营商
    public static final int COLLECT_WIFI_TYPE_OPERATOR_CHINA_MOBILE = 21;
    public static final int COLLECT_WIFI_TYPE_OPERATOR_CHINA_UNICOM = 22;
    public static final int COLLECT_WIFI_TYPE_OPERATOR_CHINA_NET = 23;

    // 连接类型
    public static final int COLLECT_CONNECT_TYPE_DEFAULT = -1;
    public static final int COLLECT_CONNECT_TYPE_MANUAL = 1;
    public static final int COLLECT_CONNECT_TYPE_SYSTEM = 2;
    public static final int COLLECT_CONNECT_TYPE_HIGH_PRIORITY = 3;
    public static final int COLLECT_CONNECT_TYPE_CRACKER = 4;
    public static final int COLLECT_CONNECT_TYPE_AUTO_CONNECT = 5;

    // 用户操作命令
    public static final String BROADCAST_POPUPACTION_USERCMD_NAME = "USERACTION";
    public static final String BROADCAST_POPUPACTION_USERCMD_CONNECT = "CLICKCONNECT";
    public static final String BROADCAST_POPUPACTION_USERCMD_CANCEL = "CANCELCONNECT";
    public static final String BROADCAST_ACTION_SHOW_TIPS = "broadcast_action_show_tips";
    public static final String BROADCAST_ACTION_CLOSE_POP = "broadcast_action_close_pop";

    /**
     * Intent extra keys grouped in a nested class, referenced as Constants.IntentK.KEY_ACCESSPOINT
     * and so on.
     */
    public static class IntentK {
        public static final String KEY_ACCESSPOINT = "key_accesspoint";
        public static final String KEY_BSSID = "key_bssid";
        public static final String KEY_MSG_FROM = "key_msg_from";
        public static final String KEY_SHOW_MSG = "key_msg_show_tips";
    }

    // 连接结果
    public static final int COLLECT_CONNECT_RESULT_DEFAULT = -1;
    public static final int COLLECT_CONNECT_RESULT_PWD_ERR = 0;
    public static final int COLLECT_CONNECT_RESULT_CONNECTED_PASS = 1;
    public static final int COLLECT_CONNECT_RESULT_DISCONNECTED = 2;
    public static final int COLLECT_CONNECT_RESULT_TIMEOUT = 3;
    public static final int COLLECT_CONNECT_RESULT_CANCELED = 4;
    public static final int COLLECT_CONNECT_RESULT_CONNECTED_FAIL = 5;
    public static final int COLLECT_CONNECT_RESULT_CONNECTED_NEED_LOGIN = 6;
    public static final int COLLECT_CONNECT_RESULT_CONNECTED_UNKNOWN = 7;
    public static final int COLLECT_CONNECT_RESULT_ADD_FAILED = 8;

    public static final int COLLECT_HIGH_PRIORITY_WIFI_NOT_FIND = 11;
    public static final int COLLECT_HIGH_PRIORITY_WIFI_OPERATOR = 12;

    // Wifi Supplicant State
    public static final int SUPPLICANT_STATE_DEFAULT = 99;
    public static final int SUPPLICANT_STATE_DISCONNECTED = 0x0B;
    public static final int SUPPLICANT_STATE_INTERFACE_DISABLED = 0x0C;
    public static final int SUPPLICANT_STATE_INACTIVE = 0x0D;
    public static final int SUPPLICANT_STATE_SCANNING = 0x0E;
    public static final int SUPPLICANT_STATE_AUTHENTICATING = 0x0F;
    public static final int SUPPLICANT_STATE_ASSOCIATING = 0x10;
    public static final int SUPPLICANT_STATE_ASSOCIATED = 0x11;
    public static final int SUPPLICANT_STATE_FOUR_WAY_HANDSHAKE = 0x12;
    public static final int SUPPLICANT_STATE_GROUP_HANDSHAKE = 0x13;
    public static final int SUPPLICANT_STATE_COMPLETED = 0x14;
    public static final int SUPPLICANT_STATE_DORMANT = 0x15;
    public static final int SUPPLICANT_STATE_UNINITIALIZED = 0x16;
    public static final int SUPPLICANT_STATE_INVALID = 0x17;

    /**
     * Thirteen codes step by 100 from 10100 to 11300, one per value of Android's
     * NetworkInfo.DetailedState in its declared order, with 99900 as the default.
     */
    public static final int DETAILED_STATE_DEFAULT = 99900;
    public static final int DETAILED_STATE_IDLE = 10100;
    public static final int DETAILED_STATE_SCANNING = 10200;
    public static final int DETAILED_STATE_CONNECTING = 10300;
    public static final int DETAILED_STATE_AUTHENTICATING = 10400;
    public static final int DETAILED_STATE_OBTAINING_IPADDR = 10500;
    public static final int DETAILED_STATE_CONNECTED = 10600;
    public static final int DETAILED_STATE_SUSPENDED = 10700;
    public static final int DETAILED_STATE_DISCONNECTING = 10800;
    public static final int DETAILED_STATE_DISCONNECTED = 10900;
    public static final int DETAILED_STATE_FAILED = 11000;
    public static final int DETAILED_STATE_BLOCKED = 11100;
    public static final int DETAILED_STATE_VERIFYING_POOR_LINK = 11200;
    public static final int DETAILED_STATE_CAPTIVE_PORTAL_CHECK = 11300;

    /**
     * Not the same number as COLLECT_WIFI_TYPE_BMSH (32); the two belong to separate code sets and
     * must not be compared with each other.
     */
    public static final int WIFI_SHOP_TYPE_BMSH = 11;

    // WIFI Type
    public static final int COLLECT_WIFI_TYPE_TREE_BEAR = 31;
    public static final int COLLECT_WIFI_TYPE_BMSH = 32;
    public static final int COLLECT_WIFI_TYPE_SHIDOU = 33;
    public static final int COLLECT_WIFI_TYPE_BEST_TONE = 34;
    public static final int COLLECT_WIFI_TYPE_YISU = 35;
    public static final int COLLECT_WIFI_TYPE_JUWAN = 36;
    public static final int COLLECT_WIFI_TYPE_HAINAN_AIR = 37;
    public static final int COLLECT_WIFI_TYPE_XIAOYUN = 38;
    public static final int COLLECT_WIFI_TYPE_YOU = 39;
    public static final int COLLECT_WIFI_TYPE_CHANGLIAN = 40;
    public static final int COLLECT_WIFI_TYPE_ZANPU = 41;
    public static final int COLLECT_WIFI_TYPE_GUOCHUANG = 42;
    public static final int COLLECT_WIFI_TYPE_WEIFENG = 43;
    public static final int COLLECT_WIFI_TYPE_XIUYUAN = 44;
    public static final int COLLECT_WIFI_TYPE_GUOCHUANGKESHI = 45;

    /**
     * Codes are one-letter strings from b to f, so they must be compared with equals rather than
     * ==.
     */
    public static class SecurityType {
        public static final String SECURITY_TYPE_RISK_ENCRIPTION = "b"; // 加密类型风险
        public static final String SECURITY_TYPE_RISK_WPS = "c"; // WPS攻击风险
        public static final String SECURITY_TYPE_DANGER_BLACK_DNS = "d"; // 黑DNS风险
        public static final String SECURITY_TYPE_DANGER_ARP = "e"; // ARP风险
        public static final String SECURITY_TYPE_RISK_LAN_DNS = "f"; // LAN口DNS风险
    }

    /**
     * Plain int error numbers grouped under Constants.ServerError, separate from SERVER_SIGN_ERROR
     * and the other top-level codes.
     */
    public static class ServerError {
        public static final int SERVER_ERROR = 9999;
        public static final int INVALID_USER = 2006;
        public static final int INVALID_QID = 1007;
        public static final int USER_HAS_ACTIVED = 2012;
        public static final int USER_MAX_M2 = 2021;
        public static final int USER_NOT_EXIST = 2013;
        public static final int INVALID_QT = 2008;
        public static final int SERVER_INNER_ERROR_MAX_NUMBER = 1000;
        public static final int SERVER_ERR_59 = 99999;
        public static final int SERVER_ERR_514 = 514;

    }
}
