/*
 * Turns each incoming Firebase message into a high-priority system notification. The notification
 * text is the payload's "message" entry, and tapping it opens the splash activity.
 * onMessageReceived passes the message straight to showNotification, which builds the launch
 * intent, its PendingIntent and then the notification, in that order. Every post uses the shared
 * notificationId, so a newer message replaces the one still showing instead of adding another.
 */
package com.soltelio.artplacemuseum.Push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltelio.artplacemuseum.R;
import com.soltelio.artplacemuseum.activities.Act_splash;

/**
 * This service implements {@link FirebaseMessagingService} to handle messages (aka notifications) from Firebase
 */
public class FcmReceiverListener extends FirebaseMessagingService {

    /**
     * Nothing here changes this field, so every notify call uses id 1 and overwrites the previous
     * notification.
     */
    public static int  notificationId = 1;

    //create and show a simple notification containing the received message
    private void showNotification(RemoteMessage message) {
        Context ctx = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) ctx
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The two boolean extras let the splash screen tell a notification tap from a normal
        // launch. The flags clear the activities already in the task.
        Intent intent = new Intent(ctx, Act_splash.class);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("onNotificationStart", true);
        // If the data payload has no "message" key, msg is null and both the big text and the
        // content text are set to null.
        String msg = message.getData().get("message");
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent. Each new message replaces that PendingIntent's extras with the latest
        // intent.
        PendingIntent notificationIntent = PendingIntent.getActivity(ctx, 0,
                intent , PendingIntent.FLAG_UPDATE_CURRENT);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id comes from a string resource. On Android 8 and later, a channel with that
        // id must already exist or the notification is not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx,getString(R.string.notif_channel_id_push));
        Notification notification = mBuilder.setSmallIcon(R.drawable.icon_notif)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setVibrate(new long[1000])
                .setSound(uri)
                .setLights(ContextCompat.getColor(ctx,R.color.login_blue), 1500, 2500)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(notificationIntent)
                .setContentText(msg).build();

        // Bitwise OR adds the default sound and vibration flags and keeps any defaults the builder
        // already set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;



        // With a fixed id, posting again updates the existing notification in place.
        mNotificationManager.notify(notificationId, notification);

    }

    /**
     * Every received message produces a notification. There is no filtering on payload content.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        showNotification(message);
    }

}
