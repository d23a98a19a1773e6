/*
 * Supplies fixed name strings, grouped by nested class into core, pop-up, utility and partner
 * sets, so callers get a name through one getter instead of repeating the literal. Each getter
 * takes no arguments, keeps no state and returns the same string constant on every call. Most
 * return their own name with the get prefix removed, so changing a literal changes the name seen
 * by every caller of that getter.
 */
package com.qihoo.freewifi.plugin.utils;

public class TagUtils {

    public static String getFreeWiFiActivity(){
        return "FreeWiFiActivity";
    }

    /**
     * Names for core components; several share one string, so a name here does not always identify
     * a single getter.
     */
    public static class Core {
        public static String getFileManager() {
            return "FileManager";
        }

        public static String getWifiDatabase() {
            return "WifiDatabase";
        }

        public static String getPopHSMNotifManager() {
            return "PopHSMNotifManager";
        }

        public static String getAutoConnectWiFiFinder() {
            return "AutoConnectWiFiFinder";
        }

        public static String getNBConnectManager() {
            return "NBConnectManager";
        }

        public static String getNBListManager() {
            return "NBListManager";
        }

        public static String getLog2File() {
            return "Log2File";
        }

        public static String getNBNetCheck() {
            return "NBNetCheck";
        }

        /**
         * Returns the same "NBNetCheck" as getNBNetCheck, as does getNBNetCheckSecurityTask, so
         * callers of these three get one name and cannot be told apart by it.
         */
        public static String getNBNetCheckCss() {
            return "NBNetCheck";
        }

        public static String getNBNetCheckSecurityTask() {
            return "NBNetCheck";
        }

        public static String getNBWiFiManager() {
            return "NBWiFiManager";
        }

        public static String getNBWiFiMonitor() {
            return "NBWiFiMonitor";
        }

        public static String getWifiService() {
            return "WifiService";
        }

        public static String getCollect() {
            return "Collect";
        }

        public static String getCollectFunc() {
            return "CollectFunc";
        }

        public static String getLogger() {
            return "Logger";
        }

        public static String getAccessPoint() {
            return "AccessPoint";
        }

        public static String getNBManager() {
            return "NBManager";
        }

        public static String getWifi() {
            return "Wifi";
        }

        public static String getSyncConfig() {
            return "SyncConfig";
        }

        public static String getWifiFilter() {
            return "WifiFilter";
        }

        public static String getFreeHQWifiSDK() {
            return "FreeHQWifiSDK";
        }

        public static String getFuncSp() {
            return "FuncSp";
        }

        public static String getCollectSec() {
            return "CollectSec";
        }

    }

    /**
     * Holds the single pop-up window name.
     */
    public static class Pop {
        public static String getWifiPopWindowImpl() {
            return "WifiPopWindowImpl";
        }
    }

    /**
     * Names for utility classes in this package.
     */
    public static class Utils {
        public static String getLocalAppUtils() {
            return "LocalAppUtils";
        }

        /**
         * Matches SignUtils.TAG, which is SignUtils.class.getSimpleName(), so both give
         * "SignUtils" as long as that class keeps its name.
         */
        public static String getSignUtils() {
            return "SignUtils";
        }

        public static String getStatisticsUtil() {
            return "StatisticsUtil";
        }
    }


    /**
     * Partner names, mostly in ApiHelper and ConnectStrategy pairs for each partner, with
     * getAsyncHttpClient and getNBAbstractConnectStrategy in the same group.
     */
    public static class Partner {

        public static String getNBAbstractConnectStrategy() {
            return "NBAbstractConnectStrategy";
        }

        public static String getBMSHConnectStrategy() {
            return "BMSHConnectStrategy";
        }

        public static String getChangLianApiHelper() {
            return "ChangLianApiHelper";
        }

        public static String getChangLianConnectStrategy() {
            return "ChangLianConnectStrategy";
        }

        public static String getHNAirApiHelper() {
            return "HNAirApiHelper";
        }

        public static String getHNAirConnectStrategy() {
            return "HNAirConnectStrategy";
        }

        public static String getJuWanConnectStrategy() {
            return "JuWanConnectStrategy";
        }

        public static String getShiDouApiHelper() {
            return "ShiDouApiHelper";
        }

        public static String getShiDouConnectStrategy() {
            return "ShiDouConnectStrategy";
        }

        public static String getTreeBearApiHelper() {
            return "TreeBearApiHelper";
        }

        public static String getTreeBearConnectStrategy() {
            return "TreeBearConnectStrategy";
        }

        public static String getAsyncHttpClient() {
            return "AsyncHttpClient";
        }

        public static String getZanPuApiHelper() {
            return "ZanPuApiHelper";
        }

        public static String getZanPuConnectStrategy() {
            return "ZanPuConnectStrategy";
        }

        public static String getXiaoYunApiHelper() {
            return "XiaoYunApiHelper";
        }

        public static String getXiaoYunConnectStrategy() {
            return "XiaoYunConnectStrategy";
        }

        public static String getYiSuApiHelper() {
            return "YiSuApiHelper";
        }

        public static String getYiSuConnectStrategy() {
            return "YiSuConnectStrategy";
        }

        public static String getYouApiHelper() {
            return "YouApiHelper";
        }

        public static String getYouConnectStrategy() {
            return "YouConnectStrategy";
        }

        /**
         * Returns a name without "Connect", unlike the other strategy names in this group, so it
         * is not interchangeable with them.
         */
        public static String getGuoChuangStrategy() {
            return "GuoChuangStrategy";
        }

        public static String getXiuYuanConnectStrategy() {
            return "XiuYuanConnectStrategy";
        }

    }

}
