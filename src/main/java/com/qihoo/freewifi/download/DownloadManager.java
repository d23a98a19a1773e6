/*
 * Runs DownloadTask objects on a fixed-size thread pool and relays their state changes to
 * registered listeners on the main thread. Every task object stays in the total list, while its ID
 * moves between the waiting, running and paused lists as start, pause, restart, cancel and the
 * task callbacks act on it. start() queues eligible tasks, builds the pool and fills free slots;
 * each completion or error frees a slot, queues one more eligible task and starts the next. When
 * the three ID lists are all empty, the running flag clears and the pool is shut down. Task events
 * reach mTaskStatusListener and pass through publishAction, either straight to listeners or
 * through mHandler.
 */
package com.qihoo.freewifi.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.freewifi.download.utils.NetUtil;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载管理器,封装了一个ThreadPoolExecutor<br>
 * 用法:<br>
 * 1.传入一个Context
 * 2.通过setRunType方法来设置下载器运行的方式
 * 3.通过addTask方法来添加DownloadTask
 * 4.调用start()方法,执行下载任务
 * 
 * <b>如果要进行批量的下载的话,<br>
 * 建议应用层在同一个DownloadManager中一次性注入后,调用start()方法;<br>
 * 如果需要分步注入task,则需要在上一个start()的任务 complete后,调用stop方法,然后再注入任务</b><br>
 */
public class DownloadManager implements IDownloadManagerIntf {

	/**
	 * Message codes shared by publishAction and mHandler: 101 to 107 are per-task events, 201 is
	 * the single all-tasks-complete event.
	 */
	private final int ACTION_PUBLISH_STARTED = 101;
	private final int ACTION_PUBLISH_PAUSE = 102;
	private final int ACTION_PUBLISH_RESTART = 103;
	private final int ACTION_PUBLISH_COMPLETE = 104;
	private final int ACTION_PUBLISH_ERROR = 105;
	private final int ACTION_PUBLISH_CANCEL = 106;
	private final int ACTION_PUBLISH_PROGRESS_UPDATE = 107;
	private final int ACTION_PUBLISH_ALL_TASK_COMPLETE = 201;
	/**
	 * Milliseconds that must pass between two published progress updates, checked in
	 * onProgressChange against System.currentTimeMillis.
	 */
	private final int MIN_REFRESH_INTERVAL = 500;

	/**
	 * POOL_SIZE_MAX_LIMIT caps the FAST thread count; DEFAULT_KEEP_ALIVE_TIME is passed to the
	 * pool as seconds.
	 */
	private final int POOL_SIZE_MAX_LIMIT = 10;
	private final int DEFAULT_POOL_SIZE = 1;
	private final int DEFAULT_MAX_POOL_SIZE = 1;
	private final int DEFAULT_KEEP_ALIVE_TIME = 0;

	/**
	 * Read only when initExecutor builds a new pool, so a change while a pool exists takes effect
	 * only after checkIsRunning or stop has shut that pool down.
	 */
	public enum RunType {
		/**
		 * 简易的线程池,只开一个线程
		 */
		SIMPLE,
		/**
		 * 快速的线程池,线程数为CPU核心数(最多10个)
		 */
		FAST
	}

	/**
	 * Application context, used for the connectivity checks in start and startNext.
	 */
	private Context mContext;
	// 下载的总Task集合
	private LinkedList<DownloadTask> mTotalTaskList = null;
	// 排队中的Task集合
	private LinkedList<Integer> mWaitingTaskList = null;
	// 下载中的Task集合
	private LinkedList<Integer> mRunningTaskList = null;
	// 暂停中的Task集合
	private LinkedList<Integer> mPausedTaskList = null;
	// 下载器运行的模式
	private RunType mRunType = null;
	// 注册的监听器
	private SparseArray<DownloadManagerStatusListener> mListenerSA = null;
	// 是否正在运行标识
	private AtomicBoolean mIsRunning = null;
	// 线程池
	private ThreadPoolExecutor mExecutor = null;
	// 最大的并行工作线程数
	private int mMaxParallelTaskCount = 0;
	/**
	 * Shared instance for getInstance; destory resets it, and the public constructor can still
	 * create separate managers.
	 */
	private static DownloadManager mInstance;
	// 上次更新的时间
	private long mLastProgressUpdateTime = 0L;

