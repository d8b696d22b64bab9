/*
 * Receives Firebase Cloud Messaging tokens and data messages and turns data messages into system
 * notifications. Each token is stored and sent to the "registerToken" shared function once a user
 * is signed in, and unregisterToken sends the stored token to "unregisterToken". A data message is
 * parsed into a SharedNotification whose "bundle_N" keys are rebuilt into an ordered list.
 * tryGetBundle then resolves the title, text and icon, and showNotification posts the result.
 * start creates the "main" channel on Android O and later and sets the static instance, so it
 * should run before anything is posted on that channel.
 */
package com.garmevia.seen.net;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garmevia.seen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class NotificationService extends FirebaseMessagingService {
    public static NotificationService instance;
    private static final String CHANNEL_ID = "main";

    private String token;

    public NotificationService() {
        super();

        // Fetches the current token, then adds an auth-state listener that passes that token to
        // onNewToken on every auth change, so a token fetched before sign-in is still registered
        // after it.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(newToken ->
                FirebaseAuth.getInstance().addAuthStateListener(auth -> onNewToken(newToken))
            );
    }

    @Override
    public void onNewToken(String token) {
        // A null token is ignored, so the previously stored token stays in place.
        if (token == null)
            return;

        this.token = token;

        // Without a signed-in user the token is only stored; the auth listener from the
        // constructor sends it later.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            new SharedFunction("registerToken", new Object[]{this.token}).execute();
        }
    }
    
    /**
     * Returns the shared function's task, or null when no token has been stored yet, so callers
     * must check for null.
     */
    public Task<Void> unregisterToken() {
        if (this.token != null) {
            return new SharedFunction("unregisterToken", new Object[]{token}).execute();
        }
        else {
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload go to the default handling.
        if (data.isEmpty()) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        final SharedNotification notif = new SharedNotification();

        String[] keys = new String[data.keySet().size()];
        data.keySet().toArray(keys);

        notif.read = false;
        notif.uid = data.get("id");
        // Long.parseLong throws NumberFormatException when "timestamp" is absent or not numeric,
        // and Integer.parseInt does the same for "type".
        notif.timestamp = Long.parseLong(data.get("timestamp"));
        notif.type = Integer.parseInt(data.get("type"));

        // The array is sized by the count of "bundle_" keys, and each key's numeric suffix picks
        // its slot.
        int bundleSize = 0;
        for (int i = 0; i < keys.length; i++)
            if (keys[i].startsWith("bundle_"))
                bundleSize++;

        String[] bundleEntries = new String[bundleSize];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key.startsWith("bundle_")) {
                // For example, with three bundle keys, "bundle_2" splits into ["bundle", "2"] and
                // fills slot 2. A key like "bundle_x" or "bundle_7" is skipped, and its slot stays
                // null.
                String[] parts = key.split("_");
                if (parts.length < 2)
                    continue;

                int index;
                try {
                    index = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    continue;
                }

                if (index < 0 || index >= bundleEntries.length)
                    continue;

                String value = data.get(key);
                bundleEntries[index] = value;
            }
        }

        // Any slot left unfilled goes into the list as null.
        notif.bundle = new ArrayList<>(Arrays.asList(bundleEntries));

        // The notification is shown only from the success callback.
        notif.tryGetBundle(this, false, new SharedNotification.BundleListener() {
            @Override
            public void onSuccess(SharedNotification.Bundle bundle) {
                showNotification(notif, bundle);
            }
        });
    }

    private void showNotification(SharedNotification notification, SharedNotification.Bundle bundle) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
            .setLargeIcon(bundle.getIcon())
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(bundle.getTitle())
            .setContentText(bundle.getContent())
            .setAutoCancel(true)
            .setChannelId(CHANNEL_ID);

        Intent intent = notification.getIntent(this);
        intent.setAction("foo");
        notification.markAsRead();

        // A request code taken from the current time gives each notification its own pending
        // intent. Android 12 and later require the mutability flag to be set.
        PendingIntent pIntent = PendingIntent.getActivity(
            this,
            (int) System.currentTimeMillis(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        builder.setContentIntent(pIntent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id also comes from the current time, so a new notification is added next to earlier
        // ones instead of replacing them.
        nm.notify((int) System.currentTimeMillis(), builder.build());
    }

    public static void start(Context context) {
        // Notification channels exist only from API 26, so no channel is created on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel(
                CHANNEL_ID,
                "Story World",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            nc.setDescription("Notifications from Story World");
            context.getSystemService(NotificationManager.class).createNotificationChannel(nc);
        }

        // Constructing the instance directly runs the constructor's token fetch.
        instance = new NotificationService();
    }
}
