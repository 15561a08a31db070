/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is sent to the parking
 * server for the stored user and kept in preferences, and each incoming message's title and body
 * are shown as a system notification that opens MainActivity. Token registration keeps the stored
 * user in the myUser field and queues a Volley GET request whose headers are read from that field
 * when Volley sends it. Notifications are posted under one fixed tag and ID, so a new one replaces
 * the one already shown.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import static android.content.ContentValues.TAG;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.common.base.Strings;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorsavel.carspotclient.mycarspot.MainActivity;
import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingManager extends FirebaseMessagingService {
    private final int NOTIFICATION_ID = 10;
    private final String NOTIFICATION_TAG = "SHARVY";

    /**
     * Set by insertToken before the request is queued and read later by that request's getHeaders,
     * so it must still hold the user whenever Volley sends or retries the request.
     */
    SharvyModel.carSpotUser myUser;

    @Override
    public void onNewToken(String token){
        super.onNewToken(token);
// Get updated InstanceID token.
        Log.e("NEW_TOKEN",token);
// update Tokon on server.
        insertToken(token);
        // insertToken only queues an asynchronous request, or returns early when no user is
        // stored, so the token is saved here whatever the server call later does.
        new SharvyModel().saveTokenInPreferences(this.getApplicationContext(), token);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // The notification payload wins when it has a non-empty title or body; otherwise the data
        // map's "title" and "body" entries are used, and either may be null. A message with
        // neither is only logged by sender and shows nothing.
        if (notification != null && (!Strings.isNullOrEmpty(notification.getTitle()) || !Strings.isNullOrEmpty(notification.getBody()))) {
            sendVisualNotification(notification.getTitle(), notification.getBody());
        } else if (!remoteMessage.getData().isEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendVisualNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("body"));
        }
    }

    private void sendVisualNotification(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for pending intents on recent Android releases; with request
        // code 0 and FLAG_UPDATE_CURRENT every notification reuses the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        style.setBigContentTitle(title);
        style.addLine(body);

        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_picto_sharvy)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound))
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body));


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Since android Oreo notification channel is needed.
        String channelName = getString(R.string.default_notification_channel_name);
        // Creating a channel whose ID already exists does not change that channel's settings, so
        // the sound and importance here take effect only the first time it is created.
        NotificationChannel channel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.notification_sound), audioAttributes);
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, notificationBuilder.build());
    }

    private void insertToken(String token) {
        var myData = new SharvyModel().getConsolidatedDataInPreferences(this.getApplicationContext());
        if (myData == null) {
            return; // There's no user currently
        }

        myUser = myData.myUser;

        RequestQueue queue = SharvyModel.getRequestQueue(this);
        // The token, device name and a fixed app version travel as query parameters. The response
        // and any error are only logged, so nothing else is attempted beyond the retry policy
        // below.
        StringRequest strRequestToken = new StringRequest(Request.Method.GET, "https://" + SharvyModel.MCS_SERVER + "/api/parking/AndroidTokenID?tokenID=" + token + "&deviceType=" + Build.DEVICE + "&appVersion=37",
                response -> {
                    Log.i("myTag", "Firebase token register response: " + response);
                },
                error -> Log.i("myTag", "Token register error: " + error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("email", myUser.email);
                // The stored password hash goes under the "token" header, beside the email and
                // customer name.
                headers.put("token", myUser.passwordHash);
                headers.put("customer", myUser.customerName);
                return headers;
            }
        };

        // Allows 15 seconds per attempt instead of Volley's shorter default timeout, keeping the
        // default retry count and backoff multiplier.
        strRequestToken.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(strRequestToken);
    }
}