	/**
	 * The context is used only when the first instance is built; later calls return that instance
	 * and ignore their argument.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadManager(context);
		}

		return mInstance;
	}

	/**
	 * The pool is not created here; initExecutor builds it lazily from the run type, which
	 * defaults to FAST.
	 */
	public DownloadManager(Context context) {
		this.mContext = context.getApplicationContext();
		this.mRunType = RunType.FAST;
		this.mIsRunning = new AtomicBoolean(false);
		this.mTotalTaskList = new LinkedList<DownloadTask>();
		this.mWaitingTaskList = new LinkedList<Integer>();
		this.mRunningTaskList = new LinkedList<Integer>();
		this.mPausedTaskList = new LinkedList<Integer>();
		this.mListenerSA = new SparseArray<DownloadManagerStatusListener>();
	}

	/**
	 * Builds a pool only when there is none or the old one is shut down, so repeated calls reuse
	 * the live pool.
	 */
	private void initExecutor() {
		if (mExecutor == null || mExecutor.isShutdown()) {
			int threadCount = 0;
			// FAST uses one thread per processor, capped at 10: 4 cores give 4 threads, 16 cores
			// give 10.
			if (RunType.FAST == this.mRunType) {
				int procCount = Runtime.getRuntime().availableProcessors();
				if (procCount > 0) {
					threadCount = procCount;
					threadCount = threadCount > POOL_SIZE_MAX_LIMIT ? POOL_SIZE_MAX_LIMIT
							: threadCount;
				}

			} else if (RunType.SIMPLE == this.mRunType) {
				threadCount = 1;
			}
			// Also bounds how many IDs startAllTask and startNext let into the running list.
			this.mMaxParallelTaskCount = threadCount;
			// Threads are named thread-pool-0, thread-pool-1 and so on, and each lowers itself to
			// background priority.
			ThreadFactory threadFactory = new PriorityThreadFactory(
					"thread-pool", Process.THREAD_PRIORITY_BACKGROUND);
			// Core and maximum sizes are equal and the queue is unbounded, so surplus work queues
			// instead of being rejected.
			BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
			mExecutor = new ThreadPoolExecutor(mMaxParallelTaskCount,
					mMaxParallelTaskCount, DEFAULT_KEEP_ALIVE_TIME,
					TimeUnit.SECONDS, workQueue, threadFactory);
		}
	}

	/**
	 * 获取下载器运行的模式
	 */
	public RunType getRunType() {
		return mRunType;
	}

	/**
	 * 设置下载器运行的模式(默认为最快模式)
	 * 
	 * @param runType
	 */
	public void setRunType(RunType runType) {
		this.mRunType = runType;
	}

	/**
	 * 销毁下载器
	 */
	public void destory() {
		// stop cancels running tasks and drops all lists and listeners; clearing the instance
		// makes the next getInstance build a fresh manager.
		stop();
		mInstance = null;
	}

	@Override
	public synchronized DownloadTask getTaskByID(int id) {
		DownloadTask targetTask = null;
		if (id > 0) {
			for (DownloadTask task : mTotalTaskList) {
				if (task.getTaskID() == id) {
					targetTask = task;
					break;
				}
			}
		}
		return targetTask;
	}

	/**
	 * 添加下载任务<br>
	 * <b>注意</b>: 如果是批量下载的话,<br>
	 * Task要全部添加完成,再调用start方法;<br>
	 * 
	 * @param task
	 *            DownloadTask
	 */
	@Override
	public synchronized void addTask(DownloadTask task) {
		// Null tasks and IDs already held are ignored. The task is not queued here; start picks it
		// up only if its state is 101 or it needs a retry.
		if (task == null || getTaskByID(task.getTaskID()) != null) {
			return;
		}
		task.registerStatusListener(mTaskStatusListener);
		addTotalTask(task);

	}

