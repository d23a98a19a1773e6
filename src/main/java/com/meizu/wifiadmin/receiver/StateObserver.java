/*
 * Relays every broadcast it receives to HandleApService. The original intent rides inside an
 * explicit service intent as the "extra_from_observer" extra, so the service does all the
 * handling.
 */
package com.meizu.wifiadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class StateObserver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent serviceIntent = new Intent();
		serviceIntent.putExtra("extra_from_observer", intent);
		ComponentName cmp = new ComponentName("com.meizu.wifiadmin", "com.meizu.wifiadmin.service.HandleApService");
		serviceIntent.setComponent(cmp);
		serviceIntent.setAction("com.meizu.wifiadmin.service.HANDLEAPSERVICE");
		context.startService(serviceIntent);
	}
}
