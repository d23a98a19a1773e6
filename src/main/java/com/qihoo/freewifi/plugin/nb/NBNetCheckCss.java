/*
 * Races three identical connectivity probes, each running NBNetCheck.checkNetStatus in an
 * AsyncTask, and reports one combined result to its listener. The first pass (0) is reported at
 * once. A failure is reported only after every task has finished, using the last task's result.
 * Results arrive through onPostExecute on the main thread.
 */
package com.qihoo.freewifi.plugin.nb;

import android.os.AsyncTask;
import android.os.Build;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBNetCheckCss {

	private static final String TAG = TagUtils.Core.getNBNetCheckCss();

	/**
	 * Tasks still running. Each task removes itself when it finishes, and an empty list marks the
	 * end of the round.
	 */
	private ArrayList<CheckConnectivityTask> mTaskList = new ArrayList<CheckConnectivityTask>();
	private OnCheckCssListener checkListener;
	/**
	 * Set by the first pass and never reset, so one instance reports at most one pass. NBNetCheck
	 * builds a new instance for each round.
	 */
	private AtomicBoolean mInFnished = new AtomicBoolean();

	public NBNetCheckCss(OnCheckCssListener checkListener) {
		super();
		this.checkListener = checkListener;
	}

	public void startNetCheck() {
		try {
			initTask();
			for (CheckConnectivityTask v : mTaskList) {
				// From API 11 AsyncTask.execute runs tasks one at a time.
				// Running them on the shared thread pool lets the three run concurrently.
				if (Build.VERSION.SDK_INT > 10) {
					v.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					v.execute();
				}
			}
		} catch (Throwable e) {
			if (Constants.LOG_ENABLE && e != null) {
				Logger.e(TAG, "startNetCheck " + e.getMessage());
			}
		}
	}

	private void initTask() {
		mTaskList.clear();
		mTaskList.add(new CheckConnectivityTask());
		mTaskList.add(new CheckConnectivityTask());
		mTaskList.add(new CheckConnectivityTask());
	}

	/**
	 * Cancelled tasks later report STATUS_CANCELED to an already cleared list, which triggers no
	 * listener call, so a stopped round stays silent.
	 */
	public void stopNetCheck() {
		for (CheckConnectivityTask v : mTaskList) {
			v.cancel(true);
		}
		mTaskList.clear();
	}

	private void updateResult(int result, CheckConnectivityTask task) {
		if (mInFnished.get()) {
			Logger.d(TAG, "updateResult no need test " + (result == 0 ? "ok" : "failed"));
			return;
		}
		Logger.d(TAG, "updateResult: " + (result == 0 ? "ok" : "failed"));
		mTaskList.remove(task);
		if (result == 0) {
			mInFnished.set(true);
			checkListener.onCheckCssFinish(result);
			return;
		}
		// Example: results arriving as 1, 3, 2 end with 2, which is reported. Arriving as 1, 2, 3,
		// the last is STATUS_UNKNOWN_ERR and nothing is reported.
		if ((result == 2 || result == 1) && mTaskList.size() == 0) {
			checkListener.onCheckCssFinish(result);
		}
	}

	class CheckConnectivityTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... nulls) {
			try {
				return NBNetCheck.checkNetStatus();
			} catch (Throwable e) {
				return NBNetCheckResult.STATUS_UNKNOWN_ERR;
			}
		}

		@Override
		protected void onPostExecute(Integer integer) {
			try {
				// A null result is treated as STATUS_UNKNOWN_ERR (3).
				Logger.d(TAG, "connectivity test " + ((integer == null ? 3 : integer) == 0 ? "ok" : "failed"));
				updateResult((integer == null ? 3 : integer), CheckConnectivityTask.this);
			} catch (Throwable e) {

			}
		}

		@Override
		protected void onCancelled() {
			Logger.d(TAG, "connectivity test cancelled");
			updateResult(NBNetCheckResult.STATUS_CANCELED, CheckConnectivityTask.this);
		}

	}

	public interface OnCheckCssListener {
		void onCheckCssFinish(int result);
	}
}
