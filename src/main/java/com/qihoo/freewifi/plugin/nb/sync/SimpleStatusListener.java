/*
 * Implements every callback of the download manager's status listener by writing one debug log
 * line per event through Logger. It keeps no state and never changes, retries or cancels a
 * download, so it only shows progress, errors and completions in the log.
 */
package com.qihoo.freewifi.plugin.nb.sync;

import com.qihoo.freewifi.download.DownloadManagerStatusListener;
import com.qihoo.freewifi.download.DownloadTask;
import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.log.Logger;

/**
 * 轻量级下载状态监听器
 */
public class SimpleStatusListener implements DownloadManagerStatusListener {
    public static final String TAG = Constants.LOG_ENABLE ? "SimpleStatusListener" : SimpleStatusListener.class.getSimpleName();

    @Override
    public void onStart(int id) {
        Logger.d(TAG, "onStart id = " + id);
    }

    @Override
    public void onProgressChange(int id, int percent) {
        Logger.d(TAG, "onProgressChange id = " + id + " percent = " + percent);
    }

    @Override
    public void onComplete(int id) {
        Logger.d(TAG, "onComplete id = " + id);
    }

    @Override
    public void onError(int id, int errno, String errmsg) {
        Logger.d(TAG, "onError id = " + id + " errno = " + errno + " errmsg = " + errmsg);
    }

    @Override
    public void onPause(int id) {
        Logger.d(TAG, "onPause id = " + id);
    }

    @Override
    public void onRestart(int id) {
        Logger.d(TAG, "onRestart id = " + id);
    }

    @Override
    public void onAllComplete() {
        Logger.d(TAG, "onAllComplete");
    }

    @Override
    public void onCancel(DownloadTask task) {
        // Both checks are needed because getUrl is called on the result of getDownloadInfo. A null
        // task or a task with null download info logs the fallback line instead of throwing.
        if (task != null && task.getDownloadInfo() != null) {
            Logger.d(TAG, "onCancel task = " + task.getDownloadInfo().getUrl());
        } else {
            Logger.d(TAG, "onCancel task == null");
        }
    }

}
