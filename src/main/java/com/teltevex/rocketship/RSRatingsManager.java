/*
 * Configures the AppRate prompt from app resources and shows the rating dialog when its thresholds
 * are met.
 */
package com.teltevex.rocketship;

import android.app.Activity;
import android.content.res.Resources;

import hotchemi.android.rate.AppRate;

public class RSRatingsManager {

    public static void OnCreate(Activity app) {
        Resources res = app.getResources();

        // monitor() records this launch toward the launch-count and install-day thresholds, so it
        // must run before the show check below.
        AppRate.with(app)
                .setInstallDays(res.getInteger(R.integer.ratings_days_till_review))
                .setLaunchTimes(res.getInteger(R.integer.ratings_launch_times))
                .setRemindInterval(res.getInteger(R.integer.ratings_reminder_days))
                .setDebug(res.getBoolean(R.bool.ratings_debug_mode))
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(app);

    }

}
