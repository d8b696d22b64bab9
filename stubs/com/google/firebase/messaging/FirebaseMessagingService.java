// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: while the system runs it
// (between onCreate and onDestroy), messages sent to this device's token reach onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseMessaging.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        FirebaseMessaging.getInstance().detach(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
