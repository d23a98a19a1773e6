/*
 * Receives a DownloadTask's events, on whichever thread triggers them; each takes the task ID
 * except cancel, which passes the task itself.
 */
package com.qihoo.freewifi.download;

public interface DownloadTaskStatusListener {

    void onStart(int taskID);
	
    void onProgressChange(int taskID, int percent);
    
    void onComplete(int taskID);

    void onError(int taskID, int errno, String errorMsg);
    
    void onPause(int taskID);
    
    void onRestart(int taskID);
    
    void onCancel(DownloadTask downloadTask);
}
