package com.qihoo.freewifi.plugin.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenBrowserUtil {

	/** Opens url in a browser activity. Returns 0 when started, -1 when not. */
	public static int openBrowser(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Opens url in a browser activity, such as a portal's login page; failures are ignored. */
	public static void openBrowserSpecial(Context context, String url) {
		Util.openInBrowser(context, url);
	}
}
