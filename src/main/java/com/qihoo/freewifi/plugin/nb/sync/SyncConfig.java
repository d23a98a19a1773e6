/*
 * Pulls remote configuration and stores it locally, in three independent requests started by sync:
 * WiFi notice and download settings, a business match list, and the phone number when none is
 * stored locally. A successful WiFi response goes through parseResp, which writes it to
 * preferences, and then through initData, which reads those preferences back into the public
 * fields with fallback defaults. After that, SyncManager is asked to download the hotspot
 * database. The business list replaces a database table, and its hash is saved and sent with the
 * next request. The public fields keep their Java defaults until initData has run, and every
 * failure is only logged.
 */
package com.qihoo.freewifi.plugin.nb.sync;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.nb.auto.BusinessStrategyInfo;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.statistics.Collect;
import com.qihoo.freewifi.plugin.statistics.CollectEventHelper;
import com.qihoo.freewifi.plugin.utils.DeviceIDUtils;
import com.qihoo.freewifi.plugin.utils.FileUtilsPop;
import com.qihoo.freewifi.plugin.utils.MD5Utils;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi后台配置同步结果
 */
public class SyncConfig {

    /**
     * 机保护时间，60分钟，单位：毫秒
     */
    public static final long n_protect_interval = 60 * 60 * 1000;

    /**
     * 连接超时时间
     */
    public static final String CONNECT_TIMEOUT = "connect_timeout";

    /**
     * 连接超时，需要重试
     */
    public static final String CONNECT_TIMEOUT_RETRY = "connect_timeout_retry";

    public String d_download_path = "";             // 下载地址
    public String d_server_db_update_time = "";     // 数据包最后更新时间
    public String d_download_url = "";              // 下载地址
    public int d_is_update = 0;                     // 是否需要更新
    public String d_md5 = "";                       // 下载文件的MD5值
    public String d_file_name = "";                 // 下载文件名

    public String n_message = "";                   // 弹窗文案
    public ArrayList<String> n_hour_list = new ArrayList<String>(); // 通知小时段列表
    public ArrayList<String> n_day = new ArrayList<String>();       // 日期
    /**
     * Filled by initData from n_interval_collect, with 30 * 60 * 1000 = 1,800,000 when the stored
     * value is not positive.
     */
    public int n_interval_collect_ap = 0;

    private static final String TAG = SyncConfig.class.getSimpleName();

    public int n_black_notice;                      // 黑名单WIFI是否提示用户
    public int n_min_signal;                        // 最小信号强度
    /**
     * Filled by initData, with 30 * 60 = 1800 when the stored value is not positive.
     */
    public int n_interval;
    public int n_next_get;                          // 两次相邻拉取同步时间间隔
    public int n_dot;
    public int n_stay;
    public int n_style;                             // 定制化弹窗效果选择
    public int n_wait_confirm;                      // 确定间隔时间
    public int n_is_switch;                         // 通知开关
    public int n_sound;                             // 声音
    public int n_check_desktop;
    public int n_max_times;

    /**
     * Used for every preference read and write, every API call and the database helper.
     */
    private Context mContext;
    /**
     * Receives the follow-up download requests once a sync response has been stored.
     */
    private SyncManager mSyncManager;

    /**
     * Only stores the references; no preference is read here, so initData must be called before
     * the fields are used.
     */
    public SyncConfig(SyncManager manager, Context context) {
        this.mSyncManager = manager;
        this.mContext = context;
    }

    /**
     * Starts the three requests one after another. This method reads no result itself; each
     * response is handled in its own callback, and one request failing does not stop the others.
     */
    public void sync() {
        Logger.e(TAG, "SyncConfig call AsyncApiHelper.WiFiSyncConfig");
        syncWifiConfig();

        syncBusinessConfig();
        initPhoneNumber();
    }

