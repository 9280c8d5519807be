// A stand-in for Firebase's FirebaseMessagingService, the front end of Google's push service on
// the device: the service the push host hands each message to. Here that host is a test or run,
// which calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