	/**
	 * 暂停指定id的任务
	 */
	@Override
	public synchronized void pauseTask(int taskID) {
		// Does nothing unless the manager is running, and acts only on an ID that was running or
		// waiting; if it was running, the waiting list is not searched.
		if (!mIsRunning.get()) {
			return;
		}
		if (removeRunningTask(taskID) || removeWaitingTask(taskID)) {
			DownloadTask targetTask = getTaskByID(taskID);
			if (targetTask != null) {
				addPausedTask(taskID);
				targetTask.pause();
			}
			// The freed slot is refilled: one more eligible task is queued and startNext may
			// launch it. The paused entry keeps checkIsRunning from shutting the pool down.
			addWaitingTask();
			checkIsRunning();
			startNext();
		}
	}

	/**
	 * 重启暂停的任务
	 * 
	 * @param taskID
	 */
	@Override
	public synchronized void restartTask(int taskID) {
		// Only paused IDs are accepted; others return without any change.
		if (!mIsRunning.get()) {
			return;
		}

		if (removePausedTask(taskID)) {
			DownloadTask targetTask = getTaskByID(taskID);
			if (targetTask != null) {
				// Inserted at the head of the waiting list so the resumed task runs before tasks
				// that were already waiting.
				addWaitingTask(0, taskID);
				targetTask.restart();
			}
		} else {
			return;
		}

		// The pool may have been shut down while this task sat paused, so it is rebuilt if needed
		// before startNext.
		initExecutor();
		startNext();
	}

	/**
	 * 停止指定ID的Task,从下载列表中清除
	 * 
	 * @param taskID
	 *            Task的ID
	 */
	@Override
	public synchronized void cancelTask(int taskID) {
		if (!mIsRunning.get()) {
			return;
		}

		// The task is removed from every list, including the total list. Later onProgressChange
		// and onComplete calls for this ID therefore find no task and return early.
		DownloadTask targetTask = getTaskByID(taskID);
		if (targetTask != null) {
			removeRunningTask(taskID);
			removeWaitingTask(taskID);
			removePausedTask(taskID);
			removeTotalTask(taskID);
			targetTask.cancel();
			addWaitingTask();
			checkIsRunning();
			startNext();
		}
	}

	@Override
	public int getWaitingTaskCount() {
		return mWaitingTaskList.size();
	}

	@Override
	public int getRunningTaskCount() {
		return mRunningTaskList.size();
	}

	@Override
	public int getPausedTaskCount() {
		return mPausedTaskList.size();
	}

	public int getTotalTaskCount() {
		return mTotalTaskList.size();
	}

	@Override
	public synchronized boolean isAllTaskCompleted() {
		return (getRunningTaskCount() + getWaitingTaskCount() + getPausedTaskCount()) == 0;
	}

	/**
	 * 执行下载
	 */
	@Override
	public synchronized void start() {
		// Without a network, every unfinished task is marked as failed and the running flag stays
		// as it was.
		if (!NetUtil.isConnected(mContext)) {
			publishNotConnectedError();
			return;
		}
		mIsRunning.set(true);

		// 加入排队队列
		for (DownloadTask targetTask : mTotalTaskList) {
			// Calling start again re-queues only tasks still in state 101 or needing a retry,
			// since queued tasks have already moved to 102.
			if ((101 == targetTask.getTaskState()) || targetTask.needRetry()) {
				targetTask.setTaskState(102);
				addWaitingTask(targetTask.getTaskID());
			}
		}
		initExecutor();
		// FAST fills every free slot at once; SIMPLE starts one, and each later completion or
		// error starts the next.
		if (RunType.FAST == this.mRunType) {
			startAllTask();
		} else {
			startNext();
		}
	}

