/*
 * Handles push intents from GcmBroadcastReceiver on IntentService's worker thread. A notification
 * is posted only when all of these hold: the intent has extras, it is a regular GCM message,
 * notifications are on in the app preferences, and MServerConnection reports no screen in front.
 * The notification shows the "message" extra, and a tap on it opens LoginActivity. Whatever the
 * outcome, the receiver's wake lock is released at the end.
 */
package com.norvavio.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.norvavio.Constants;
import com.norvavio.LoginActivity;
import com.norvavio.R;

/**
 * Turns a push message into a notification that opens the app, when notifications are switched on
 * and no screen of the app is showing.
 */
public class GcmIntentService extends IntentService {

    private static final String CHANNEL_ID = "messages";
    /**
     * One fixed id, so each new notification replaces the one still shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The preference defaults to true, so notifications stay on until the user switches them
        // off.
        if (extras != null && !extras.isEmpty()
                && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(GoogleCloudMessaging.getInstance(this).getMessageType(intent))
                && getSharedPreferences(Constants.SHARED_PREFERENCES_LABEL, MODE_PRIVATE)
                        .getBoolean(Constants.NOTIFICATION_PREFERENCES_LABEL, true)
                && !MServerConnection.getInstance(this).isInForeground()) {
            sendNotification(extras.getString("message"));
        }
        // Must run on every path, after the work, or the wake lock taken by startWakefulService
        // stays held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        // From Android O a notification needs a channel; creating an existing channel again leaves
        // it as it is, so this runs on each message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.drawable.ic_notifications_active_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(openApp)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
