/*
 * Shows and clears a single ongoing Wi-Fi status notification in response to state codes. A caller
 * passes a state number and an optional payload to onWifiStateChanged. Each handled state either
 * cancels the notification, or stores an icon, title and text in instance fields and calls
 * showNotification, which builds the notification from those fields. Every post and every cancel
 * uses id 100, so each new state replaces the notification already showing. The three large-icon
 * bitmaps are decoded once in the constructor and reused for every post.
 */
package com.meizu.wifiadmin.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.alnovia.netadmin.common.reflect.BuildFlags;
import com.alnovia.netadmin.common.reflect.ReflectBase;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.state.StateController;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

public class WifiNotificationHelper {

    private Context context;
    private static WifiNotificationHelper instance;
    private NotificationManager notificationManager;
    private StateController wifiHelper;
    /**
     * Read by showNotification and kept between calls, so a value that a state does not reassign
     * carries over from the last state that set it.
     */
    private String title;
    private String text;

    private int normalIconRes;
    private int abnormalIconRes;
    private int disconnectIconRes;

    private int largeIconWidth;
    private int largeIconHeight;

    private Bitmap normalIcon;
    private Bitmap abnormalIcon;
    private Bitmap disconnectIcon;

    /**
     * Drawable id for the current state, used only on builds where BuildFlags.isMzProduct() is
     * true; largeIcon holds the matching bitmap for all other builds.
     */
    private int iconRes;

    private Bitmap largeIcon;

    /**
     * Creates the one shared helper lazily, using double-checked locking. The context from the
     * first call is kept for the life of the instance, and contexts passed on later calls are
     * ignored.
     */
    public static WifiNotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiNotificationHelper.class) {
                if (instance == null) {
                    instance = new WifiNotificationHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * Looks up the notification service and the state controller, then decodes each status
     * drawable once as a bitmap sampled to the large-icon dimension resources, so later posts do
     * no decoding.
     */
    private WifiNotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.wifiHelper = StateController.getInstance(context);

        normalIconRes = R.drawable.wa_notification_normal;
        abnormalIconRes = R.drawable.wa_notification_abnormal;
        disconnectIconRes = R.drawable.wa_notification_disconnect;

        largeIconWidth = context.getResources().getDimensionPixelSize(
                R.dimen.wa_wifi_notification_large_icon_width);
        largeIconHeight = context.getResources().getDimensionPixelSize(
                R.dimen.wa_wifi_notification_large_icon_height);
        normalIcon = WifiUtils2.decodeSampledBitmap(context,
                R.drawable.wa_notification_normal, largeIconWidth, largeIconHeight);
        abnormalIcon = WifiUtils2.decodeSampledBitmap(context,
                R.drawable.wa_notification_abnormal, largeIconWidth, largeIconHeight);
        disconnectIcon = WifiUtils2.decodeSampledBitmap(context,
                R.drawable.wa_notification_disconnect, largeIconWidth, largeIconHeight);
    }

    private void showNotification() {
        // Tapping and dismissing each fire a broadcast with its own action. Request code 0 with
        // FLAG_UPDATE_CURRENT makes repeated posts reuse the same two PendingIntents instead of
        // creating new ones.
        Intent notificationIntent = new Intent(
                "com.meizu.wifiadmin.action.NOTIFICATION_RECEIVER");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent deleteIntent = new Intent("com.meizu.wifiadmin.action.NOTIFICATION_DELETE");
        PendingIntent deletePending = PendingIntent.getBroadcast(context, 0,
                deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(context);
        // On builds where BuildFlags.isMzProduct() is true, the resource id iconRes and the value
        // 1 are passed to ReflectBase.setNestedFields with the named builder fields, and no large
        // bitmap is set; all other builds get the decoded largeIcon.
        if(BuildFlags.isMzProduct()) {
            ReflectBase.setNestedFields(Notification.Builder.class, notification,
                    "mFlymeNotificationBuilder", "mNotificationIcon", "mInternalApp", iconRes, 1);
        } else {
            notification.setLargeIcon(largeIcon);
        }
        notification.setSmallIcon(R.drawable.wa_notification_small_icon);

        notification.setContentTitle(title);
        notification.setContentText(text);
        // Auto-cancel is off, so a tap leaves the notification posted; it goes away only through
        // cancelNotification or a user dismissal, which fires the delete broadcast.
        notification.setAutoCancel(false);
        notification.setShowWhen(false);
        notification.setContentIntent(pendingIntent);
        notification.setDeleteIntent(deletePending);
        Notification notify = notification.build();
        // Fixed id 100 is shared with cancelNotification, so each post replaces the current
        // notification and the cancel removes whichever one is showing.
        notificationManager.notify(100, notify);
    }

    public void cancelNotification() {
        notificationManager.cancel(100);
    }

    /**
     * Maps a state code to an action: 2, 4, 5 and 6 remove the notification; 9, 14, 15 and 16
     * update the fields and repost; any other code does nothing. The expected payload type depends
     * on the state.
     */
    public <T> void onWifiStateChanged(int state, T object) {

        switch (state) {
            case 2:
            case 4:
            case 5:
            case 6:
                Logger2.info("WifiNotification", "Cancel the notification");
                cancelNotification();
                break;

            case 9: // detect done
                Logger2.info("WifiNotification", "STATE_WIFI_DETECT_DONE : " + object);
                // State 9 expects an Integer payload; a null or non-Integer object throws here
                // before anything is posted.
                int result = (Integer) object;
                iconRes = abnormalIconRes;
                largeIcon = abnormalIcon;
                text = context.getString(getDetectTextRes(result));
                showNotification();
                break;
            case 14: // found free access point
                Logger2.info("WifiNotification", "STATE_WIFI_FOUND_FREE_AP");
                iconRes = disconnectIconRes;
                largeIcon = disconnectIcon;
                title = context.getString(R.string.wa_wifi_found_free_ap);
                text = context.getString(R.string.wa_wifi_click_to_connect);
                showNotification();
                break;

            case 15: // found access point
                Logger2.info("WifiNotification", "STATE_WIFI_FOUND_AP");
                iconRes = disconnectIconRes;
                largeIcon = disconnectIcon;
                title = context.getString(R.string.wa_wifi_found_ap);
                text = context.getString(R.string.wa_wifi_click_to_connect);
                showNotification();
                break;

            case 16: // connected
                // A null access point skips the post and leaves the current notification
                // unchanged.
                if (object != null) {
                    AccessPoint2 info = (AccessPoint2) object;
                    iconRes = normalIconRes;
                    largeIcon = normalIcon;
                    title = WifiUtils2.stripQuotes(info.getSsid());
                    text = context.getString(R.string.wa_wifi_connected);
                    showNotification();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Picks the message for a detection result: -1, 1, 2, 4 and 8 each have their own string.
     * Every other value, including combined values such as 6, falls through to the generic
     * dangerous text.
     */
    private int getDetectTextRes(int result) {
        int resId;
        switch (result) {
            case -1:
                resId = R.string.wa_wifi_unvailable;
                break;
            case 1:
                resId = R.string.na_detect_result_risk;
                break;
            case 2:
                resId = R.string.wa_wifi_detect_text_arp;
                break;
            case 4:
                resId = R.string.wa_wifi_detect_text_phishing;
                break;
            case 8:
                resId = R.string.wa_wifi_detect_text_dns;
                break;
            default:
                resId = R.string.wa_wifi_detect_text_dangerous;
                break;
        }
        return resId;
    }
}