	/**
	 * 清空下载任务
	 */
	@Override
	public synchronized void stop() {
		// Running tasks are cancelled through getTaskByID, so removeAllRunningTask must run before
		// removeAllTotalTask empties the total list.
		removeAllPausedTask();
		removeAllWaitingTask();
		removeAllRunningTask();
		removeAllTotalTask();
		// With all lists empty, this clears the running flag and shuts the pool down.
		checkIsRunning();
		removeAllListener();
		if (mHandler != null) {
			// Discards queued listener messages so none are delivered after stop.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * 开始排队中的任务,直到达到最大并行数
	 */
	private synchronized void startAllTask() {
		// Free slots are the limit minus running IDs: a limit of 4 with 1 running and 5 waiting
		// starts 3 and leaves 2 waiting. No network check is made here.
		int canDownCount = mMaxParallelTaskCount - mRunningTaskList.size();
		for (int i = 0; i < canDownCount; i++) {
			if (mWaitingTaskList.size() > 0) {
				execute(mWaitingTaskList.remove(0));
			}
		}
	}

	/**
	 * Starts at most one task per call, and only when a slot is free.
	 */
	private synchronized void startNext() {
		if (mRunningTaskList.size() >= mMaxParallelTaskCount) {
			return;
		}
		if (mWaitingTaskList.size() > 0) {
			// 检测网络,如果有网络的话执行下一个任务,否则将未完成的任务置为错误状态
			if (!NetUtil.isConnected(mContext)) {
				// Losing the network here empties all ID lists and reports every unfinished task
				// as an error.
				publishNotConnectedError();
			} else {
				mIsRunning.set(true);
				execute(mWaitingTaskList.remove(0));
			}
		}
	}

	private void execute(int taskID) {
		// The ID has already been taken off the waiting list, so an ID missing from the total list
		// is simply dropped.
		DownloadTask task = getTaskByID(taskID);
		if (task == null) {
			return;
		}
		execute(task);
	}

	private void execute(DownloadTask task) {
		if (mExecutor == null || mExecutor.isShutdown()) {
			return;
		}

		// Marked running before submission so the running count covers the slot at once, even
		// while the task sits in the pool's queue.
		addRunningTask(task.getTaskID());
		task.registerStatusListener(mTaskStatusListener);
		mExecutor.execute(task);
	}

	private void publishNotConnectedError() {
		// Clears the waiting, running and paused lists but leaves the running flag and the pool
		// untouched.
		if (mTotalTaskList != null) {
			synchronized (DownloadManager.class) {
				mRunningTaskList.clear();
				mWaitingTaskList.clear();
				mPausedTaskList.clear();
			}
			for (DownloadTask targetTask : mTotalTaskList) {
				// Tasks at 131, the state onComplete sets after a verified download, keep their
				// state; every lower state becomes 99 with errno 2001.
				if (targetTask.getTaskState() < 131) {
					targetTask.setTaskState(99);
					targetTask.setErrno(2001);

					publishError(targetTask);
				}
			}
		}
	}

	private void removeAllListener() {
		mListenerSA.clear();
	}

	private void addTotalTask(DownloadTask task) {
		mTotalTaskList.add(task);
	}

	private void removeTotalTask(int targetID) {
		int size = mTotalTaskList.size();
		// The loop breaks right after remove, so the shifted indices and stale size never matter.
		for (int i = 0; i < size; i++) {
			DownloadTask task = mTotalTaskList.get(i);
			if (task.getTaskID() == targetID) {
				mTotalTaskList.remove(i);
				break;
			}
		}
	}

	private void removeAllTotalTask() {
		mTotalTaskList.clear();
	}

	/**
	 * This queues only the first eligible task, meaning state 101 or needing a retry, as start()
	 * does, then stops. Any exception is swallowed.
	 */
	private void addWaitingTask() {
		try {
			for (int x = 0; x < mTotalTaskList.size(); x++) {
				DownloadTask targetTask = mTotalTaskList.get(x);
				if (targetTask != null
						&& (101 == targetTask.getTaskState() || targetTask
								.needRetry())) {
					targetTask.setTaskState(102);
					addWaitingTask(targetTask.getTaskID());
					break;
				}
			}
		} catch (Throwable t) {
		}
	}

	private void addWaitingTask(int taskID) {
		mWaitingTaskList.add(taskID);
	}

	private void addWaitingTask(int index, int taskID) {
		mWaitingTaskList.add(index, taskID);
	}

	private boolean removeWaitingTask(int taskID) {
		boolean isExist = false;
		int size = mWaitingTaskList.size();
		for (int index = 0; index < size; index++) {
			// The Integer element is unboxed, so IDs compare by value, and remove(index) uses the
			// index overload rather than remove(Object).
			if (mWaitingTaskList.get(index) == taskID) {
				mWaitingTaskList.remove(index);
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void removeAllWaitingTask() {
		mWaitingTaskList.clear();
	}

	private void addRunningTask(int taskID) {
		mRunningTaskList.add(taskID);
	}

	private boolean removeRunningTask(int taskID) {
		boolean isExist = false;
		int size = mRunningTaskList.size();
		for (int index = 0; index < size; index++) {
			if (mRunningTaskList.get(index) == taskID) {
				mRunningTaskList.remove(index);
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void removeAllRunningTask() {
		// The copy is taken and the list cleared before any cancel(), so the loop never walks the
		// list it modifies.
		LinkedList<Integer> tmpList = new LinkedList<Integer>(mRunningTaskList);
		mRunningTaskList.clear();
		for (Integer taskID : tmpList) {
			DownloadTask task = getTaskByID(taskID);
			task.cancel();
		}
	}

	private void addPausedTask(int taskID) {
		mPausedTaskList.add(taskID);
	}

	private boolean removePausedTask(int taskID) {
		boolean isExist = false;
		int size = mPausedTaskList.size();
		for (int index = 0; index < size; index++) {
			if (mPausedTaskList.get(index) == taskID) {
				mPausedTaskList.remove(index);
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	private void removeAllPausedTask() {
		mPausedTaskList.clear();
	}

	/**
	 * Nothing happens while any list still holds an ID.
	 */
	private void checkIsRunning() {
		if (getRunningTaskCount() == 0 && getWaitingTaskCount() == 0
				&& getPausedTaskCount() == 0) {
			mIsRunning.set(false);

			if (mExecutor == null || mExecutor.isShutdown()) {
				return;
			}
			// shutdownNow interrupts the pool's threads and drops queued work; the null lets
			// initExecutor build a new pool with the current run type.
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	/**
	 * 注册监听器
	 * 
	 * @param listener
	 */
	public void registerStatusListener(DownloadManagerStatusListener listener) {
		if (listener == null) {
			return;
		}

		if (mListenerSA == null) {
			mListenerSA = new SparseArray<DownloadManagerStatusListener>();
		}

		// Listeners are keyed by hashCode, so a listener whose hash matches one already stored is
		// not added.
		int hashCode = listener.hashCode();
		if (mListenerSA.get(hashCode) == null) {
			mListenerSA.put(hashCode, listener);
		}
	}

	/**
	 * 注消监听器
	 * 
	 * @param listener
	 */
	public void unregisterStatusListener(DownloadManagerStatusListener listener) {
		if (mListenerSA == null || listener == null) {
			return;
		}

		// Removes whatever listener is stored under this hashCode.
		int hashCode = listener.hashCode();
		if (mListenerSA.get(hashCode) != null) {
			mListenerSA.remove(hashCode);
		}

	}

	// value: 进度或错误码; extra: 未使用
	private void publishAction(int actionType, int taskId, int value,
			int extra, Object obj) {
		// On the main looper, listeners run synchronously inside the caller, for example within
		// onComplete. From other threads, the task ID goes into arg1, the progress or error code
		// into arg2, and the message text or task into obj.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			switch (actionType) {
			case ACTION_PUBLISH_STARTED:
				doPublishStart(taskId);
				break;
			case ACTION_PUBLISH_ERROR:
				doPublishError(taskId, value, String.valueOf(obj));
				break;
			case ACTION_PUBLISH_COMPLETE:
				doPublishComplete(taskId);
				break;
			case ACTION_PUBLISH_PAUSE:
				doPublishPause(taskId);
				break;
			case ACTION_PUBLISH_PROGRESS_UPDATE:
				doPublishProgressChange(taskId, value);
				break;
			case ACTION_PUBLISH_RESTART:
				doPublishRestart(taskId);
				break;
			case ACTION_PUBLISH_CANCEL:
				doPublishCancel((DownloadTask) obj);
				break;
			case ACTION_PUBLISH_ALL_TASK_COMPLETE:
				doPublishAllTaskComplete();
				break;
			default:
				break;
			}
		} else {
			switch (actionType) {
			case ACTION_PUBLISH_STARTED:
				mHandler.obtainMessage(ACTION_PUBLISH_STARTED, taskId, -1)
						.sendToTarget();
				break;
			case ACTION_PUBLISH_ERROR:
				mHandler.obtainMessage(ACTION_PUBLISH_ERROR, taskId, value,
						String.valueOf(obj)).sendToTarget();
				break;
			case ACTION_PUBLISH_COMPLETE:
				mHandler.obtainMessage(ACTION_PUBLISH_COMPLETE, taskId, -1)
						.sendToTarget();
				break;
			case ACTION_PUBLISH_PAUSE:
				mHandler.obtainMessage(ACTION_PUBLISH_PAUSE, taskId, -1)
						.sendToTarget();
				break;
			case ACTION_PUBLISH_RESTART:
				mHandler.obtainMessage(ACTION_PUBLISH_RESTART, taskId, -1)
						.sendToTarget();
				break;
			case ACTION_PUBLISH_PROGRESS_UPDATE:
				mHandler.obtainMessage(ACTION_PUBLISH_PROGRESS_UPDATE, taskId,
						value).sendToTarget();
				break;
			case ACTION_PUBLISH_CANCEL:
				mHandler.obtainMessage(ACTION_PUBLISH_CANCEL, taskId, -1, obj)
						.sendToTarget();
				break;
			case ACTION_PUBLISH_ALL_TASK_COMPLETE:
				// All-complete carries no task data, so an empty message is enough.
				mHandler.sendEmptyMessage(ACTION_PUBLISH_ALL_TASK_COMPLETE);
				break;
			default:
				break;
			}
		}
	}

	private void publishError(DownloadTask task) {
		// The error text comes from DownloadError for the task's stored errno.
		int errno = task.getErrno();
		String errMsg = DownloadError.getErrMsg(errno);
		publishAction(ACTION_PUBLISH_ERROR, task.getTaskID(), errno, -1,
				errMsg);
	}

	private void doPublishStart(int taskId) {
		// Listeners are called in SparseArray key order, ascending by hashCode; null slots are
		// skipped. The other doPublish methods follow the same pattern.
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onStart(taskId);
		}
	}

	private void doPublishProgressChange(int taskId, int progress) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onProgressChange(taskId, progress);
		}
	}

	private void doPublishComplete(int taskId) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onComplete(taskId);
		}
	}

	private void doPublishError(int taskId, int reason, String detailMsg) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onError(taskId, reason, detailMsg);
		}
	}

	private void doPublishPause(int taskId) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onPause(taskId);
		}
	}

	private void doPublishRestart(int taskId) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onRestart(taskId);
		}
	}

