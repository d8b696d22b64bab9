/*
 * Starts the app the way a launcher would and runs it until the first screen after the splash.
 * start() reads the manifest's launch intent and builds that activity. It then advances the main
 * looper by the splash duration and builds whatever activity the splash asked to start. menu()
 * stores the ad-consent flag before calling start(). printScreen walks the visible view tree of
 * that screen, and of any showing dialog, and prints their texts.
 */
package com.garmevia.seen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the manifest's launcher activity, lets the splash pass
 * and prints the screen it reaches. Tests start the app through start().
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Starts the launcher activity, lets the splash pass and returns the activity it opens.
     */
    public static Activity start() throws ClassNotFoundException {
        Context c = ApplicationProvider.getApplicationContext();
        // Only a class name is available from the launch component, so the activity class is
        // loaded by reflection before Robolectric can build it.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        // Advances the main looper clock by the splash duration, so that work the splash scheduled
        // for that time runs before its started intent is read.
        ShadowLooper.idleMainLooper(SplashActivity.SPLASH_DURATION, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Robolectric only records the intent the splash started and does not open its activity,
        // so the test builds that activity itself from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> opened =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(opened, next).setup().get();
        // Idles the looper once more so work posted during setup, such as a first-launch dialog,
        // has run before the activity is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The menu, with the first-launch ad consent already answered.
     */
    public static MenuActivity menu() throws ClassNotFoundException {
        Context c = ApplicationProvider.getApplicationContext();
        // commit() writes synchronously, so the flag is already stored when start() launches the
        // activity that reads it; with the flag set, StartTest shows no consent dialog appears.
        com.garmevia.seen.util.Utils.prefs(c).edit()
                .putBoolean(com.garmevia.seen.util.Utils.PREFS_KEY_GDPR_CONSENT_ASKED, true).commit();
        return (MenuActivity) start();
    }

    @Test
    public void printScreen() throws ClassNotFoundException {
        Activity activity = start();
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        // The latest dialog can be null, or one that was already dismissed, so it is printed only
        // while it is showing.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);
    }

    /**
     * Depth-first walk; a view that is not shown is skipped together with its whole subtree, and
     * empty TextViews add no line.
     */
    private static void texts(View v, StringBuilder out) {
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
