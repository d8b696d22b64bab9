package com.brisavik.xapppayment;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     *
     * Refresh the gcm and post it to the server
     */
    @Override
    public void onTokenRefresh() {

        // Every token refresh re-runs the full registration, including the server post and topic
        // subscription.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
