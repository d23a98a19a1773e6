/*
 * Lets callers add and remove status listeners on a download task.
 */
package com.qihoo.freewifi.download;

public interface IDownloadTaskIntf {
	
	public void registerStatusListener(final DownloadTaskStatusListener listener);
	public void unregisterStatusListener(final DownloadTaskStatusListener listener);
}
