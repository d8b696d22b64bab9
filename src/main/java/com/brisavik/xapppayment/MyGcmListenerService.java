package com.brisavik.xapppayment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    public static final String gcm_marker = "GCM_MARKER";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d("asdf", from);
        // Any key absent from the bundle yields null here, and that null is passed on unchanged
        // into the broadcast extras.
        String message = data.getString("message");
        String orderid = data.getString("orderid");
        String sku = data.getString("sku");
        String status = data.getString("status");

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // Topic messages and direct messages take the same path; the topic check above changes
        // nothing.
        sendNotification(message, orderid, sku, status);
    }

    /**
     * Broadcast the order details of the received GCM message locally.
     *
     */
    private void sendNotification(String message, String orderid, String sku, String status) {


        // Receivers registered with LocalBroadcastManager for the gcm_marker action get orderid,
        // sku and status; the message text is not forwarded.
        Intent payment = new Intent(gcm_marker);
        payment.putExtra("orderid", orderid);
        payment.putExtra("sku", sku);
        payment.putExtra("status", status);

        LocalBroadcastManager.getInstance(this).sendBroadcast(payment);
    }
}