	private void doPublishCancel(DownloadTask task) {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onCancel(task);
		}
	}

	private void doPublishAllTaskComplete() {
		int size = mListenerSA.size();
		for (int index = 0; index < size; index++) {
			DownloadManagerStatusListener listener = mListenerSA
					.valueAt(index);
			if (listener == null) {
				continue;
			}
			listener.onAllComplete();
		}
		// Listeners are cleared after being told, so callers must register again before the next
		// batch.
		removeAllListener();
	}

	/**
	 * 定义优先级的线程工厂
	 */
	private class PriorityThreadFactory implements ThreadFactory {

		private final int mPriority;
		private final String mName;
		private final AtomicInteger mNumber = new AtomicInteger();

		public PriorityThreadFactory(String name, int priority) {
			this.mName = name;
			this.mPriority = priority;
		}

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
				@Override
				public void run() {
					// Process.setThreadPriority without a thread ID applies to the calling thread,
					// so it must run inside the new thread before the task body.
					Process.setThreadPriority(mPriority);
					super.run();

				}
			};
		}
	}

	/**
	 * Attached to every task in addTask and again in execute; it updates the bookkeeping and
	 * forwards each event through publishAction.
	 */
	DownloadTaskStatusListener mTaskStatusListener = new DownloadTaskStatusListener() {

		@Override
		public void onStart(int id) {
			publishAction(ACTION_PUBLISH_STARTED, id, -1, -1, null);
		}

		@Override
		public void onProgressChange(int id, int progress) {
			if (getTaskByID(id) == null) {
				return;
			}

			long currentTime = System.currentTimeMillis();
			// One timestamp is shared by all tasks. If the last publish was at 1000 ms, an update
			// at 1300 ms with 40 is dropped, but one with 100 is always published.
			if (currentTime - mLastProgressUpdateTime < MIN_REFRESH_INTERVAL
					&& progress < 100) {
				return;
			}

			mLastProgressUpdateTime = currentTime;
			publishAction(ACTION_PUBLISH_PROGRESS_UPDATE, id, progress, -1, null);
		}

		@Override
		public synchronized void onComplete(int id) {
			DownloadTask task = getTaskByID(id);
			// Returns without freeing a slot when the task is unknown or already reports its
			// download as completed.
			if (task == null || task.isDownloadCompleted()) {
				return;
			}

			// The slot is freed and the next task started before verification, so the next
			// download runs while this file is checked.
			synchronized (DownloadManager.this) {
				removeRunningTask(id);
				addWaitingTask();
				checkIsRunning();
				startNext();
			}

			DownloadInfo downloadInfo = task.getDownloadInfo();
			boolean checked = false;
			// 如果有fileHash的话优先做hash校验,没有fileHash的话进行fileSize校验
			if (!TextUtils.isEmpty(downloadInfo.getFileHash())) {
				checked = downloadInfo.checkFileHash();
				if (checked) {
					task.setTaskState(131);
					publishAction(ACTION_PUBLISH_COMPLETE, id, -1, -1, null);
					checkAllTaskComplete();

				} else {
					task.setTaskState(99);
					task.setErrno(5002);
					publishError(task);
					checkAllTaskComplete();
				}
			} else {
				checked = downloadInfo.checkFileSize();
				if (checked) {
					task.setTaskState(131);
					publishAction(ACTION_PUBLISH_COMPLETE, id, -1, -1, null);
					checkAllTaskComplete();

				} else {
					task.setTaskState(99);
					task.setErrno(5001);
					publishError(task);
					checkAllTaskComplete();
				}
			}
		}

		@Override
		public synchronized void onError(int id, int errno, String errMsg) {
			// The errno and message are forwarded as the task reported them; the task's own state
			// is not changed here.
			synchronized (DownloadManager.this) {
				removeRunningTask(id);
				addWaitingTask();
				checkIsRunning();
				startNext();
			}
			publishAction(ACTION_PUBLISH_ERROR, id, errno, -1, errMsg);
			checkAllTaskComplete();
		}

		@Override
		public void onPause(int id) {
			publishAction(ACTION_PUBLISH_PAUSE, id, -1, -1, null);
		}

		@Override
		public void onRestart(int id) {
			publishAction(ACTION_PUBLISH_RESTART, id, -1, -1, null);
		}

		@Override
		public void onCancel(DownloadTask task) {
			publishAction(ACTION_PUBLISH_CANCEL, task.getTaskID(), -1, -1, task);
		}

		// Runs after every completion or error, so the all-complete event fires once all three ID
		// lists are empty.
		private void checkAllTaskComplete() {
			if (isAllTaskCompleted()) {
				publishAction(ACTION_PUBLISH_ALL_TASK_COMPLETE, -1, -1, -1,
						null);
			}
		}
	};
	/**
	 * 创建handler
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ACTION_PUBLISH_STARTED:
				doPublishStart(msg.arg1);
				break;
			case ACTION_PUBLISH_ERROR:
				doPublishError(msg.arg1, msg.arg2, String.valueOf(msg.obj));
				break;
			case ACTION_PUBLISH_COMPLETE:
				doPublishComplete(msg.arg1);
				break;
			case ACTION_PUBLISH_PAUSE:
				doPublishPause(msg.arg1);
				break;
			case ACTION_PUBLISH_PROGRESS_UPDATE:
				doPublishProgressChange(msg.arg1, msg.arg2);
				break;
			case ACTION_PUBLISH_RESTART:
				doPublishRestart(msg.arg1);
				break;
			case ACTION_PUBLISH_CANCEL:
				doPublishCancel((DownloadTask) msg.obj);
				break;
			case ACTION_PUBLISH_ALL_TASK_COMPLETE:
				doPublishAllTaskComplete();
				break;

			default:
				break;
			}
		}
	};
}
