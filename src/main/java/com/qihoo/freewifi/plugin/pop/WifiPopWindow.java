package com.qihoo.freewifi.plugin.pop;

import android.os.Bundle;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

public interface WifiPopWindow {
    String KEY_AP = "key_ap";//ap
    String KEY_STYLE = "key_style";//提示样式名
    String KEY_SOUND = "key_sound";//是否声音提示
    String KEY_N_MESSAGE = "key_n_message";//WiFi广告的文案
    String KEY_CHECK_DESKTOP = "key_check_desktop";//桌面检测

    int CANCEL_TYPE_NONE = 0;//不取消
    int CANCEL_TYPE_NOTIFICATION = 1;//取消notification
    int CANCEL_TYPE_WINDOW = 2;//取消窗口
    /**
     * 3 equals 1 | 2, the notification and window types together.
     */
    int CANCEL_TYPE_ALL = 3;//取消所有提示

    /**
     * 弹窗
     *
     * @param ap
     */
    void pop(AccessPoint ap, Bundle bundle);

    /**
     * 取消弹出的提示
     *
     * @param type 取消的类型
     */
    void cancel(int type);
}
