/*
 * Shows the splash layout and checks for Google Play services. If they are available, it opens the
 * main menu after SPLASH_DURATION; otherwise it shows the Play services error dialog and closes
 * when that is dismissed. The notification service is started in both cases.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garmevia.seen.net.NotificationService;

public class SplashActivity extends Activity {
    /**
     * Delay in milliseconds before the menu opens.
     */
    public static final int SPLASH_DURATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        final int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            new Handler().postDelayed(() -> {
                    startActivity(new Intent(SplashActivity.this, MenuActivity.class));
                    // Finishing removes the splash from the back stack, so pressing Back in the
                    // menu doesn't return here.
                    SplashActivity.this.finish(); // Kill self!
            }, SPLASH_DURATION);
        } else {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 1);
            dialog.show();
            dialog.setOnDismissListener(e -> SplashActivity.this.finish());
        }

        startService(new Intent(this, NotificationService.class));
    }
}
