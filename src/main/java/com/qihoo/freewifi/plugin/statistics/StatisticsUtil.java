/*
 * Uploads stored statistics events in batches, with an AtomicBoolean keeping one batch in flight
 * at a time. upload reads the "trace" preference. The value "0" clears the stored events. Any
 * other value, or one rejected by isNotNull, loads up to 1000 events and hands them to an
 * AsyncTask, which sends them through AsyncApiHelper.WiFiTooltrace. The flag is cleared when there
 * is nothing to send, after clearing, or when the request reports success or an error.
 */
package com.qihoo.freewifi.plugin.statistics;

import android.content.Context;
import android.os.AsyncTask;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.domain.Callback;
import com.qihoo.freewifi.plugin.log.Logger;
import com.qihoo.freewifi.plugin.network.AsyncApiHelper;
import com.qihoo.freewifi.plugin.network.AsyncRequest;
import com.qihoo.freewifi.plugin.utils.PreferenceUtils;
import com.qihoo.freewifi.plugin.utils.StringUtil;
import com.qihoo.freewifi.plugin.utils.TagUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class StatisticsUtil {

	public static final String TAG = TagUtils.Utils.getStatisticsUtil();

	private static StatisticsUtil mInstance;
	private static Context mContext;
	private static AtomicBoolean isRunning = new AtomicBoolean();

	/**
	 * Only the first call's Context is kept, and upload and the callbacks use it.
	 */
	public static StatisticsUtil getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StatisticsUtil();
			mContext = context;
		}
		return mInstance;
	}

	public synchronized void upload() {
		// A call made while a batch is pending returns at once, without querying events.
		if (isRunning.get())
			return;
		isRunning.set(true);

		String trace = PreferenceUtils.getString(mContext, "trace");
		Logger.e(TAG, "upload trace : " + trace);
		if (!StringUtil.isNotNull(trace) || !trace.equals("0")) {
			ArrayList<StatisticsEvent> events = Collect.queryEvents(mContext, trace, 1000);
			if (events != null && events.size() != 0) {
				new WiFiToolTraceTask().execute(events);
			} else {
				isRunning.set(false);
			}
		} else {
			Collect.deleteAll(mContext);
			isRunning.set(false);
		}
	}

	private class WiFiToolTraceTask extends AsyncTask<ArrayList<StatisticsEvent>, Void, Void> {

		@Override
		protected Void doInBackground(ArrayList<StatisticsEvent>... params) {
			if (params == null || params.length == 0)
				return null;
			final ArrayList<StatisticsEvent> eventArrayList = params[0];
			AsyncApiHelper.WiFiTooltrace(FreeHQWifiSDKBase.getContext(), eventArrayList, new Callback() {
				@Override
				public void onSuccess(AsyncRequest.Resp resp) {
					// Finds the largest id in the sent batch and skips null entries. For ids 5, 9
					// and 7 it passes 9 to deleteById; if every entry is null, it passes 0.
					int max = 0;
					for (StatisticsEvent event : eventArrayList) {
						if (event != null) {
							if (event.getId() > max) {
								max = event.getId();
							}
						}
					}
					Logger.e(TAG, "WiFiTooltrace onSuccess : " + max);
					Collect.deleteById(mContext, max);
					isRunning.set(false);
				}

				@Override
				public void onError(int errorCode, String errMsg) {
					Logger.e(TAG, "WiFiTooltrace onError : " + errorCode);
					isRunning.set(false);
				}

			});
			return null;
		}
	}
}
