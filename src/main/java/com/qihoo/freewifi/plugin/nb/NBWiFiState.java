package com.qihoo.freewifi.plugin.nb;

/**
 * NBWiFiMonitor.getState yields only DISABLED, IDLE, the CONNECTING states, CONNECTED, and
 * DISCONNECTED.
 */
public enum NBWiFiState {

    //wifi未开启
    DISABLED,
    //空闲
    IDLE,
    //发送下线前等待
    WAITING_DISCONNECT_LAST,
    //发送登录前等待服务器回应时间
    WAITING_SERVER_CONFIRM,
    //连接中
    CONNECTING,
    //连接中, 验证中
    CONNECTING_AUTH,
    //连接中, 获取IP地址中
    CONNECTING_IPADDR,
    //已连接
    CONNECTED,
    //登录请求已发出
    LOGINING,
    //检查登录结果中
    CHECKING,
    //检查登录结果
    CHECKED,
    //下线中
    OFFLINEING,
    //断开
    DISCONNECTED
}
