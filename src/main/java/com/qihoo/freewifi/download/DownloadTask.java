/*
 * Downloads one URL to a file on its own thread. run checks storage and an optional expected hash,
 * then download streams the HTTP body into a temporary file, resuming with a Range header when
 * allowed. afterDownloadCheckFile verifies that file by hash or size before renaming it to the
 * final path. Progress and state changes go to registered DownloadTaskStatusListeners through the
 * publish methods, which go quiet once the task is canceled. pause, restart and cancel may come
 * from other threads; they change both Task's flags and mTaskState, which the read loop and the
 * final check poll so they can stop early.
 */
package com.qihoo.freewifi.download;

import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.freewifi.download.http.DownloadHttpClient;
import com.qihoo.freewifi.download.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class DownloadTask extends Task
            implements IDownloadTaskIntf
{    
	public final String TAG = "TAG_DownloadTask";
	
	public static final int TASK_STATE_INIT 				= 101;
	
	public static final int TASK_STATE_WAITING 			= 102;
	public static final int TASK_STATE_GETTING_TOTAL_SIZE = 104;
	public static final int TASK_STATE_GOT_TOTAL_SIZE 		= 105;
	public static final int TASK_STATE_STARTED 			= 111;
	public static final int TASK_STATE_DOWNLOADING 		= 121;
	public static final int TASK_STATE_PAUSED 				= 122;
	public static final int TASK_STATE_RESTARTED 			= 123;
	public static final int TASK_STATE_COMPLETED 			= 131;
	public static final int TASK_STATE_CANCELED 			= 141;
	public static final int TASK_STATE_ERROR 				= 99;
	
	private DownloadInfo mDownloadInfo = null;
	/**
	 * When true, a partial temporary file is resumed with a Range request; when false, it is
	 * deleted and fetched from the start.
	 */
	private boolean mRangeEnable = true;
	/**
	 * Written through the synchronized accessors by the worker thread and by callers of pause,
	 * restart and cancel; the download loop and afterDownloadCheckFile read it to notice a pause
	 * or cancel.
	 */
	private int mTaskState = TASK_STATE_INIT;
	/**
	 * Stays -1 until publishError or setErrno stores a code.
	 */
	private int mTaskErrno = -1;
	/**
	 * Raised by each publishError that happens while not canceled; needRetry compares it with
	 * DownloadInfo's maximum.
	 */
	private int mRetryCount = 0;
	/**
	 * Listeners are keyed by their own hashCode and cleared when a completion or cancel is
	 * published.
	 */
	private SparseArray<DownloadTaskStatusListener> mListenerSA = null; 
	
	/**
	 * Names the thread "download-thread-" followed by the name IOUtils takes from the target path.
	 */
	private String genThreadName(DownloadInfo downloadInfo) {
		
		String threadName = "download-thread-"
							+ IOUtils.getNameByPath(downloadInfo.getFilePath());
		
		return threadName;
	}
	
	/**
	 * Private, so tasks are built through Builder.create.
	 */
	private DownloadTask(DownloadInfo downloadInfo, boolean rangeEnable) {
			
		super();
		
		setName(genThreadName(downloadInfo));
		
		mRetryCount = 0;
		
		mDownloadInfo = downloadInfo;
		mRangeEnable = rangeEnable;
		
		mTaskState = TASK_STATE_INIT;
		mTaskErrno = -1;
		
		mListenerSA = new SparseArray<DownloadTaskStatusListener>();
	}
	
	private void incRetryCount() {
		mRetryCount++;
	}
	
	public int getRetryCount() {
		return mRetryCount;
	}
	
	public boolean getRangeEnable() {
		return mRangeEnable;
	}
	
	/**
	 * True only after an error state has been set and fewer attempts than the configured maximum
	 * have failed. publishError sets the state and raises the count.
	 */
	public boolean needRetry() {
		
		return (TASK_STATE_ERROR == mTaskState) 
				&& (mRetryCount < mDownloadInfo.getMaxRetryCount());
	}
	
	public synchronized void setTaskState(int state) {
		mTaskState = state;
	}
	
	public synchronized int getTaskState() {
		return mTaskState;
	}
	
	public boolean isDownloadCompleted() {
		return TASK_STATE_COMPLETED == mTaskState;
	}
	
	public DownloadInfo getDownloadInfo() {
		return mDownloadInfo;
	}
	
	public void setErrno(int errno) {
		mTaskErrno = errno;
	}
	
	public int getErrno() {
		return mTaskErrno;
	}
	
	/**
	 * The task ID serves as the hash, and equals compares hashes, so two tasks count as equal
	 * exactly when their IDs match.
	 */
	@Override
	public int hashCode() {
		return getTaskID();
	}

	@Override
	public boolean equals(Object o) {
		return ((o != null) && (o instanceof DownloadTask))
				&& ((DownloadTask)o).hashCode() == hashCode(); 
	}
	
	/**
	 * Null is ignored. A listener whose hashCode is already a key is not added, so registering
	 * twice has no effect, and a different listener with an equal hash code is dropped as well.
	 */
	@Override
	public void registerStatusListener(DownloadTaskStatusListener listener) {
		
		if (null != listener) {
			
			if (null == mListenerSA) {
				mListenerSA = new SparseArray<DownloadTaskStatusListener>();
			}
			
			int listenerID = listener.hashCode();
			
			if (null == mListenerSA.get(listenerID)) {
				mListenerSA.put(listenerID, listener);
			}
		}
	}

	/**
	 * Removes whatever listener is stored under this listener's hash code, which may be a
	 * different object with an equal hash.
	 */
	@Override
	public void unregisterStatusListener(DownloadTaskStatusListener listener) {
		
		if ((null != mListenerSA) && (null != listener)) {
			
			int listenerID = listener.hashCode();
			
			if (null != mListenerSA.get(listenerID)) {
				mListenerSA.remove(listenerID);
			}
		}
	}
	
	/**
	 * The running flag drops first and then the state becomes PAUSED. The read loop in download
	 * sees either change and leaves, and afterDownloadCheckFile then skips because the state is no
	 * longer DOWNLOADING, so the temporary file stays for a later resume.
	 */
	@Override
	public void pause() {
		
		super.pause();
		
		setTaskState(TASK_STATE_PAUSED);
		publishPause();
	}
	
	/**
	 * Marks the task running and RESTARTED and notifies listeners; it does not call download
	 * itself.
	 */
	@Override
	public void restart() {
		
		super.restart();
		
		setTaskState(TASK_STATE_RESTARTED);
		publishRestart();
	}
	
	/**
	 * The canceled flag is set before the state, so every publish method except publishCancel goes
	 * quiet at once.
	 */
	@Override
	public void cancel() {
		
		super.cancel();
		
		setTaskState(TASK_STATE_CANCELED);
		publishCancel();
	}

	@Override
	public void run() {
		
		super.run();
		
		// A cancel that came before the thread ran is kept by Task.run, and nothing is fetched.
		if (isCanceled()) {
			return;
		}
		
		// A pause issued before the thread ran leaves the state PAUSED; in that case the task is
		// only marked restarted and listeners told, and doRun is not reached.
		if (TASK_STATE_PAUSED == mTaskState) {
			
			restart();
		} else {
			
			setTaskState(TASK_STATE_STARTED);
			publishStart();
			doRun();
		}
	}

	/**
	 * The checks run in order and stop at the first failure, each publishing its own error code:
	 * card mounted, target directory, then, while still STARTED, whether an existing file already
	 * matches the hash (which completes the task with no request), free space, and finally the
	 * download and its verification.
	 */
	private void doRun() {
		
		if (!IOUtils.isSDCardMounted()) {
			
			publishError(3101);
			
		} else if (!IOUtils.checkDir(mDownloadInfo.getFilePath())) {
			
			publishError(1001);
			
		} else if (TASK_STATE_STARTED == getTaskState() && !beforeDownloadCheckFile()) {
			
			if (!checkSDCardIsEnough()) {
				
				publishError(3001);
				
			} else if (TASK_STATE_STARTED == getTaskState()) {
				
				// Any failure inside download, runtime errors included, becomes error 1101 and
				// skips verification.
				try {
					download();
				} catch (IOException e) {
					
					publishError(1101);
					
					return;
					
				} catch (Throwable throwable) {
					publishError(1101);
					
					return;
				}
				
				afterDownloadCheckFile();
			}
		}
	}
	
	/**
	 * Compares the bytes still to fetch with the free space where the temporary file lives,
	 * strictly: a 10 MB total with 4 MB already on disk needs more than 6 MB free.
	 */
	private boolean checkSDCardIsEnough() {
		
		final File tmpFile = new File(mDownloadInfo.getTmpFilePath());
		
		long fileSize = (null == tmpFile) ? 0 : tmpFile.length();
		
		long availableSize = IOUtils.getPathAvailaleSize(tmpFile.getParent());
		
		return (mDownloadInfo.getTotalSize() - fileSize) < availableSize;
	}
	
	/**
	 * Runs only if the state is still DOWNLOADING, so a paused or canceled transfer is neither
	 * checked nor renamed. With an expected hash the temporary file must match it, and otherwise
	 * its size must pass DownloadInfo's check; a mismatch gives 1102, and a missing target file
	 * gives 1002.
	 */
	private boolean afterDownloadCheckFile() {
		boolean result = false;
		if (TASK_STATE_DOWNLOADING == getTaskState()) {
			
			if (null == mDownloadInfo.getFile()) {
				
				publishError(1002);
				
			} else if (!TextUtils.isEmpty(mDownloadInfo.getFileHash())) {
				
				if (!mDownloadInfo.checkTmpFileHash()) {
					
					publishError(1102);
				} else {
					
					renameAndSetCompleted();
					
					result = true;
				}
			} else if (!mDownloadInfo.checkTmpFileSize()) {
				
				publishError(1102);
			} else {
				
				renameAndSetCompleted();
				
				result = true;
			}
				
		}
		
		return result;
	}
	
	/**
	 * Without an expected hash this returns false, so the task goes on to download; with one, a
	 * matching final or temporary file completes the task here.
	 */
	private boolean beforeDownloadCheckFile() {
		
		boolean result = false;
		
		if (!TextUtils.isEmpty(mDownloadInfo.getFileHash())) {
			
			result = checkDownloadedFileHash();
		}
		
		return result;
	}
	
	/**
	 * The final file is tried before the temporary one, and a matching temporary file is renamed
	 * into place instead of being fetched again.
	 */
	private boolean checkDownloadedFileHash() {
		
		boolean result = false;
		
		if (mDownloadInfo.checkFileHash()) {
			
			setDownloadCompleted();
			
			result = true;
			
		} else if (mDownloadInfo.checkTmpFileHash()) {
			
			renameAndSetCompleted();
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sets the downloaded size to the total so the percent listeners read is full, then notifies
	 * completion.
	 */
	private void setDownloadCompleted() {
		
		mDownloadInfo.setDownloadedSize(mDownloadInfo.getTotalSize());
		publishComplete();
	}
	
	/**
	 * A failed rename reports error 1002 and leaves the temporary file where it is.
	 */
	private void renameAndSetCompleted() {
		
		if (!mDownloadInfo.getTmpFile().renameTo(mDownloadInfo.getFile())) {
			publishError(1002);
			return;
		}
		
		setDownloadCompleted();
	}
	
	/**
	 * Counts every byte written through the three-argument write as progress, so the read loop
	 * needs no separate accounting.
	 */
	final private class ProgressReportingRandomAccessFile 
								extends RandomAccessFile 
	{
		
		public ProgressReportingRandomAccessFile(File file, String mode) 
										throws FileNotFoundException 
		{
			
			super(file, mode);
		}
		
		@Override
		public void write(byte[] buffer, int offset, int count)
		        throws IOException
		{
		    super.write(buffer, offset, count);
		    updateProgress(count);
		}
	}

	private void download() throws IOException {
		
		InputStream input = null;
        
		HttpGet getReq = null;
        
        RandomAccessFile output = null;

        setTaskState(TASK_STATE_DOWNLOADING);
        
        File tmpFile = null;
        
        long downloadedSize = 0;
        
        // HttpGet rejects a malformed URL with a runtime exception; wrapping it lets doRun treat
        // that like any I/O failure.
        try {
            getReq = new HttpGet(mDownloadInfo.getUrl());
        } catch (Exception e) {
            throw new IOException(e);
        }

        if (null != getReq) {
        	
        	// Progress restarts at zero on each attempt; bytes already on disk are added back
        	// below when resuming.
        	initProgress();
        	
        	tmpFile = mDownloadInfo.getTmpFile();
  
        	downloadedSize = tmpFile.length();
        	
        	// With 4096 bytes on disk, progress starts at 4096 and the request asks for the bytes
        	// from offset 4096 on.
        	if (mRangeEnable) {
        		if (downloadedSize > 0) {
        			updateProgress(downloadedSize);
        			
        			//set Range: bytes=tmpFile.length()-
        			mDownloadInfo.setRange(downloadedSize, -1);
        			getReq.addHeader("Range", "bytes=" + mDownloadInfo.getRange());
        		}
        	} else {
        		// Writes append at the file's end, so without range support the old bytes would
        		// stay in front of a full new body.
        		if (downloadedSize > 0) {
        			tmpFile.delete();
        		}
        	}
        	
        	// A pause or cancel since the state became DOWNLOADING skips the request entirely.
        	if (TASK_STATE_DOWNLOADING == getTaskState()) {
            	
            	DownloadHttpClient client = DownloadHttpClient.newInstance(
            			mDownloadInfo.getUserAgent());
                HttpResponse response = null;
                try {
                    response = executeClient(client, getReq);
                } catch (IOException e) {
                    closeClient(client);
                    throw e;
                }
                
                int statusCode = response.getStatusLine().getStatusCode();
                // Status 400 and above aborts as an IOException, after the client is closed.
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                    closeClient(client);
                    throw new IOException("HTTP status " + statusCode);
                }
                if (mRangeEnable && (downloadedSize > 0)
                        && (HttpStatus.SC_PARTIAL_CONTENT != statusCode)) {
                    // The server sent the whole body, so the partial file is dropped.
                    tmpFile.delete();
                    initProgress();
                }
                
                // Only when no total is known: the bytes already counted plus the response length,
                // so a 206 carrying 6 MB after 4 MB on disk gives 10 MB.
                if (mDownloadInfo.getTotalSize() <= 0) {
                	
                	mDownloadInfo.setTotalSize(mDownloadInfo.getDownloadedSize() + 
                								getResponseContentLength(response));
                }

                // Opened after any delete above, so a dropped partial file is recreated empty.
                output = new ProgressReportingRandomAccessFile(tmpFile, "rw");

                // If opening the body throws an Exception, input stays null and nothing is read;
                // the file is then checked as it stands.
                try {
                    input = response.getEntity().getContent();
                    
                } catch (Exception e) {
                    //Error Open.
                } catch (Throwable throwable) {
                	
                    closeClient(client);
                	IOUtils.safeClose(output);
                    IOUtils.safeClose(input);
                    
                    throw throwable;
                }
                
                BufferedInputStream bufferedinputstream = null;
                
                if (input != null) {
                    
                    int readCount = 0;
                    int blockSize = 8192;
                    
                    try {
                    	                    	
                    	final byte[] buffer = new byte[blockSize];
                    	bufferedinputstream = new BufferedInputStream(input, blockSize);
                    	
                        // Writing starts at the current end, which after a resume is the offset
                        // sent in the Range header.
                        output.seek(output.length());
                        // The loop also ends when the running flag or the state changes, which is
                        // how pause and cancel stop a transfer in the middle of the body.
                        while (isRunning() && (TASK_STATE_DOWNLOADING == getTaskState())
                        		&& (readCount = bufferedinputstream.read(buffer, 0, blockSize)) >= 0) {
                            
                            output.write(buffer, 0, readCount);
                        }
                    } catch (Exception e) {
                        // The method has no finally block, so each exit path closes the client and
                        // streams itself.
                        closeClient(client);
                    	IOUtils.safeClose(output);
                        IOUtils.safeClose(bufferedinputstream);
                        IOUtils.safeClose(input);
                        
                        throw new IOException(e);
                    } catch (Throwable throwable) {
                        
                        closeClient(client);
                    	IOUtils.safeClose(output);
                        IOUtils.safeClose(bufferedinputstream);
                        IOUtils.safeClose(input);
                        
                        throw throwable;
                    }
                }
                
                closeClient(client);
                IOUtils.safeClose(output);
                IOUtils.safeClose(bufferedinputstream);
                IOUtils.safeClose(input);
        	}
        }
	}
	
	private HttpResponse executeClient(DownloadHttpClient client, HttpGet getReq) 
														throws IOException 
	{
		// A positive limit lets the HTTP client follow up to that many redirects; zero or less
		// turns redirect handling off.
		if (mDownloadInfo.getMaxRedirectCount() > 0) {
			client.getParams().setParameter("http.protocol.handle-redirects", true);
			client.getParams().setParameter("http.protocol.max-redirects", 
										mDownloadInfo.getMaxRedirectCount());
		} else {
			client.getParams().setParameter("http.protocol.handle-redirects", false);
		}
		
		HttpResponse response = client.execute(getReq);

		return response;
	}
	
	private void closeClient(DownloadHttpClient client) {
		
		if (null != client) {
			client.close();
		}
	}
	
	/**
	 * Returns 0 when the response or its entity is missing.
	 */
	private long getResponseContentLength(HttpResponse response) {
		
		long contentLength = 0;
		
		if ((null != response) && (null != response.getEntity())) {
			
			contentLength = response.getEntity().getContentLength();
		}
		
		return contentLength;
	}
	
	/**
	 * Resets the counted bytes and tells listeners the new percent.
	 */
	private void initProgress() {
		
		mDownloadInfo.setDownloadedSize(0);
		publishProgressChange(mDownloadInfo.getPercent());
	}
	
	/**
	 * Ignored after completion or cancel, so late writes don't move the percent; otherwise it adds
	 * count bytes to DownloadInfo and publishes the new percent.
	 */
	private void updateProgress(long count) {
		
		if (!isDownloadCompleted() && !isCanceled()) {
			
			mDownloadInfo.incDownloadedSize(count);
			publishProgressChange(mDownloadInfo.getPercent());
		}
	}
	
	/**
	 * Like every other publish method except publishCancel, it does nothing once the task is
	 * canceled.
	 */
	private void publishStart() {
		
		if (!isCanceled()) {
			
			DownloadTaskStatusListener listener = null; 
			
			for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
				
				listener = mListenerSA.valueAt(i);
				
				if (null != listener) {
					
					listener.onStart(getTaskID());
				}
			}
		}
	}
	
	/**
	 * 更新下载进度
	 */
	private void publishProgressChange(int percent) {
		
		if (!isCanceled()) {
			
			DownloadTaskStatusListener listener = null; 
			
			for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
				
				listener = mListenerSA.valueAt(i);
				
				if (null != listener) {
					
					listener.onProgressChange(getTaskID(), percent);
				}
			}
		}
	}
	
	/**
	 * Listeners are cleared after being told, so no later event reaches them.
	 */
	private void publishComplete() {
		
		if (!isCanceled()) {
			
			DownloadTaskStatusListener listener = null; 
			
			for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
				
				listener = mListenerSA.valueAt(i);
				
				if (null != listener) {
					
					listener.onComplete(getTaskID());
				}
			}
			mListenerSA.clear();
		}
	}
	
	private void publishError(int errno) {
		
		// The error code is stored even when canceled, but the state, retry count and listeners are
		// left alone in that case.
		mTaskErrno = errno;
		
		if (!isCanceled()) {
			
			setTaskState(TASK_STATE_ERROR);
			incRetryCount();
			
			final String errmsg = DownloadError.getErrMsg(errno);
			
			DownloadTaskStatusListener listener = null; 
			
			// Listeners are cleared after an error, the same as after completion, but before they
			// are told, so one that a retry registers while being told stays for the next run.
			final SparseArray<DownloadTaskStatusListener> listeners = mListenerSA.clone();
			mListenerSA.clear();
			
			for (int i = 0, size = listeners.size(); i < size; ++i) {
				
				listener = listeners.valueAt(i);
				
				if (null != listener) {
					
					listener.onError(getTaskID(), errno, errmsg);
				}
			}
		}
	}
	
	private void publishPause() {
		
		if (!isCanceled()) {
			
			DownloadTaskStatusListener listener = null; 
			
			for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
				
				listener = mListenerSA.valueAt(i);
				
				if (null != listener) {
					
					listener.onPause(getTaskID());
				}
			}
		}
	}
	
	private void publishRestart() {
		
		if (!isCanceled()) {
			
			DownloadTaskStatusListener listener = null; 
			
			for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
				
				listener = mListenerSA.valueAt(i);
				
				if (null != listener) {
					
					listener.onRestart(getTaskID());
				}
			}
		}
	}	
	
	/**
	 * It runs even when canceled, since cancel sets the flag before calling it; listeners receive
	 * the task itself and are then cleared.
	 */
	private void publishCancel() {
		
		DownloadTaskStatusListener listener = null;
		
		for (int i = 0, size = mListenerSA.size(); i < size; ++i) {
			
			listener = mListenerSA.valueAt(i);
			
			if (null != listener) {
				
				listener.onCancel(this);
			}
		}
		
		mListenerSA.clear();
	}
	
	/**
	 * Collects DownloadInfo settings and the range flag; each setter returns the builder for
	 * chaining, and create builds the DownloadInfo first and then the task.
	 */
	public static class Builder {
		private DownloadInfo.Builder mDownloadInfoBuilder = null;
		private boolean mRangeEnable = true;
		
		public Builder(final String url, final String filePath) {
			
			mDownloadInfoBuilder = new DownloadInfo.Builder(url, filePath);
		}
		
		public Builder setFileHash(final String fileHash) {
			
			mDownloadInfoBuilder.setFileHash(fileHash);
			return this;
		}
		
		public Builder setFileHashType(final int fileHashType) {
			
			mDownloadInfoBuilder.setFileHashType(fileHashType);
			return this;
		}
		
		public Builder setFileSize(final long fileSize) {
			
			mDownloadInfoBuilder.setFileSize(fileSize);
			return this;
		}
		
		public Builder setUserAgent(final String userAgent) {
			
			mDownloadInfoBuilder.setUserAgent(userAgent);
			return this;
		}

		public Builder setMaxRedirectCount(final int maxRedirectCount) {
			
			mDownloadInfoBuilder.setMaxRedirectCount(maxRedirectCount);
			return this;
		}

		public Builder setMaxRetryCount(final int maxRetryCount) {

			mDownloadInfoBuilder.setMaxRetryCount(maxRetryCount);
			return this;
		}
		
		public Builder setRangeEnable(final boolean rangeEnable) {
			
			this.mRangeEnable = rangeEnable;
			return this;
		}

		public DownloadTask create() {
			
			final DownloadInfo downloadInfo = mDownloadInfoBuilder.create();
						
			return new DownloadTask(downloadInfo, mRangeEnable);
		}
	}
}
