/*
 * Holds integer constants that identify app resources, grouped in one nested class so callers
 * write AppResources.ResourceIds.name. SecureDetectHandler passes na_detect_result_unknown,
 * na_detect_result_risk and na_detect_result_dangerous to Context.getString to build its result
 * text, and that is the only use of these values in the shown code. Each value must equal the
 * identifier that the app's resource table gives to the same name. Otherwise a lookup returns
 * different text, or Context.getString throws Resources.NotFoundException.
 */
package com.alnovia.netadmin.securelib;

/**
 * Declared final, so it cannot be subclassed; it only serves as the outer namespace for
 * ResourceIds.
 */
public final class AppResources {


    /**
     * Every field is a public static final int set to a constant, so javac inlines the value into
     * each class that reads it. After changing a value here, recompile those classes as well, or
     * they keep the old number.
     */
    public static final class ResourceIds {

        /**
         * Fields fall into groups by name prefix: none, mzuc_, na_ and wa_. Values are not
         * assigned in declaration order, so no code should treat them as a contiguous range or
         * compute one id from another by arithmetic.
         */
        public final static int action_settings = 0x7f080149;
        public final static int app_name = 0x7f0800e6;
        public final static int hello_world = 0x7f08014a;
        public final static int mzuc_cancel = 0x7f080079;
        public final static int mzuc_cancel_download = 0x7f08007a;
        public final static int mzuc_cancel_install = 0x7f08007b;
        public final static int mzuc_delete = 0x7f08007c;
        public final static int mzuc_download = 0x7f08007d;
        public final static int mzuc_download_fail = 0x7f08007e;
        public final static int mzuc_download_finish_install = 0x7f08007f;
        public final static int mzuc_download_finish_s = 0x7f080080;
        public final static int mzuc_download_progress_desc_s = 0x7f080081;
        public final static int mzuc_downloading = 0x7f080082;
        public final static int mzuc_file_size_s = 0x7f080083;
        public final static int mzuc_found_update_s = 0x7f080084;
        public final static int mzuc_install_cancel_tip = 0x7f080085;
        public final static int mzuc_install_fail = 0x7f080086;
        public final static int mzuc_install_immediately = 0x7f080087;
        public final static int mzuc_install_later = 0x7f080088;
        public final static int mzuc_installing = 0x7f080089;
        public final static int mzuc_notification_message_s = 0x7f08008a;
        public final static int mzuc_ok = 0x7f08008b;
        public final static int mzuc_reboot_update_now = 0x7f08008c;
        public final static int mzuc_retry = 0x7f08008d;
        public final static int mzuc_skip_version = 0x7f08008e;
        public final static int mzuc_skip_warn_tip = 0x7f08008f;
        public final static int mzuc_update_finish = 0x7f080090;
        public final static int mzuc_update_immediately = 0x7f080091;
        public final static int mzuc_update_later = 0x7f080092;
        public final static int mzuc_update_mobile_network = 0x7f080093;
        public final static int mzuc_update_msg_title_s = 0x7f080094;
        public final static int mzuc_update_title_s = 0x7f080095;
        public final static int mzuc_wait_tip = 0x7f080096;
        public final static int mzuc_warn_later = 0x7f080097;
        /**
         * These entries, with na_detect_result_unknown below, supply the texts that
         * SecureDetectHandler.appendResultText appends. The risk text is used for an unencrypted
         * network. The dangerous text is used for ARP, fake DNS or phishing findings. The unknown
         * text is used when the whole result is RESULT_UNKNOWN. The safe entry is not read there.
         */
        public final static int na_detect_result_dangerous = 0x7f080098;
        public final static int na_detect_result_risk = 0x7f080099;
        public final static int na_detect_result_safe = 0x7f08009a;
        /**
         * Its value sits outside the ascending run of its na_ neighbours, which is why ids must be
         * looked up by field name rather than by position.
         */
        public final static int na_detect_result_unknown = 0x7f0800ed;
        public final static int na_diagn_tip_diagnose_success = 0x7f08009b;
        public final static int na_diagn_tip_dns_resolve_fail = 0x7f08009c;
        public final static int na_diagn_tip_dns_resolve_slow = 0x7f08009d;
        public final static int na_diagn_tip_interfere = 0x7f08009e;
        public final static int na_diagn_tip_internet_error = 0x7f08009f;
        public final static int na_diagn_tip_need_to_login = 0x7f0800a0;
        public final static int na_diagn_tip_net_connect_slow = 0x7f0800a1;
        public final static int na_diagn_tip_router_load_high = 0x7f0800a2;
        public final static int na_diagn_tip_signal_weak = 0x7f0800a3;
        public final static int na_diagn_tip_slow_response = 0x7f0800a4;
        public final static int na_diagn_tip_wifi_config_error = 0x7f0800a5;
        /**
         * The wa_ entries, like the mzuc_ group and the na_diagn_tip_ entries, are not read in
         * SecureDetectHandler.
         */
        public final static int wa_check_detect_arp = 0x7f0800ae;
        public final static int wa_check_detect_dns = 0x7f0800af;
        public final static int wa_check_detect_fake = 0x7f0800b0;
        public final static int wa_check_detect_phishing = 0x7f0800b1;
        public final static int wa_check_detect_security = 0x7f0800b2;
        public final static int wa_check_download_speed = 0x7f0800b3;
        public final static int wa_check_finish = 0x7f0800b4;
        public final static int wa_check_marks_unit = 0x7f0800b5;
        public final static int wa_check_network_connectivity = 0x7f0800b6;
        public final static int wa_check_network_latency = 0x7f0800b7;
        public final static int wa_check_network_quality = 0x7f0800b8;
        public final static int wa_check_online_device = 0x7f0800b9;
        public final static int wa_check_router_status = 0x7f0800ba;
        public final static int wa_check_security = 0x7f0800bb;
        public final static int wa_check_signal_quality = 0x7f0800bc;
        public final static int wa_check_status_abnormal = 0x7f0800bd;
        public final static int wa_check_status_band_width = 0x7f0800be;
        public final static int wa_check_status_dangerous = 0x7f0800bf;
        public final static int wa_check_status_latency_high = 0x7f0800c0;
        public final static int wa_check_status_load_num = 0x7f0800c1;
        public final static int wa_check_status_normal = 0x7f0800c2;
        public final static int wa_check_status_not_yet_detected = 0x7f0800c3;
        public final static int wa_check_status_safe = 0x7f0800c4;
        public final static int wa_check_status_security_none = 0x7f0800c5;
        public final static int wa_check_status_signal_bad = 0x7f0800c6;
        public final static int wa_check_status_signal_good = 0x7f0800c7;
        public final static int wa_check_status_signal_ordinary = 0x7f0800c8;
        public final static int wa_check_view_online_devices = 0x7f0800c9;
        public final static int wa_check_wifi_disconnected = 0x7f0800ca;
        public final static int wa_depth_check = 0x7f0800cb;
        /**
         * This one also breaks the ascending sequence of the wa_ block, so sorting or renumbering
         * these fields by hand would misalign them with the resource table.
         */
        public final static int wa_depth_checking = 0x7f080106;
        public final static int wa_doing_diagnose = 0x7f0800cc;
        public final static int wa_doing_secure_detect = 0x7f0800cd;
        public final static int wa_doing_speed_test = 0x7f0800ce;
        public final static int wa_done_diagnose = 0x7f0800cf;
        public final static int wa_done_secure_detect = 0x7f0800d0;
        public final static int wa_done_speed_test = 0x7f0800d1;
        public final static int wa_online_devices_local_device = 0x7f0800d2;
        public final static int wa_online_devices_num = 0x7f0800d3;
        public final static int wa_online_devices_unknown = 0x7f0800d4;
    }
}