    private void syncWifiConfig() {
        AsyncApiHelper.WiFiSyncConfig(mContext, "", new Callback() {
            @Override
            public void onSuccess(AsyncRequest.Resp resp) {
                // Written before the response is checked, so the time is recorded even when resp
                // is null or unsuccessful.
                PreferenceUtils.setLong(mContext, "last_sync_wifi_time", System.currentTimeMillis());

                Logger.e(TAG, "onSuccess resp = " + resp);
                try {
                    // 解析并保存配置后重新初始化一次
                    if (resp != null && resp.isSuccess()) {
                        // The cast assumes data is a JSONObject; any other type throws, is caught
                        // below, and skips parsing and the download.
                        JSONObject data = (JSONObject) resp.data;
                        Logger.e(TAG, "data = " + data.toString());
                        // Order matters: parseResp writes the preferences, initData reloads the
                        // fields from them, and only then is the download requested, so the fields
                        // are current when it starts.
                        parseResp(data);
                        initData();
                        // 进行下载WIFI链接数据库
                        mSyncManager.downloadHQWifi();
                        CollectEventHelper.onEvent(mContext, "server_alive_count");
                    } else {
                        // Calls this callback's own onError, which only logs the code.
                        onError(-1, "");
                    }
                } catch (Exception e) {
                    // Failures are printed only; nothing is retried until the next sync call.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errno, String errmsg) {
                Logger.e(TAG, "onError errno = " + errno + " errmsg = " + errmsg);
            }
        });
    }

    private void syncBusinessConfig() {
        // The hash saved by the last successful table replacement is sent, so the server can
        // compare it with its current list.
        String hash = PreferenceUtils.getString(mContext, "n_business_wifi_info_hash");
        AsyncApiHelper.BusinessGetMatch(mContext, hash, new Callback() {
            @Override
            public void onSuccess(AsyncRequest.Resp resp) {
                try {
                    if (resp != null && resp.isSuccess()) {
                        JSONObject data = (JSONObject) resp.data;
                        String newHash = data.optString("check_update_key");
                        JSONArray array = data.optJSONArray("list");
                        // An empty hash, a missing list or an empty list is reported as error -2,
                        // and the stored table and hash are left unchanged.
                        if (!TextUtils.isEmpty(newHash) && array != null && array.length() != 0) {
                            // The hash is saved only after the table is refilled. If an entry throws,
                            // the old hash stays with the old table.
                            List<BusinessStrategyInfo> list = new ArrayList<BusinessStrategyInfo>();
                            // Every entry is built before the database is touched, so an entry
                            // that throws leaves the current table in place.
                            int len = array.length();
                            for (int i = 0; i < len; i++) {
                                list.add(new BusinessStrategyInfo(array.getJSONObject(i)));
                            }

                            // Delete-then-insert replaces the whole table, so entries from earlier
                            // syncs never pile up or duplicate.
                            BusinessInfoDBHelper.getInstance(mContext).deleteAll();
                            BusinessInfoDBHelper.getInstance(mContext).insert(list);
                            PreferenceUtils.setString(mContext, "n_business_wifi_info_hash", newHash);
                            // Called only after the table and hash are stored, with the same list
                            // that was inserted.
                            mSyncManager.downloadBusinessStrategy(list);
                        } else {
                            onError(-2, "data is invalid");
                        }
                    } else {
                        onError(-1, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errno, String errmsg) {
                Logger.e(TAG, "onError errno = " + errno + " errmsg = " + errmsg);
            }
        });
    }

    /**
     * Asks the server only when no phone number is stored; once one is saved, later syncs skip
     * this request.
     */
    private void initPhoneNumber() {
        // 本地没有手机号时从服务端获取
        if (TextUtils.isEmpty(DeviceIDUtils.getPhoneNumber(mContext))) {
            AsyncApiHelper.BusinessGetPhoneNumber(mContext, new Callback() {
                @Override
                public void onSuccess(AsyncRequest.Resp resp) {
                    try {
                        if (resp != null && resp.isSuccess()) {
                            // dataParsed is turned into text and parsed again. A null gives the
                            // text "null", which fails to parse, and the exception is swallowed
                            // below.
                            JSONObject obj = new JSONObject(String.valueOf(resp.dataParsed));
                            String mobile = obj.optString("mobile");
                            // An empty mobile is ignored, so the local number stays empty and the
                            // next sync asks again.
                            if (!TextUtils.isEmpty(mobile)) {
                                // 获取手机号成功
                                DeviceIDUtils.setPhoneNumber(mContext, mobile);
                            }
                        } else {
                            onError(-1, "");
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onError(int errno, String errmsg) {
                    Logger.e(TAG, "onError errno = " + errno + " errmsg = " + errmsg);
                }
            });
        }
    }

    /**
     * Reads the previous file name and path before they are overwritten below, because the
     * file-check at the end needs them.
     */
    private void parseResp(JSONObject data) {
        try {
            String oldFileName = PreferenceUtils.getString(mContext, "d_file_name");
            String oldPath = PreferenceUtils.getString(mContext, "d_download_path");

            // 下载信息
            JSONObject download = data.optJSONObject("download");
            String download_path = download.optString("download_path");
            String download_url = download.optString("download_url");
            int is_update = download.optInt("is_update");
            String server_db_update_time = download.optString("update_time");
            String md5 = download.optString("md5");
            String file_name = FileUtilsPop.getFileName(download.optString("file_name"));

            // 弹窗信息策略
            JSONObject notice = data.optJSONObject("notice");
            // A missing notice key is stored as -1, which initData treats as "use the fallback".
            // For example, an absent "signal" stores -1, and initData then sets n_min_signal to
            // 50.
            int next_get = notice.optInt("next_get", -1);
            int i_switch = notice.optInt("switch", -1);
            int wait_confirm = notice.optInt("wait_confirm", -1);
            // Day and hour are stored as raw text; initData parses them as JSON arrays.
            String day = notice.optString("day");
            String hour = notice.optString("hour");
            int interval = notice.optInt("interval", -1);
            int black_notice = notice.optInt("black_notice", -1);
            int signal = notice.optInt("signal", -1);
            String message = notice.optString("message");
            int style = notice.optInt("style", -1); // 定制化弹窗效果选择
            int stay = notice.optInt("stay", -1);
            int dot = notice.optInt("dot", -1);
            int sound = notice.optInt("sound", -1); //声音开关
            // check_desktop and interval_collect default to 0, not -1, when absent. initData reads
            // check_desktop 0 as 0, and interval_collect 0 as the 1,800,000 fallback because it
            // tests > 0.
            int check_desktop = notice.optInt("check_desktop");
            int max_times = notice.optInt("max_times", -1);
            int interval_collect = notice.optInt("interval_collect");
            //控制信息
            JSONObject control = data.optJSONObject("control");
            String trace = control.optString("trace");
            // Runs before any preference below is written, so it takes effect even if a later step
            // throws.
            Collect.putControlCode(mContext, trace);

            PreferenceUtils.setString(mContext, "d_download_path", download_path);
            PreferenceUtils.setString(mContext, "d_server_db_update_time", server_db_update_time);
            PreferenceUtils.setString(mContext, "d_download_url", download_url);
            PreferenceUtils.setInt(mContext, "d_is_update", is_update);
            PreferenceUtils.setString(mContext, "d_md5", md5);
            PreferenceUtils.setString(mContext, "d_file_name", file_name);

            PreferenceUtils.setString(mContext, "n_message", message);
            PreferenceUtils.setInt(mContext, "n_black_notice", black_notice);
            PreferenceUtils.setInt(mContext, "n_min_signal", signal);
            PreferenceUtils.setString(mContext, "n_hour", hour);
            PreferenceUtils.setInt(mContext, "n_interval", interval);
            PreferenceUtils.setInt(mContext, "n_next_get", next_get);
            PreferenceUtils.setInt(mContext, "n_dot", dot);
            PreferenceUtils.setInt(mContext, "n_stay", stay);
            PreferenceUtils.setString(mContext, "n_day", day);
            PreferenceUtils.setInt(mContext, "n_style", style);
            PreferenceUtils.setInt(mContext, "n_wait_confirm", wait_confirm);
            PreferenceUtils.setInt(mContext, "n_is_switch", i_switch);
            PreferenceUtils.setInt(mContext, "n_sound", sound);
            PreferenceUtils.setInt(mContext, "n_check_desktop", check_desktop);
            PreferenceUtils.setInt(mContext, "n_max_times", max_times);
            PreferenceUtils.setInt(mContext, "n_interval_collect", interval_collect);
            // 路由检测信息
            JSONObject routerObj = data.optJSONObject("router");
            // The router section is optional. An empty object makes every check below skip, so the
            // router preferences from earlier syncs stay.
            if (routerObj == null) {
                routerObj = new JSONObject();
            }
            String url = routerObj.optString("url");
            if (!TextUtils.isEmpty(url)) {
                PreferenceUtils.setString(mContext, "pref_key_traceroute_host", url);
            }

            // Only keys that are present overwrite a flag. Any nonzero integer means true, and a
            // non-numeric value reads as 0 and gives false.
            if (routerObj.has("traceroute_enabled")) {
                boolean traceroute_enabled = routerObj.optInt("traceroute_enabled") != 0;
                PreferenceUtils.setBoolean(mContext, "pref_key_traceroute_enabled", traceroute_enabled);
            }

            if (routerObj.has("portal_check_enabled")) {
                boolean portal_check_enabled = routerObj.optInt("portal_check_enabled") != 0;
                PreferenceUtils.setBoolean(mContext, "pref_key_portal_check_enabled", portal_check_enabled);
            }

            if (routerObj.has("port_scan_enabled")) {
                boolean port_scan_enabled = routerObj.optInt("port_scan_enabled") != 0;
                PreferenceUtils.setBoolean(mContext, "pref_key_port_scan_enabled", port_scan_enabled);
            }

            if (routerObj.has("router_detect_enabled")) {
                boolean router_detect_enabled = routerObj.optInt("router_detect_enabled") != 0;
                PreferenceUtils.setBoolean(mContext, "pref_key_router_detect_enabled", router_detect_enabled);
            }

            if (routerObj.has("dns_ping_enabled")) {
                boolean dns_ping_enabled = routerObj.optInt("dns_ping_enabled") != 0;
                PreferenceUtils.setBoolean(mContext, "pref_key_dns_ping_enabled", dns_ping_enabled);
            }

            JSONArray urls = routerObj.optJSONArray("purl");
            if (urls != null) {
                // The host array is stored as its JSON text, not as separate entries.
                PreferenceUtils.setString(mContext, "pref_key_dns_ping_hosts", urls.toString());
            }

            // The path is built from the previous path and file name, so the file checked is the
            // one from the last sync. If its MD5 differs from the new one, it is deleted.
            String newPath = SyncManager.contructFilePath(oldPath, oldFileName);
            Logger.e(TAG, "RJV parseResp path = " + newPath);
            File file = new File(newPath);
            if (file.exists() && file.isFile()) {
                if (!md5.equals(MD5Utils.getMD5(file))) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            // An exception partway through leaves every preference written before it in place, so
            // the stored config can be partly new.
            e.printStackTrace();
        }
    }

    /**
     * Public so it can also load the last saved config without a sync. Each numeric field is read
     * with -1 as the missing marker and then replaced by a fallback. Some fields test != -1, some
     * > 0 and some >= 0, which decides whether 0 or a negative value from the server is kept.
     */
    public void initData() {
        // download 字段
        d_download_path = PreferenceUtils.getString(mContext, "d_download_path");
        d_server_db_update_time = PreferenceUtils.getString(mContext, "d_server_db_update_time");
        d_download_url = PreferenceUtils.getString(mContext, "d_download_url");
        d_is_update = PreferenceUtils.getInt(mContext, "d_is_update");
        d_md5 = PreferenceUtils.getString(mContext, "d_md5");
        d_file_name = PreferenceUtils.getString(mContext, "d_file_name");

        // notice 字段
        n_message = PreferenceUtils.getString(mContext, "n_message");
        if (TextUtils.isEmpty(n_message)) {
            // Fallback text used when no message is stored; it contains one %s placeholder.
            n_message = "发现免费WiFi：%s";
        }
        int black_notice = PreferenceUtils.getInt(mContext, "n_black_notice", -1);
        // Any stored value other than -1 is kept, including 0 or -2; only -1 or a missing value
        // gives 1.
        if (black_notice != -1) {
            n_black_notice = black_notice;
        } else {
            n_black_notice = 1;
        }

        int min_signal = PreferenceUtils.getInt(mContext, "n_min_signal", -1);
        if (min_signal != -1) {
            n_min_signal = min_signal;
        } else {
            n_min_signal = 50;
        }

        String hour = PreferenceUtils.getString(mContext, "n_hour");
        // Cleared before refilling, so calling initData twice does not duplicate entries.
        n_hour_list.clear();
        if (!TextUtils.isEmpty(hour)) {
            try {
                // Invalid JSON throws before anything is added, so the list stays empty. For
                // example, stored text ["8","20"] gives two entries, "8" and "20".
                JSONArray array = new JSONArray(hour);
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    String time = array.optString(i);
                    Logger.d(TAG, "index:" + i + " " + time);
                    n_hour_list.add(time);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String day = PreferenceUtils.getString(mContext, "n_day");
        n_day.clear();
        if (!TextUtils.isEmpty(day)) {
            try {
                JSONArray array = new JSONArray(day);
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    String date = array.optString(i);
                    Logger.d(TAG, "index:" + i + " " + date);
                    n_day.add(date);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int interval = PreferenceUtils.getInt(mContext, "n_interval", -1);
        // 0 and negative values also fall back. For example, a server value of 0 gives n_interval
        // 1800.
        if (interval > 0) {
            n_interval = interval;
        } else {
            n_interval = 30 * 60;
        }

        int stay = PreferenceUtils.getInt(mContext, "n_stay", -1);
        if (stay > 0) {
            n_stay = stay;
        } else {
            n_stay = 60;
        }

        int next_get = PreferenceUtils.getInt(mContext, "n_next_get", -1);
        if (next_get > 0) {
            n_next_get = next_get;
        } else {
            // 6 * 60 * 60 = 21600 when no positive value is stored.
            n_next_get = 6 * 60 * 60;
        }

        int dot = PreferenceUtils.getInt(mContext, "n_dot", -1);
        // Any stored value except -1 is kept; the fallback is 0.
        if (dot != -1) {
            n_dot = dot;
        } else {
            n_dot = 0;
        }

        int wait_confirm = PreferenceUtils.getInt(mContext, "n_wait_confirm", -1);
        // A stored 0 or negative value gives 5.
        if (wait_confirm > 0) {
            n_wait_confirm = wait_confirm;
        } else {
            n_wait_confirm = 5;
        }

        int i_switch = PreferenceUtils.getInt(mContext, "n_is_switch", -1);
        if (i_switch != -1) {
            n_is_switch = i_switch;
        } else {
            n_is_switch = 1;
        }

        int style = PreferenceUtils.getInt(mContext, "n_style", -1);
        // 0 is a valid style here; only negative values give 3.
        if (style >= 0) {
            n_style = style;
        } else {
            n_style = 3;
        }

        int check_desktop = PreferenceUtils.getInt(mContext, "n_check_desktop", -1);
        // Because parseResp stores 0 for a missing key, the fallback 1 applies only when the
        // preference was never written or the server sent a negative number.
        if (check_desktop >= 0) {
            n_check_desktop = check_desktop;
        } else {
            n_check_desktop = 1;
        }

        int sound = PreferenceUtils.getInt(mContext, "n_sound", -1);
        if (sound != -1) {
            n_sound = sound;
        } else {
            n_sound = 1;
        }

        int max_times = PreferenceUtils.getInt(mContext, "n_max_times", -1);
        // 0 is kept as a real limit; only a negative or missing value gives 10000.
        if (max_times >= 0) {
            n_max_times = max_times;
        } else {
            n_max_times = 10000;
        }

        int interval_collect_ap = PreferenceUtils.getInt(mContext, "n_interval_collect", -1);
        if (interval_collect_ap > 0) {
            n_interval_collect_ap = interval_collect_ap;
        } else {
            n_interval_collect_ap = 30 * 60 * 1000;
        }

        // Logs every loaded notice value on one line, with fallbacks already applied.
        Logger.d(TAG, "freehqsdk cloud config" +
                " n_message = " + n_message +
                " n_black_notice = " + n_black_notice +
                " n_min_signal = " + n_min_signal +
                " n_hour_list = " + n_hour_list +
                " n_day = " + n_day +
                " n_stay = " + n_stay +
                " n_next_get = " + n_next_get +
                " n_dot = " + n_dot +
                " n_wait_confirm = " + n_wait_confirm +
                " n_is_switch " + n_is_switch +
                " n_style = " + n_style +
                " n_sound = " + n_sound +
                " n_interval = " + n_interval +
                " n_check_desktop = " + n_check_desktop +
                " n_max_times = " + n_max_times +
                " n_interval_collect_ap " + n_interval_collect_ap);
    }

}
