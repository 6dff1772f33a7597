/*
 * One eagerly built singleton holds the title, text, icon name and color the page last set for the
 * foreground service notification. makeForegroundServiceNotification builds from those fields, and
 * createOrUpdateForegroundServiceNotification stores new values and posts again under the fixed
 * id, replacing what is shown. Alerts use their own high-importance channel and a second fixed id,
 * so a new alert replaces the previous one. Each build first creates its channel, and every path
 * reaches the context through Util, so it needs the plugin's activity.
 */
package com.norratia.cordova.plugin.shared;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.norratia.cordova.plugin.AppLogger;

import org.slf4j.Logger;

/**
 * The foreground service's notification, which the page may retitle, and alert notifications.
 */
public class NotificationHelper {
    private static final String TAG = NotificationHelper.class.getSimpleName();
    private static final Logger log = AppLogger.getLogger(TAG);

    private static final String FOREGROUND_CHANNEL_ID = "hos247_foreground";
    private static final String ALERT_CHANNEL_ID = "hos247_alert";
    /**
     * Two fixed ids: posting again under the same id replaces that notification instead of adding
     * one.
     */
    private static final int FOREGROUND_SERVICE_NOTIFICATION_ID = 24701;
    private static final int ALERT_NOTIFICATION_ID = 24702;

    private static final NotificationHelper mInstance = new NotificationHelper();

    /**
     * Read and written only inside synchronized methods, so a build never sees half of an update.
     */
    private String mTitle = null;
    private String mText = null;
    private String mIcon = null;
    private String mColor = null;

    public static NotificationHelper getNotificationHelper() {
        return mInstance;
    }

    private NotificationHelper() {
    }

    public int getForegroundServiceNotificationId() {
        return FOREGROUND_SERVICE_NOTIFICATION_ID;
    }

    /**
     * Without a title from the page, the notification shows the app's name.
     */
    public synchronized Notification makeForegroundServiceNotification() {
        Context context = Util.getApplicationContext();
        // Low importance keeps the always-present service notification silent.
        createChannel(FOREGROUND_CHANNEL_ID, "Background service", NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, FOREGROUND_CHANNEL_ID)
                .setContentTitle(mTitle != null ? mTitle : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(mText)
                .setSmallIcon(getIconId(mIcon))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        // An empty or null color leaves the system default; an unparsable color string makes
        // Color.parseColor throw IllegalArgumentException out of this method.
        if (!TextUtils.isEmpty(mColor)) {
            builder.setColor(Color.parseColor(mColor));
        }
        return builder.build();
    }

    /**
     * Each call replaces all four fields, so a null argument clears the earlier value; a null
     * title brings back the app's name.
     */
    public synchronized void createOrUpdateForegroundServiceNotification(String title, String text, String icon, String color) {
        log.debug("createOrUpdateForegroundServiceNotification | title: " + title);
        mTitle = title;
        mText = text;
        mIcon = icon;
        mColor = color;
        getNotificationManager().notify(FOREGROUND_SERVICE_NOTIFICATION_ID, makeForegroundServiceNotification());
    }

    /**
     * Not synchronized, since it reads none of the stored fields.
     */
    public void showAlertNotification(String title, String text) {
        log.debug("showAlertNotification | title: " + title);
        createChannel(ALERT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH);
        Notification notification = new NotificationCompat.Builder(Util.getApplicationContext(), ALERT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getIconId(null))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();
        getNotificationManager().notify(ALERT_NOTIFICATION_ID, notification);
    }

    public void cancelForegroundServiceNotification() {
        getNotificationManager().cancel(FOREGROUND_SERVICE_NOTIFICATION_ID);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) Util.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void createChannel(String id, String name, int importance) {
        // Notification channels exist only from Android O (API 26); below that, the channel id
        // passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }

    /**
     * The app's drawable or mipmap of the given name, else the app's icon, else a system icon.
     */
    private int getIconId(String icon) {
        Context context = Util.getApplicationContext();
        int id = 0;
        if (!TextUtils.isEmpty(icon)) {
            // getIdentifier returns 0 when no resource has that name, so drawables are tried first
            // and mipmaps second.
            id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (id == 0) {
                id = context.getResources().getIdentifier(icon, "mipmap", context.getPackageName());
            }
        }
        if (id == 0) {
            id = context.getApplicationInfo().icon;
        }
        // The system info icon is used only when the app declares no icon of its own.
        return id != 0 ? id : android.R.drawable.ic_dialog_info;
    }
}
