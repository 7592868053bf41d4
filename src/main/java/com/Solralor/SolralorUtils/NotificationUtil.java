/*
 * Builds and posts one notification for a NotificationData, keyed by its id, with a tap action
 * that opens the game's launcher activity; cancelNotification removes it by that same id.
 * launchIntent is shared by the tap action and jumpStartInterface, so both bring the same activity
 * forward.
 */
package com.Solralor.SolralorUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Posts and cancels the game's local notifications; tapping one opens the game.
 */
public class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    private static final String CHANNEL_ID = "solralor_game_notification";
    private static final String CHANNEL_NAME = "Game notifications";

    public static void notifyUser(Context context, NotificationData data) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        Notification.Builder builder;
        // From Android 8 a notification needs a channel to be shown; creating it again on each
        // call does not reset the user's settings for an existing channel with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The manifest's application icon is 0 when none is set, and a notification needs a valid
        // small icon, so the platform default is used then.
        int icon = context.getApplicationInfo().icon;
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        builder.setSmallIcon(icon)
                .setContentTitle(data.getTitle())
                .setContentText(data.getContent())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true);

        Intent launch = launchIntent(context);
        if (launch != null) {
            // The notification id doubles as the request code, so notifications with different ids
            // get separate PendingIntents, and a repeat with the same id updates its own.
            PendingIntent pi = PendingIntent.getActivity(context, data.getId(), launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
        }
        // Posting with an id already on screen replaces that notification instead of adding a
        // second one.
        nm.notify(data.getId(), builder.build());
        Log.i(TAG, "notified id " + data.getId());
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }

    /** Brings the game's start activity to the front (starts it if the game is not running). */
    public static void jumpStartInterface(Context context) {
        Intent launch = launchIntent(context);
        if (launch == null) {
            Log.i(TAG, "no launch activity for " + context.getPackageName());
            return;
        }
        context.startActivity(launch);
    }

    private static Intent launchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed when the context is not an activity, as with a Service;
            // REORDER_TO_FRONT moves a running instance of the activity forward instead of
            // stacking a new one. Null means the package has no launcher activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        return intent;
    }
}
