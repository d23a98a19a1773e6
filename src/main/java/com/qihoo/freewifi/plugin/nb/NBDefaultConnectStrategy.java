/*
 * Built-in strategy used when no business package applies. confirm, offline and login return
 * ACTION_PASS without doing any work, isNeedTimecard returns ACTION_NEED (the constant false), and
 * getUseTime returns null. connect, check and the remaining interface methods come from
 * NBAbstractConnectStrategy.
 */
package com.qihoo.freewifi.plugin.nb;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

public class NBDefaultConnectStrategy extends NBAbstractConnectStrategy {
	
	/**
	 * 通过AccessPoint来构造期望连接Wi-Fi的默认连接策略
	 * @param context			应用的context
	 * @param wifiManager		从调度策略类里面传入，用来做AP的连接和断开
	 * @param callback			连接的回调
	 * @param accessPoint		携带期望连接的AP信息
	 */
	public NBDefaultConnectStrategy(Context context,WifiManager wifiManager,NBIConnectCallback callback,AccessPoint accessPoint) {
		super(context,wifiManager,callback,accessPoint);
	}
	
	public boolean confirm() {
		return ACTION_PASS;
	}
	
	public boolean offline() {
		return ACTION_PASS;
	}
	
	public boolean login() {
		return ACTION_PASS;
	}
	
	public boolean isNeedTimecard() {
		return ACTION_NEED;
	}
	
	public String getUseTime()
	{
		return null;
	}
	
	public void destory() {
		super.destory();
	}
}
