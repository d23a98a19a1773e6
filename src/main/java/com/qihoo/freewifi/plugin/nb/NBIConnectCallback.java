package com.qihoo.freewifi.plugin.nb;

/**
 * 这包括了连接当前AP所要的回调方法
 * 首次连接及再次连接均使用该回调
 */
public interface NBIConnectCallback {
	/**
	 * 认证结果，服务器请求的回调(获取时长)
	 * @param pStrategy 	当前的连接策略
	 * @param pIsSucc		服务器是否成功放时
	 */
	public void onConfirmed(NBIConnectStrategy pStrategy, boolean pIsSucc);
	
	/**
	 * 断开wifi的回调(连接到的AP)
	 * @param pStrategy 	当前的连接策略
	 * @param pIsSucc		下掉wifi的结果
	 */
	public void onOfflined(NBIConnectStrategy pStrategy, boolean pIsSucc);
	
	/**
	 * AP预检查检测结果的回调(链接AP成功)
	 * @param pStrategy 	当前的连接策略
	 * @param pIsSucc		预检查是否通过
	 */
	public void onChecked(NBIConnectStrategy pStrategy, boolean pIsSucc);
	
	/**
	 * 认证结果的回调（登录）
	 * @param pStrategy 	当前的连接策略
	 * @param pIsSucc		认证是否成功
	 */
	public void onLogined(NBIConnectStrategy pStrategy, boolean pIsSucc);
	
	/**
	 * 连接失败的回调
	 * @param pStrategy 	当前的连接策略
	 * @param pFailReason	失败原因
	 */
	public void onFailed(NBIConnectStrategy pStrategy, int pFailReason);
	
}
