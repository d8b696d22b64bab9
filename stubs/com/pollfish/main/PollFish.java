/*
 * Stand-in for the Pollfish survey SDK (com.pollfish.main.PollFish), which no registry serves. It shows a plain
 * placeholder survey in a dialog; completing it fires the survey-completed listener as the service would.
 */
package com.pollfish.main;

import android.app.Activity;
import android.app.AlertDialog;

public class PollFish {
    public interface PollfishSurveyCompletedListener {
        void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice);
    }

    public static class ParamsBuilder {
        private PollfishSurveyCompletedListener completedListener;

        /**
         * The key is ignored here; the SDK uses it to identify the app to its service.
         */
        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener listener) {
            completedListener = listener;
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }

    private static Activity activity;
    private static ParamsBuilder params;

    public static void initWith(Activity activity, ParamsBuilder params) {
        PollFish.activity = activity;
        PollFish.params = params;
    }

    public static void show() {
        if (activity == null || activity.isFinishing())
            return;

        final ParamsBuilder p = params;
        new AlertDialog.Builder(activity)
                .setTitle("Survey")
                .setMessage("Placeholder survey")
                .setPositiveButton("Complete", (d, w) -> {
                    if (p.completedListener != null)
                        p.completedListener.onPollfishSurveyCompleted(false, 30);
                })
                .setNegativeButton("Close", null)
                .show();
    }
}
