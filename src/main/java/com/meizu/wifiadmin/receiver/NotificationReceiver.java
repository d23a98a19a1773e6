/*
 * Handles broadcasts tied to the app's notification. The receiver action relaunches the Wi-Fi list
 * screen, but only when WifiUtils2 reports the app in the background; the delete action goes to
 * handleDelete.
 */
package com.meizu.wifiadmin.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.meizu.wifiadmin.ui.activity.WifiListActivity;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.info("NotificationReceiver", "action : " + action);
        // Actions other than the two strings below match no case and are only logged.
        switch (action) {
            case "com.meizu.wifiadmin.action.NOTIFICATION_RECEIVER":
                launchIfBackground(context);
                break;
            case "com.meizu.wifiadmin.action.NOTIFICATION_DELETE":
                handleDelete();
                break;
        }
    }

    private void launchIfBackground(Context context) {
        boolean isInBackground = WifiUtils2.isAppInBackground(context);
        Logger2.debug("NotificationReceiver", "isInBackground : " + isInBackground);
        // In the foreground nothing is started, so the current screen stays as it is.
        if (isInBackground) {
            Intent it = new Intent(Intent.ACTION_MAIN);
            it.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cmp = new ComponentName(context.getPackageName(), WifiListActivity.class.getName());
            it.setComponent(cmp);
            it.putExtra("wa_launcher_source", 0);
            // NEW_TASK is required to start an activity from a receiver's context, and CLEAR_TASK
            // drops any existing task so that WifiListActivity becomes its root.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(it);
        }
    }

    private void handleDelete() {
    }
}
