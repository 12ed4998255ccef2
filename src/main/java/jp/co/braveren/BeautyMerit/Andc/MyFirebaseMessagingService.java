/*
 * Receives push messages and token refreshes. A new token is passed on inside the app as a
 * "MyFCMToken" local broadcast. A message with a notification payload is shown as a system
 * notification that reopens RootActivity with the message's redirectUrl. onCreate must set the
 * broadcaster before onNewToken can use it.
 */
package jp.co.braveren.BeautyMerit.Andc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Set in onCreate; it delivers only to receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        Intent intent = new Intent("MyFCMToken");

        // You can also include some extra data.
        intent.putExtra("token", token);

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Stays empty when the data payload has no redirectUrl, so RootActivity always receives a
        // non-null extra.
        String redirectUrl = "";
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload : " + remoteMessage.getData());
            if (remoteMessage.getData().get("redirectUrl") != null) {
                redirectUrl = remoteMessage.getData().get("redirectUrl");
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Data-only messages end without any notification; the redirectUrl is used only
            // together with a notification payload.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), redirectUrl);
        }

    }

    private void sendNotification(String messageTitle, String messageBody, String redirectUrl) {
        Intent intent = new Intent(this, RootActivity.class);
        // If RootActivity is already in the task, the activities above it are closed rather than a
        // new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("redirectUrl", redirectUrl);
        intent.putExtra("fromPush", "1");

        // A new request code for each notification keeps the PendingIntents distinct, so a later
        // notification does not get an earlier one's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, createUniqueId(), intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody).setBigContentTitle(messageTitle));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 on; creating a channel whose id already exists does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id comes from a separate clock reading, so it can differ from the
        // request code used above.
        notificationManager.notify(createUniqueId(), notificationBuilder.build());
    }

    public int createUniqueId() {
        // Builds the id from minutes, seconds and milliseconds: at 10:12:34.567 the text is
        // "1234567", giving 1234567. The largest value, 5959999, fits in an int, and the same ids
        // come round again every hour.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("mmssSSS", Locale.JAPAN);
        return Integer.parseInt(sdf.format(date));
    }
}
