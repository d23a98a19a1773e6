package com.qihoo.freewifi.download;

/**
 * 跟DownloadManager状态有关的监听器
 */
public interface DownloadManagerStatusListener {
    /**
     * 开始
     */
    public void onStart(int id);

    /**
     * 进度更新
     * @param id 下载任务的id
     * @param progress 百分比
     */
    public void onProgressChange(int id, int progress);

    /**
     * 单个下载任务完成(跟onAllComplete回调区分开来)
     * @param id 下载任务的id
     */
    public void onComplete(int id);

    /**
     * 错误
     * @param id 下载任务的id
     * @param reason 错误码
     * @param msg 具体描述
     */
    public void onError(int id, int reason, String msg);

    /**
     * 暂停
     * @param id 下载任务的id
     */
    public void onPause(int id);

    /**
     * 恢复
     * @param id 下载任务的id
     */
    public void onRestart(int id);

    /**
     * 取消
     * @param task 下载对象
     */
    public void onCancel(DownloadTask task);

    /**
     * 全部下载完成(所有任务已经下载完成，跟onComplete区分开来)
     */
    public void onAllComplete();
}
