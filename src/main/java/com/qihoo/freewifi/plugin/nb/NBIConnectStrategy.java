package com.qihoo.freewifi.plugin.nb;

import com.qihoo.freewifi.plugin.domain.AccessPoint;

public interface NBIConnectStrategy
{
	/**
	 * Steps return ACTION_PASS (true) to let the flow continue. ACTION_NEED is false.
	 */
	boolean ACTION_PASS = true;
	boolean ACTION_NEED = false;
	/**
	 * -1 means there is no network id.
	 */
	int INVALID_NETWORK_ID = -1;
	int DUMMY_NETWORK_ID = -110;

	/**
	 * 开始小流程的主方法，进行wifi连接
	 * 
	 * @return 如果流程通过，则返回true；否则返回false，并会启动小流程自行做错误处理和等待
	 */
	boolean connect();

	/**
	 * 与服务器通信进行认证服务器的回调(正在获取时长)
	 * 
	 * @return 如果流程通过，则返回true；否则返回false，并会启动小流程自行做错误处理和等待
	 */
	boolean confirm();

	/**
	 * 断开wifi的回调(confirm成功后)
	 * 
	 * @return 如果流程通过，则返回true；否则返回false，并会启动小流程自行做错误处理和等待
	 */
	boolean offline();

	/**
	 * AP预检查检测(buffer check --> black list check --> business check -->
	 * announse or noflow notice)
	 * 
	 * @return 如果流程通过，则返回true；否则返回false，并会启动小流程自行做错误处理和等待
	 */
	boolean check();

	/**
	 * 登录路由器(正在认证)
	 * 
	 * @return 如果流程通过，则返回true；否则返回false，并会启动小流程自行做错误处理和等待
	 */
	boolean login();

	/**
	 * 是否需要获取时间卡
	 * 
	 * @return 需要时间卡时返回true
	 */
	boolean isNeedTimecard();

	/**
	 * The default strategy returns null here.
	 */
	String getUseTime();

	/**
	 * 当出现wifi不存在，wifi连接失败时调用
	 */
	public void onSysDisconnect();
	/**
	 * 当该AP不作为连接考虑之后，销毁该小流程(意味着销毁该小流程绑定的所有对外接口，同时销毁小流程内部变量等除该类外的所有资源)
	 */
	public void destory();
	
	/**
	 * 获取本接口所代表的accessPoint对象
	 * @return 本接口所代表的accessPoint对象
	 */
	public AccessPoint getAccessPoint();
}
