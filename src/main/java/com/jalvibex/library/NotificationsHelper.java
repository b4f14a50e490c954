/*
 * Shows and cancels a single ongoing notification that opens SendBundleActivity when tapped. The
 * notification builder and the NotificationManager are each created on first use and cached in
 * this helper instance. After that, later calls reuse the title, text and pending intent built
 * from the first Context passed in. Showing and hiding both use one fixed ID, so showing again
 * replaces the current notification instead of adding a second one.
 */
package com.jalvibex.library;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvibex.library.send.SendBundleActivity;

public class NotificationsHelper {
    /**
     * This fixed ID is shared by notify and cancel, so hideReportNotification removes only the
     * notification posted by showReportNotification.
     */
    private static final int REPORT_NOTIFICATION_ID = 798952150;

    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;

    @SuppressLint("NewApi")
    public void showReportNotification(Context context) {
        Notification.Builder notificationBuilder = getNotificationBuilder(context);
        // Notification.Builder.build() exists only from API 16; older devices fall back to the
        // deprecated getNotification().
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? notificationBuilder.build()
                : notificationBuilder.getNotification();

        getNotificationManager(context).notify(REPORT_NOTIFICATION_ID, notification);
    }

    public void hideReportNotification(Context context) {
        getNotificationManager(context).cancel(REPORT_NOTIFICATION_ID);
    }

    private Notification.Builder getNotificationBuilder(Context context) {
        if (mNotificationBuilder == null) {
            // setOngoing(true) means the user cannot swipe the notification away; it stays until
            // hideReportNotification cancels it.
            mNotificationBuilder = new Notification.Builder(context)
                    .setSmallIcon(R.drawable.jalvibex_anteater_icon_white)
                    .setContentTitle(context.getString(R.string.jalvibex_notification_report_title))
                    .setContentText(context.getString(R.string.jalvibex_notification_report_text))
                    .setOngoing(true);
            // setShowWhen is available only from API 17; on those devices it hides the timestamp,
            // and on older ones the default display is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mNotificationBuilder.setShowWhen(false);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            }
            Intent intent = new Intent(context, SendBundleActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets the activity start in its own task, because the launch
            // comes from a notification rather than from a running activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With request code 0 and FLAG_UPDATE_CURRENT, every matching request gets the same
            // PendingIntent back, updated with this intent's contents rather than duplicated.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotificationBuilder.setContentIntent(pendingIntent);
        }

        return mNotificationBuilder;
    }

    private NotificationManager getNotificationManager(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager)context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
