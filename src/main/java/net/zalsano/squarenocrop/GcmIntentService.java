/*
 * Handles incoming push messages in an IntentService and turns them into a system notification.
 * onHandleIntent sorts each intent by GCM message type. Send errors and server-side deletions post
 * fixed texts. Ordinary messages whose from is not google.com/iid pass their title, msg, url,
 * is_forapp, app_id and minutes extras to showNotification. A notification for is_forapp "false"
 * opens the store listing for app_id; any other value opens MainActivity. Every notification uses
 * the same id, so a new one replaces the one still showing.
 */
package net.zalsano.squarenocrop;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class GcmIntentService extends IntentService {
    /**
     * NotificationManager.notify with an id already in use replaces that notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        com.google.android.gms.gcm.GoogleCloudMessaging gcm = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
        // Any message type other than the three checked below posts nothing.
        String messageType = gcm.getMessageType(intent);
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message type
             * is ignored.
             * */
            if ("send_error".equals(messageType)) {
                // Passing "true" as is_forapp gives this notification the launcher icon and a
                // MainActivity target.
                showNotification("true", "No Title",
                        "Send Error", "", "", "");
            } else if ("deleted_messages".equals(messageType)) {
                showNotification("true", "No Title",
                        "Deleted messages on server", "", "", "");
                // If it's a regular GCM message, do some work.
            } else if ("gcm".equals(messageType) &&
                    !"google.com/iid".equals(extras.getString("from"))) {
                String title = extras.getString("title");
                String msg = extras.getString("msg");
                String url = extras.getString("url");
                String isForapp = extras.getString("is_forapp");
                String appId = extras.getString("app_id");
                String minutes = extras.getString("minutes");

                // When is_forapp is "false", a notification is posted only if app_id is given,
                // non-empty, and that app isn't installed. Any other value, or none, always posts.
                if ("false".equals(isForapp)) {
                    if (appId != null && !appId.equals("") &&  !ImageUtils.isAppInstalled(appId, getApplicationContext())) {
                        showNotification(isForapp, title, msg, url, appId, minutes);
                    }
                }
                else {
                    showNotification(isForapp, title, msg, url, appId, minutes);
                }
                Log.i("test", "Received: " + extras.toString());
                }
            }
        // Reached after both ignored and handled messages, as long as nothing above throws.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void showNotification(String is_forapp, String title, String msg, String url, String appId, String minutes) {
        final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent;
        if ("false".equals(is_forapp)) {
           // Opens the store listing for appId through a market URI; request code 0 and flags 0.
           contentIntent = PendingIntent.getActivity(this, 0,
                   new Intent(Intent.ACTION_VIEW,
                           Uri.parse("market://details?id=" + appId)), 0);
        }
        else {
            contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
        }

        int icon;
        if ("false".equals(is_forapp)) {
            icon = R.drawable.ic_rate_app;
        } else {
            icon = R.drawable.ic_launcher;
        }

        // A value that isn't an integer is caught and logged, and the notification is still posted
        // below; a positive m is scheduled as m * 1000 milliseconds.
        if(minutes != null){
            try
            {

                int m = Integer.parseInt(minutes);
                if (m > 0) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, m * 1000);
                }

            }
            catch (NullPointerException | NumberFormatException e)
            {
                e.printStackTrace();
            }

        }

        // BigTextStyle shows the full msg when expanded, auto-cancel removes the notification once
        // tapped, and it plays the default notification sound.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setSound(alarmSound)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
