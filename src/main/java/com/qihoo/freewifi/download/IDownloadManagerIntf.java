package com.qihoo.freewifi.download;

/**
 * Contract for a manager that starts and stops as a whole, takes tasks, controls single tasks by
 * ID and reports counts of waiting, running and paused tasks.
 */
public interface IDownloadManagerIntf {
	
	public void start();
	public void stop();
	
	public void addTask(final DownloadTask downloadTask);
	public void pauseTask(final int taskID);
	public void restartTask(final int taskID);
	public void cancelTask(final int taskID);
	
	public int getWaitingTaskCount();
	public int getRunningTaskCount();
	public int getPausedTaskCount();
	public boolean isAllTaskCompleted();
	
	public DownloadTask getTaskByID(final int taskID);
}
