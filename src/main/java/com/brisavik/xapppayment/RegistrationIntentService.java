/*
 * Runs GCM registration on the IntentService worker. It gets an instance ID token for the app's
 * sender ID and sends it, with the login token from the starting intent, to the server through
 * RegisterToken. It then subscribes the token to each entry in TOPICS. The outcome is recorded in
 * default SharedPreferences under SENT_TOKEN_TO_SERVER. It is also announced through
 * LocalBroadcastManager: REGISTRATION_COMPLETE on success, and an "alert.dialog" broadcast
 * carrying a message on failure.
 */
package com.brisavik.xapppayment;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Each entry becomes a topic path, so "global" is subscribed as "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    /**
     * Preference key; true is written only by the RegisterToken success callback, and false only
     * by the catch in onHandleIntent.
     */
    public static String SENT_TOKEN_TO_SERVER = "sent_to_server";
    public static final String REGISTRATION_COMPLETE = "registration_complete";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Log.e("service", "starting");

        try{
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            // R.string.gcm_defaultSenderId (the Sender ID) is typically derived from google-services.json.

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null); // get google service id
            // May be null when the starting intent carries no "login_token" extra; it is passed to
            // RegisterToken as is.
            String login_token = intent.getStringExtra("login_token");

            Log.i(TAG, "GCM Registration Token: " + token);

            sendRegistrationToServer(token, login_token);
            // Runs right after the server request is started, whatever its outcome; a failure here
            // still writes false to the flag.
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Mark the token as not sent to the server.
            sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
        }

    }

    private void sendRegistrationToServer(String token, String login_token) {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Kept so the anonymous callback can hand the service to LocalBroadcastManager as the
        // Context.
        final RegistrationIntentService service = this;

        // The XPayListener methods are left empty because the result is delivered through the
        // InternalCallback set below.
        RegisterToken registerToken = new RegisterToken(this, token, new XPayListener() {
            @Override
            public void onPurchaseStart(PurchaseResponse purchaseResponse) {

            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

            }

            @Override
            public void onNotifyFulfillmentResponse(NotifyFulFillmentResponse notifyFulFillmentResponse) {

            }
        }, login_token);
        registerToken.setFromRegisterToken();
        registerToken.setCallbackInterface(new InternalCallback() {
            @Override
            public void onSuccess(Object... param) {
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();

                Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                LocalBroadcastManager.getInstance(service).sendBroadcast(registrationComplete);
                Log.e("nice", "save to server");
            }

            @Override
            public void onFailed(Object... param) {
                // Receivers registered for the "alert.dialog" action get the text under the
                // "message" key.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("alert.dialog");
                Bundle bundle = new Bundle();
                bundle.putString("message", "Unable to connect to the server. Please try again.");
                broadcastIntent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                Log.e("failed", "save to server");
            }
        });
        registerToken.execute();
    }

    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

}
