/*
 * Holds Android string resource identifiers as int constants that code passes to
 * Context.getString, as DiagnoseHandler.buildTip does with the na_diagn_tip_ entries. Each value
 * must equal the identifier in the packaged resource table; if they differ, getString returns
 * another string or throws Resources.NotFoundException.
 */
package com.alnovia.netadmin.diagnose;

/**
 * Serves only as an outer holder for the nested StringIds constants.
 */
public final class ResourceIds {

    /**
     * These are compile-time int constants, so their values are copied into each class that reads
     * them, and a changed value reaches only callers that are recompiled.
     */
    public static final class StringIds {
        public static final int action_settings = 2131231049;
        public static final int app_name = 2131230950;
        public static final int hello_world = 2131231050;
        public static final int mzuc_cancel = 2131230841;
        public static final int mzuc_cancel_download = 2131230842;
        public static final int mzuc_cancel_install = 2131230843;
        public static final int mzuc_delete = 2131230844;
        public static final int mzuc_download = 2131230845;
        public static final int mzuc_download_fail = 2131230846;
        public static final int mzuc_download_finish_install = 2131230847;
        public static final int mzuc_download_finish_s = 2131230848;
        public static final int mzuc_download_progress_desc_s = 2131230849;
        public static final int mzuc_downloading = 2131230850;
        public static final int mzuc_file_size_s = 2131230851;
        public static final int mzuc_found_update_s = 2131230852;
        public static final int mzuc_install_cancel_tip = 2131230853;
        public static final int mzuc_install_fail = 2131230854;
        public static final int mzuc_install_immediately = 2131230855;
        public static final int mzuc_install_later = 2131230856;
        public static final int mzuc_installing = 2131230857;
        public static final int mzuc_notification_message_s = 2131230858;
        public static final int mzuc_ok = 2131230859;
        public static final int mzuc_reboot_update_now = 2131230860;
        public static final int mzuc_retry = 2131230861;
        public static final int mzuc_skip_version = 2131230862;
        public static final int mzuc_skip_warn_tip = 2131230863;
        public static final int mzuc_update_finish = 2131230864;
        public static final int mzuc_update_immediately = 2131230865;
        public static final int mzuc_update_later = 2131230866;
        public static final int mzuc_update_mobile_network = 2131230867;
        public static final int mzuc_update_msg_title_s = 2131230868;
        public static final int mzuc_update_title_s = 2131230869;
        public static final int mzuc_wait_tip = 2131230870;
        public static final int mzuc_warn_later = 2131230871;
        /**
         * The na_detect_result_ entries are grouped by prefix like the tip entries below them;
         * their order in the list says nothing about their values.
         */
        public static final int na_detect_result_dangerous = 2131230872;
        public static final int na_detect_result_risk = 2131230873;
        public static final int na_detect_result_safe = 2131230874;
        public static final int na_detect_result_unknown = 2131230957;
        /**
         * buildTip maps its index to the tip entries: 11 to signal_weak, 12 to interfere, 13 to
         * router_load_high, 14 to slow_response, 15 to dns_resolve_slow, 16 to net_connect_slow
         * and 17 to diagnose_success.
         */
        public static final int na_diagn_tip_diagnose_success = 2131230875;
        public static final int na_diagn_tip_dns_resolve_fail = 2131230876;
        /**
         * Chosen by decideTipStage when the router level is at most 1 and the DNS-stage connect
         * level is 3 or more.
         */
        public static final int na_diagn_tip_dns_resolve_slow = 2131230877;
        /**
         * Chosen when the router level is above 1, the signal level is below 3 and the channel
         * level is 2 or more.
         */
        public static final int na_diagn_tip_interfere = 2131230878;
        /**
         * Shared by failures of the gateway, gateway-ping, DNS and host stages, so these causes
         * all show the same text unless a static IP singles out stage 1.
         */
        public static final int na_diagn_tip_internet_error = 2131230879;
        /**
         * Set by handlePingResult when the gateway ping gets no reply and a captive portal is
         * detected; because it is set before the failure message, it wins over the stage tip.
         */
        public static final int na_diagn_tip_need_to_login = 2131230880;
        /**
         * Chosen when the router and connect levels are low but the HTTPS latency level is 3 or
         * more.
         */
        public static final int na_diagn_tip_net_connect_slow = 2131230881;
        public static final int na_diagn_tip_router_load_high = 2131230882;
        /**
         * Chosen when the router level is above 1 and the signal level is 3 or more.
         */
        public static final int na_diagn_tip_signal_weak = 2131230883;
        /**
         * Chosen when the router level is above 1 and neither weak signal nor congestion applies.
         */
        public static final int na_diagn_tip_slow_response = 2131230884;
        /**
         * Chosen only for a failed stage 1 when isStaticIp finds the current network's assignment
         * set to "STATIC".
         */
        public static final int na_diagn_tip_wifi_config_error = 2131230885;
        /**
         * The wa_ entries follow as one more prefix group.
         */
        public static final int wa_check_detect_arp = 2131230894;
        public static final int wa_check_detect_dns = 2131230895;
        public static final int wa_check_detect_fake = 2131230896;
        public static final int wa_check_detect_phishing = 2131230897;
        public static final int wa_check_detect_security = 2131230898;
        public static final int wa_check_download_speed = 2131230899;
        public static final int wa_check_finish = 2131230900;
        public static final int wa_check_marks_unit = 2131230901;
        public static final int wa_check_network_connectivity = 2131230902;
        public static final int wa_check_network_latency = 2131230903;
        public static final int wa_check_network_quality = 2131230904;
        public static final int wa_check_online_device = 2131230905;
        public static final int wa_check_router_status = 2131230906;
        public static final int wa_check_security = 2131230907;
        public static final int wa_check_signal_quality = 2131230908;
        public static final int wa_check_status_abnormal = 2131230909;
        public static final int wa_check_status_band_width = 2131230910;
        public static final int wa_check_status_dangerous = 2131230911;
        public static final int wa_check_status_latency_high = 2131230912;
        public static final int wa_check_status_load_num = 2131230913;
        public static final int wa_check_status_normal = 2131230914;
        public static final int wa_check_status_not_yet_detected = 2131230915;
        public static final int wa_check_status_safe = 2131230916;
        public static final int wa_check_status_security_none = 2131230917;
        public static final int wa_check_status_signal_bad = 2131230918;
        public static final int wa_check_status_signal_good = 2131230919;
        public static final int wa_check_status_signal_ordinary = 2131230920;
        public static final int wa_check_view_online_devices = 2131230921;
        public static final int wa_check_wifi_disconnected = 2131230922;
        public static final int wa_depth_check = 2131230923;
        public static final int wa_depth_checking = 2131230982;
        public static final int wa_doing_diagnose = 2131230924;
        public static final int wa_doing_secure_detect = 2131230925;
        public static final int wa_doing_speed_test = 2131230926;
        public static final int wa_done_diagnose = 2131230927;
        public static final int wa_done_secure_detect = 2131230928;
        public static final int wa_done_speed_test = 2131230929;
        public static final int wa_online_devices_local_device = 2131230930;
        public static final int wa_online_devices_num = 2131230931;
        public static final int wa_online_devices_unknown = 2131230932;
    }
}
