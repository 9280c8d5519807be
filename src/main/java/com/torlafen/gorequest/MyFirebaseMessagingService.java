package com.torlafen.gorequest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        // get the notification from the remoteMessage
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        Map<String, String> data = remoteMessage.getData();
        GORequestApp ad = (GORequestApp)getApplication();
        // Runs before the notification is built.
        ad.getSiteForLocation();

        ad.GOLog("Received push notification:" + data.toString());
        sendNotification(notification, data);
    }
    /**
     * Put the message into a notification and post it.
     */
    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data)  {
        GORequestApp ad = (GORequestApp)getApplication();

        String title = ad.getAppName();
        String msg = data.get("message");
        String site = data.get("site");
        String requestNum = data.get("requestNum");
        String tag = data.get("tag");
        String newStatus = data.get("status");
        String url = data.get("url");
          /*
              The tag is either "notify" to display the URL, or anything else to look up
              the request by site and requestNum.
          */
        Intent in;

        // With no "tag" in the data, the message is shown only if it has a notification part;
        // data-only messages with no tag are dropped.
        if (tag == null) { // no tag in the data section
            if (notification == null) {
                return;
            }
            // Show the notification body and open the main screen
            in = new Intent(this, MainGORequest.class);
            msg = notification.getBody();
        } else if (tag.equals("notify")) {  // if the tag is set to "notify", display the URL
            in = new Intent(this, ViewIssue.class);
            // curId 0 tells ViewIssue there is no stored issue behind this URL.
            in.putExtra("curId", 0); // No existing issue
            in.putExtra("URL", url);
            in.putExtra("topic", "");
        } else {  // Update the stored request and set the intent to its URL
            ExistingIssues issues = new ExistingIssues(this);
            // Looks the issue up by site and request number together; the cursor is closed on both
            // branches.
            Cursor curIssue = issues.getRecord(site, requestNum);
            if(curIssue.moveToFirst()) { // If the issue exists on the local database
                in = new Intent(this, ViewIssue.class);
                String URL = issues.getURL(curIssue);
                String topic = issues.getTopic(curIssue);
                long curId = issues.getId(curIssue);
                curIssue.close();
                // The status is updated only for issues already stored on this device.
                issues.updateStatus(site, requestNum, newStatus);
                in.putExtra("curId", curId);
                in.putExtra("URL", URL);
                in.putExtra("topic", topic);
            } else {  // This issue isn't in the local database, start the Track Issues activity
                curIssue.close();
                in = new Intent(this, TrackIssues.class);
            }
        }
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // this pending intent is used when the user clicks on the notification
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (requestNum + tag).hashCode() /* Request code */,
                                                                in, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                                      .setContentTitle(title)
                                      .setContentText(msg)
                                      .setAutoCancel(true)
                                      .setSound( RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) )
                                      .setContentIntent(pendingIntent)
                                      .setSmallIcon(R.mipmap.ic_launcher);

        notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        notificationBuilder.setLights(Color.YELLOW, 1000, 300);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify( requestNum + tag, // This is an (almost) unique tag
                NOTIFICATION_ID,
                notificationBuilder.build());
    }
}
