/*
 * Front end for the daily trace files. When file logging is on, it formats the message and writes
 * a blank line and a phone header before the first message. It then hands every message to
 * LogToFile. It also runs a pruning handler on its own thread that deletes trace files older than
 * a set number of days.
 */
package com.qihoo.freewifi.plugin.log;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;

import com.qihoo.freewifi.plugin.Constants;
import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.utils.SDCardUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

/**
 * 写日志工具类
 */
public final class LogUtil {

	private static boolean firstLog = true;
	private static boolean useFileLog = Constants.LOG_ENABLE;
	static int maxKeepLogDateCount = -1;
	private static HandlerThread sOutOfDateHandlerThread = null;
	private static OutOfDateHandler sOutOfDateHandler = null;

	public static void setUseFileLog(boolean useFile) {
		// Turning file logging off also stops the LogToFile worker; turning it on again restarts
		// it at the next queued message.
		useFileLog = useFile;
		if (!useFileLog) {
			LogToFile.stop();
		}
	}

	public static boolean getUseFileLog() {
		return useFileLog;
	}

	public static void setFileLogDirName(String dirName) {
		LogToFile.sDirName = dirName;
	}

	public static String getFileLogDirName() {
		return LogToFile.sDirName;
	}

	/**
	 * 只写到文件
	 */
	public static void log(String tag, String format, Object... args) {
		if (useFileLog) {
			if (args != null && args.length > 0) {
				// Formatting happens only when arguments are given, so a message containing % and
				// no arguments is written as is.
				format = String.format(format, args);
			}
			if (firstLog) {
				firstLog = false;
				String phoneInfo = new StringBuilder("---- ").append("Phone=").append(
		                Build.BRAND).append("/").append(
		                Build.MODEL).append(" ----").toString();
				if (useFileLog) {
					LogToFile.log(LogToFile.ACTION_LOG_D, tag, " ");
					LogToFile.log(LogToFile.ACTION_LOG_D, tag, phoneInfo);
				}
			}
			LogToFile.log(LogToFile.ACTION_LOG_D, tag, format);
		}
	}

	/**
	 * Each call schedules one pruning pass 5000 ms later, on a handler thread that is created once
	 * and reused.
	 */
	public static synchronized void setMaxKeepLogDateCount(int count) {
		maxKeepLogDateCount = count;
		
		if (sOutOfDateHandlerThread == null) {
			sOutOfDateHandlerThread = new HandlerThread("LogUtil.OutOfDate.HandlerThread");
			sOutOfDateHandlerThread.setPriority(Thread.MIN_PRIORITY);
			sOutOfDateHandlerThread.start();
		}
		
		if (sOutOfDateHandler == null) {
			sOutOfDateHandler = new OutOfDateHandler(sOutOfDateHandlerThread.getLooper());
		}
		sOutOfDateHandler.sendEmptyMessageDelayed(0, 1000 * 5);
	}
	

	private static class OutOfDateHandler extends Handler {

		public OutOfDateHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				removeOutOfDateLogFile();
			} catch (Exception e) {
			}
		}

		/**
		 * Builds the file names for today and the count-1 days before it, then deletes every other
		 * file in the trace directory. Example: a count of 3 keeps the files for today, yesterday
		 * and the day before. A count of 0 leaves the list empty, so all files are deleted; -1
		 * turns pruning off.
		 */
		private void removeOutOfDateLogFile() {
			if (maxKeepLogDateCount != -1) {
				Vector<String> dateFileNames = new Vector<String>();
				Calendar cal;
				try {
					cal = Calendar.getInstance();
				} catch (Throwable e) {
					return;
				}
				for (int i = 0; i < maxKeepLogDateCount; i++) {
					if (i != 0) {
						cal.add(Calendar.DAY_OF_MONTH, -1);
					}
					try {
						String fileName = String.format("%s.bin",
								DateFormat.format("yyyy-MM-dd", cal));
						dateFileNames.add(fileName);
					} catch (Throwable e) {
					}
				}

				File sdCardDir = new File(
						SDCardUtil.getSDCardPath(FreeHQWifiSDKBase
								.getContext()));
				if (sdCardDir != null) {
					if (sdCardDir.exists() && sdCardDir.isDirectory()) {
						File dir = new File(sdCardDir,
								"360freewifi");
						if (dir.exists()) {
							File traceDir = new File(dir, LogToFile.sDirName);
							if (traceDir.exists()) {
								final File[] logFiles = traceDir
										.listFiles();
								if (logFiles != null) {
									for (File logFile : logFiles) {
										if (!dateFileNames.contains(logFile
												.getName())) {
											logFile.delete();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
