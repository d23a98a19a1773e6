/*
 * Keeps the plugin's synced configuration and downloaded filter files current whenever the device
 * gets a network connection. A connectivity broadcast receiver, attached through register, runs
 * the Wi-Fi-only statistics step in onConnected, notifies the registered listeners, and then calls
 * startSyncConfig under a lock. startSyncConfig either refreshes the config, when the stored last
 * sync time is older than the configured interval, or goes to tryDownloadDB, which downloads the
 * HQ Wi-Fi file and the business strategy files to external storage, only over Wi-Fi. When a
 * download batch finishes, a background task reloads the matching filters and, for business files,
 * removes stale files.
 */
package com.qihoo.freewifi.plugin.nb.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.freewifi.download.DownloadManager;
import com.qihoo.freewifi.download.DownloadTask;
import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.nb.auto.BusinessInfoDBHelper;
import com.qihoo.freewifi.plugin.nb.auto.BusinessStrategyInfo;
import com.qihoo.freewifi.plugin.statistics.StatisticsUtil;
import com.qihoo.freewifi.plugin.utils.AppUtilsPop;
import com.qihoo.freewifi.plugin.utils.FileUtils;
import com.qihoo.freewifi.plugin.utils.NetUtil;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncManager {
	public static final String TAG = "SyncManager";
	private Context mContext;
	private SyncConfig mSyncConfig;
	/**
	 * Taken only by the receiver, so two connectivity broadcasts cannot run startSyncConfig at the
	 * same time.
	 */
	private Object mLock = new Object();
	private AtomicBoolean mIsCheckingTodayData = new AtomicBoolean(false);
	
	/**
	 * Each field is non-null only while its batch is running, which stops a second batch from
	 * starting; onAllComplete sets it back to null.
	 */
	private DownloadManager mHQDownloadManager = null;
	private DownloadManager mBusinessDownloadManager = null;
	
	/**
	 * Not synchronized; every connectivity broadcast that finds a live connection calls each
	 * listener in the order it was added.
	 */
	private List<OnConnectedListener> mListeners = new ArrayList<OnConnectedListener>();
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Logger.d(TAG, "receive CONNECTIVITY_ACTION");
				// CONNECTIVITY_ACTION is also sent when the connection drops, so the work below
				// runs only when a network is actually up.
				if(AppUtilsPop.isNetworkConnected(mContext)) {
					Logger.d(TAG, "receive CONNECTIVITY_ACTION isNetworkConnected");
					SyncManager.this.onConnected(mContext);
					dispatchOnConnectedEvent();
					synchronized(mLock) {
						SyncManager.this.startSyncConfig(mContext);
					}
				}
			}
		}
	};
	
	/**
	 * SyncConfig gets a reference to this manager as well as the context.
	 */
	public SyncManager(Context context) {
		mContext = context;
		mSyncConfig = new SyncConfig(this, mContext);
	}
	
	public void initData() {
		mSyncConfig.initData();
	}

	public SyncConfig getConfig() {
		return mSyncConfig;
	}
	
	public interface OnConnectedListener{
		public void onConnected();
	}
	
	/**
	 * Replaces the context given to the constructor; the receiver and the download checks all read
	 * mContext, so this should be called before any connectivity event.
	 */
	public void register(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReceiver, filter);
	}
	
	public void registerListener(OnConnectedListener listener) {
		// Null and already-registered listeners are ignored, so a listener is never called twice
		// for one event.
		if(listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void unRegisterListener(OnConnectedListener listener) {
		if(mListeners != null) {
			mListeners.remove(listener);
		}
	}
	
	private void dispatchOnConnectedEvent() {
		if(mListeners != null) {
			for(OnConnectedListener listener : mListeners) {
				listener.onConnected();
			}
		}
	}
	
	/**
	 * Clears mContext after unregistering, so a second call does nothing.
	 */
	public void unRegister() {
		if(mContext != null) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
		}
	}
	
	/**
	 * Only drops the listeners; the broadcast receiver stays registered until unRegister.
	 */
	public void dispose() {
		mListeners.clear();
	}
	
	public void onConnected(Context context) {
		Logger.i(TAG, "onConnected enter");
		
		// The statistics upload and the daily step run only on Wi-Fi, and the upload is skipped
		// entirely while Constants.DBG_ENABLE is set.
		if(NetUtil.isConnectedWifi(context)) {
			if(!Constants.DBG_ENABLE) {
				Logger.d(TAG, "dd data upload");
				StatisticsUtil.getInstance(mContext).upload();
			}
			oneDayOneTimes(context);
		}
	}
	
	private void oneDayOneTimes(Context context) {
	}
	
	public void startSyncConfig(Context context) {
		if(!NetUtil.isNetworkConnected(mContext)) {
			Logger.d(TAG, "startSyncConfig there is no network connection");
			return;
		}
		
		final long curTime = System.currentTimeMillis();
		final long lastSyncTime = PreferenceUtils.getLong(context, "last_sync_wifi_time");
		// n_next_get is in seconds and is scaled to milliseconds to compare with
		// currentTimeMillis.
		final long duraion = mSyncConfig.n_next_get * 1000L;
		Logger.d(TAG, "call startSyncConfig mInstance.mSyncConfig.sync curTime = " + curTime + " lastSyncTime = " + lastSyncTime + " duraion = " + duraion);
		// Example: with n_next_get = 3600 and a last sync 40 minutes ago, 2,400,000 is not greater
		// than 3,600,000, so the config is not synced and only the downloads are tried.
		if(curTime - lastSyncTime > duraion) {
			mSyncConfig.sync();
		} else {
			tryDownloadDB(context);
		}
	}
	
	public void tryDownloadDB(Context context) {
		downloadHQWifi();
		// The business downloads use every strategy row stored in the database, not only ones
		// changed by the last sync.
		downloadBusinessStrategy(BusinessInfoDBHelper.getInstance(context).getAll());
	}
	
	public void downloadHQWifi() {
		if(!NetUtil.isWiFiConnected(mContext)) {
			Logger.d(TAG, "downloadHQWifi there is no wifi connection");
			return;
		}
		
		if(!AppUtilsPop.isSdCardMounted()) {
			Logger.d(TAG, "downloadHQWifi sdcard is not mounted");
			return;
		}
		
		// Does nothing when the URL or file name is empty or an HQ batch is already running.
		if(!TextUtils.isEmpty(mSyncConfig.d_download_url) && !TextUtils.isEmpty(mSyncConfig.d_file_name) 
				&& mHQDownloadManager == null) {
			mHQDownloadManager = new DownloadManager(mContext);
			mHQDownloadManager.setRunType(DownloadManager.RunType.SIMPLE);
			
			Logger.d(TAG, " HQfile need to download file " + contructFilePath(mSyncConfig.d_download_path, mSyncConfig.d_file_name));
			DownloadTask task = new DownloadTask.Builder(mSyncConfig.d_download_url,
					contructFilePath(mSyncConfig.d_download_path, mSyncConfig.d_file_name))
					.setFileHash(mSyncConfig.d_md5).setRangeEnable(false).create();
			mHQDownloadManager.addTask(task);
			
			// The listener is attached after the task is queued but before start, so completion
			// cannot be missed.
			mHQDownloadManager.registerStatusListener(new SimpleStatusListener() {
				@Override
				public void onAllComplete() {
					super.onAllComplete();
					try {
						hqDownloadComplete();
						// Destroying and clearing the manager lets the next tryDownloadDB call
						// start a new HQ batch.
						mHQDownloadManager.destory();
						mHQDownloadManager = null;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			mHQDownloadManager.start();
		}
	}
	
	private void hqDownloadComplete(){
		final HQCompleteTask task = new HQCompleteTask();
		task.execute();
	}
	
	/**
	 * Reloads the HQ filters on an AsyncTask worker thread instead of the thread that delivered
	 * the completion.
	 */
	private class HQCompleteTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			FreeHQWifiSDKBase.getInstance().getWifiFinder().reloadHQFilters();
			return null;
		}
	}
	
	public void downloadBusinessStrategy(List<BusinessStrategyInfo> infos) {
		if(infos == null || infos.isEmpty()) {
			return;
		}
		
		if(!NetUtil.isWiFiConnected(mContext)) {
			Logger.d(TAG, "downloadBusinessStrategy there is no wifi connection");
			return;
		}
		
		if(!AppUtilsPop.isSdCardMounted()) {
			Logger.d(TAG, "downloadBusinessStrategy sdcard is not mounted");
			return;
		}
		
		if(mBusinessDownloadManager == null) {
			// Maps each task ID to its strategy row; a row with both a main and an SDK URL has two
			// IDs pointing to the same row, so updateBusinessInfo tells them apart by file path.
			final HashMap<Integer, BusinessStrategyInfo> downloadMap = new HashMap<Integer, BusinessStrategyInfo>();
			mBusinessDownloadManager = new DownloadManager(mContext);
			
			DownloadTask task;
			for(BusinessStrategyInfo info : infos) {
				// A row with neither URL adds no task.
				if(!TextUtils.isEmpty(info.downloadUrl)) {
					task = new DownloadTask.Builder(info.downloadUrl, info.getDownloadFullPath())
								.setFileHash(info.md5)
								.setRangeEnable(false)
								.create();
					downloadMap.put(task.getTaskID(), info);
					mBusinessDownloadManager.addTask(task);
				}
				if(!TextUtils.isEmpty(info.sdkDownloadUrl)) {
					task = new DownloadTask.Builder(info.sdkDownloadUrl, info.getSDKDownloadFullPath())
					.setFileHash(info.sdkMD5)
					.setRangeEnable(false)
					.create();
					downloadMap.put(task.getTaskID(), info);
					mBusinessDownloadManager.addTask(task);
				}
			}
			mBusinessDownloadManager.registerStatusListener(new SimpleStatusListener() {
				
				private void updateBusinessInfo(int taskID){
					try {
						if(downloadMap.containsKey(taskID)){
							BusinessStrategyInfo info = downloadMap.get(taskID);
							
							BusinessInfoDBHelper dbHelper = BusinessInfoDBHelper.getInstance(FreeHQWifiSDKBase.getContext());
							String filepath = mBusinessDownloadManager.getTaskByID(taskID).getDownloadInfo().getFilePath();
							// The finished file's path is compared with the main path first and
							// the SDK path second; the matching status is set to 2 in memory and
							// saved in the database under the row's partnerType.
							if(!info.isDownloaded() && filepath.equals(info.getDownloadFullPath())){
								info.downloadStatus = 2;
								
								dbHelper.updateDownloadStatus(info.partnerType, info.downloadStatus);
							} else if(!info.sdkIsDownloaded() && filepath.equals(info.getSDKDownloadFullPath())){
								info.sdkDownloadStatus = 2;
								
								dbHelper.updateSDKDownloadStatus(info.partnerType, info.sdkDownloadStatus);
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onComplete(int taskID) {
					updateBusinessInfo(taskID);
				}
				
				@Override
				public void onAllComplete() {
					try {
						businessDownloadComplete();
						mBusinessDownloadManager.destory();
						mBusinessDownloadManager = null;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			mBusinessDownloadManager.start();
		}
		
	}
	
	/**
	 * custom_path is joined straight onto the storage root, so it must begin with a separator:
	 * root /storage/emulated/0, path /wifi and name a.db give /storage/emulated/0/wifi/a.db. The
	 * directory is created as a side effect.
	 */
	public static String contructFilePath(String custom_path, String filename){
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String download_path = rootPath + custom_path;
        File f = new File(download_path);
        if (!f.exists())
            f.mkdirs();
        String filePath = download_path + File.separator + filename;
        return filePath;
	}
	
	/**
	 * A missing directory is skipped; an IOException from del is only printed.
	 */
	public void deleteAllOldDB(String old_path) {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = rootPath + old_path;
		File f = new File(path);
		if (f.exists()) {
			try {
				del(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes only the plain files directly inside the directory, leaving subdirectories and the
	 * directory itself; a path that is not a directory is left alone, and failed deletes are not
	 * reported.
	 */
	public void del(String filepath) throws IOException{
        File f = new File(filepath);
        if (f.exists() && f.isDirectory()){
        	File[] children = f.listFiles();
            if (children != null && children.length != 0){
                for (File file : children){
                    if (file.isFile()){
                    	Logger.d(TAG, "delete file: " + file.getName());
                    	file.delete(); 
                    }
                }
            }
        }
    }
	
	private void businessDownloadComplete(){
		final ReloadFiltersTask task = new ReloadFiltersTask();
		task.execute();
	}
	
	private class ReloadFiltersTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			FreeHQWifiSDKBase.getInstance().getWifiFinder().reloadPartnerFilters();
			// The partner filters are already reloaded, so a cleanup failure is caught and printed
			// without undoing the reload.
			try{
				deleteOldBloom();
				deleteOldConnectSDK();
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void deleteOldBloom(){
			if(!TextUtils.isEmpty(mSyncConfig.d_download_path) && !TextUtils.isEmpty(mSyncConfig.d_file_name)) {
				BusinessInfoDBHelper dbHelper = BusinessInfoDBHelper.getInstance(FreeHQWifiSDKBase.getContext());
				
				// Collects the names excluded from deletion: the current HQ file, its .tmp file,
				// and the file of each bloom already marked downloaded in the database.
				List<String> noDeleteFileNames = new ArrayList<String>();
				if(!TextUtils.isEmpty(mSyncConfig.d_file_name)){
					noDeleteFileNames.add(mSyncConfig.d_file_name);
					noDeleteFileNames.add(mSyncConfig.d_file_name + ".tmp");
				}
				
				List<BusinessStrategyInfo> infos = dbHelper.getDownloadedBloomInfos();
				for(BusinessStrategyInfo info : infos) {
					noDeleteFileNames.add(info.getDownloadFileName());
				}
				
				String custom_path = mSyncConfig.d_download_path;
				String sdcard_path = SDCardUtil.getSDCardPath(mContext);
				FileUtils.deleteDir(sdcard_path + custom_path,noDeleteFileNames);
			}
		}
		
		private void deleteOldConnectSDK(){
			BusinessInfoDBHelper dbHelper = BusinessInfoDBHelper.getInstance(FreeHQWifiSDKBase.getContext());
			List<String> fileNames = dbHelper.getDownloadedSDKFileNames();
			// With no downloaded SDK file names, no directory cleanup happens.
			if(!fileNames.isEmpty()){
				// A fresh BusinessStrategyInfo is built only to obtain the SDK download directory.
				BusinessStrategyInfo info = new BusinessStrategyInfo();
				FileUtils.deleteDir(info.getSDKDownloadDir(), fileNames);
			}
		}
	}
}
