package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

public class OpenUtil {

	/**
	 * Opens the file with the app that handles its type (an APK goes to the installer). Returns
	 * false when the file is missing or no activity could be started.
	 */
	public static boolean openFile(Context context, String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
