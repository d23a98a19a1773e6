/*
 * Copies the bundled library asset named by SO_FILE_NAME into a lib folder under the app's private
 * files directory. getSoFilePath resolves the target and creates the folder with mode 0755 the
 * first time. copySoFile removes an existing copy and then calls copyExecFile, which prepares the
 * target file and streams the asset into it.
 */
package com.qihoo.freewifi.plugin.utils;

import android.content.Context;

import com.qihoo.freewifi.plugin.FreeHQWifiSDKBase;
import com.qihoo.freewifi.plugin.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SoFileUtils {

	private static final String TAG = SoFileUtils.class.getSimpleName();

	public static final String SO_FILE_NAME = "libsecurity-1.0.so";

	/**
	 * Returns false for a null context, when no target path can be resolved, or when the copy
	 * fails. An existing copy is deleted first, and the asset is copied whenever no file is left
	 * at the path.
	 */
	public static boolean copySoFile(Context mContext) {

		Logger.e(TAG, "yjl enter copySoFile");

		if (null == mContext) {
			Logger.e(TAG, "yjl Context is null");
			return false;
		}

		File fExec = getSoFilePath();
		if (fExec == null) {
			Logger.d("yjl", "yjl SoFileUtils copySoFile fExec == null");
			return false;
		} else {
			Logger.d(TAG, "yjl fExec = " + fExec.getAbsolutePath());
		}

		if (fExec.exists()) {
			Logger.d(TAG, "yjl fExec is Exist, so del it");
			fExec.delete();
		}

		if (!fExec.exists()) {
			Logger.e(TAG, "yjl Fexec is not exist");
			boolean res = copyExecFile(mContext, SO_FILE_NAME);
			if (!res) {
				Logger.e(TAG, "yjl copyexecfile fail");
				return false;
			}
		}

		Logger.e(TAG, "yjl copySoFile successful");
		return true;
	}

	/**
	 * Uses the shared context from getContext(), not one passed by the caller. Returns
	 * files/lib/SO_FILE_NAME, or null when the files directory is null, the folder cannot be
	 * created, or setting its permissions returns -1. Permissions are set only when the folder is
	 * newly created; an existing folder is used as it is.
	 */
	public static File getSoFilePath() {
		Context mCon = FreeHQWifiSDKBase.getContext();
		File filesF = mCon.getFilesDir();

		if (null != filesF) {
			Logger.d("yjl", "yjl getSoFilePath filesF = "
					+ filesF.getAbsolutePath());
			File fileLibDir = new File(filesF.getAbsolutePath() + "/lib");
			if (!fileLibDir.exists()) {
				Logger.d("yjl", "yjl fileLibDir is not exists");
				if (fileLibDir.mkdirs()) {
					Logger.d("yjl", "yjl fileLibDir mkdirs success");
					// 0755 is octal: the owner gets read, write and execute, and everyone else
					// gets read and execute.
					int res = FileUtilNativeLoader.setPermissions(
							fileLibDir.getAbsolutePath(), 0755, -1, -1);
					if (res == -1) {
						Logger.e(TAG, "yjl load: setPermissions err:" + res);
					} else {
						File fExec = new File(fileLibDir + File.separator
								+ SO_FILE_NAME);

						return fExec;
					}
				}

			} else {
				Logger.d("yjl", "yjl fileLibDir is exists");
				File fExec = new File(fileLibDir + File.separator
						+ SO_FILE_NAME);

				return fExec;
			}
		}
		return null;
	}

	/**
	 * Makes sure the target is ready before copying by deleting an old file or creating an empty
	 * one; if createNewFile fails it returns false without copying. Exceptions are printed and
	 * give false.
	 */
	private static boolean copyExecFile(Context mContext, String exec_name) {
		boolean result = false;
		File f = getSoFilePath();
		if (f == null) {
			Logger.d("yjl", "yjl SoFileUtils copyExecFile f == null");
			return false;
		} else {
			try {
				if (f.exists()) {
					result = f.delete();
					if (result == false) {
						result = true;
						return result;
					}
				} else {
					result = f.createNewFile();
					if (result == false) {
						return result;
					}
				}

				result = copyExecFile(mContext, exec_name, f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// Copies an asset file to the target file
	public static boolean copyExecFile(Context mContext, String SourceFile,
			File TargetFile) {
		InputStream is = null;
		FileOutputStream fos = null;
		Logger.e(TAG, "enter copyExecFile");
		boolean result = false;
		// Streams the asset in 4096-byte chunks and overwrites TargetFile; result is true only
		// when the copy finishes and both streams then close without error.
		try {
			is = mContext.getAssets().open(SourceFile);
			fos = new FileOutputStream(TargetFile);
			byte[] temp = new byte[4096];
			int i = 0;
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		return result;
	}

}
