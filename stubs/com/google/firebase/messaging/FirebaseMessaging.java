// Stand-in for Firebase Cloud Messaging: this device's registration token, and delivery of the
// data messages the game's server (GameServer) sends to it. deliver() is the sending side;
// reset() forgets the token and the running services, for tests.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private String token;
    private final List<FirebaseMessagingService> services = new ArrayList<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        synchronized (this) {
            if (token == null) token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
            tcs.setResult(token);
        }
        return tcs.getTask();
    }

    synchronized void attach(FirebaseMessagingService service) {
        services.add(service);
    }

    synchronized void detach(FirebaseMessagingService service) {
        services.remove(service);
    }

    /** Sends a data message to a token; it reaches the running services if the token is this device's. */
    public static void deliver(String token, Map<String, String> data) {
        FirebaseMessaging fm = getInstance();
        List<FirebaseMessagingService> targets;
        synchronized (fm) {
            if (token == null || !token.equals(fm.token)) return;
            targets = new ArrayList<>(fm.services);
        }
        RemoteMessage message = new RemoteMessage(data);
        for (FirebaseMessagingService s : targets)
            new Handler(Looper.getMainLooper()).post(() -> s.onMessageReceived(message));
    }
}
