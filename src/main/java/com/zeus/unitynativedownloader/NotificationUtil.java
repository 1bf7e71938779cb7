package com.zeus.unitynativedownloader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

/**
 * Shows the end of a download that finished while the game was in the background.
 */
public class NotificationUtil {
    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;

    public static void ShowNotification(String text) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        Context context = activity.getApplicationContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInfo app = context.getApplicationInfo();
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(app.icon != 0 ? app.icon : android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getPackageManager().getApplicationLabel(app))
                .setContentText(text)
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
