/*
 * Control and state queries a background task offers: pause, restart, cancel.
 */
package com.qihoo.freewifi.download;

public interface ITaskInf {
	
	public boolean isRunning();
	public boolean isCanceled();
	
	public void pause();
	public void restart();
	public void cancel();
}
