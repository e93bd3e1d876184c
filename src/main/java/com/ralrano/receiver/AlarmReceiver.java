/*
 * Broadcast receiver that posts a reminder notification unless the can_alarm preference has been
 * turned off. Tapping the notification opens MPSFlowPager. On Android 8.0 and later it first
 * creates the "alarm" notification channel, because notifications there need one.
 */
package com.ralrano.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gikoomlp.phone.homeinns.R;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.utils.Preferences;

/**
 * 每日提醒闹钟：开启提醒时显示通知
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to true, so reminders show until the user turns them off.
        if (!Preferences.getBoolean("can_alarm", true)) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so doing it on every
            // alarm is allowed.
            nm.createNotificationChannel(new NotificationChannel("alarm", context.getString(R.string.alarm_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "alarm");
        } else {
            builder = new Notification.Builder(context);
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later; request code 0
        // means repeated alarms share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(context, MPSFlowPager.class),
                PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_v4_app_launch)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_notify_msg))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Fixed id 1, so a later reminder replaces an unread one instead of stacking.
        nm.notify(1, builder.build());
    }
}
