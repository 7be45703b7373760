/*
 * Sends an event hit with the given category and action through one tracker shared by every
 * caller.
 */
package com.norvavio.service;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norvavio.Constants;

/**
 * Sends analytics event hits to the app's tracker.
 */
public class GoogleAnalyticsTracker {

    private static Tracker tracker;

    public static synchronized void trackAction(Context context, String category, String action) {
        // Built on first use from the application context; the synchronized method stops two
        // threads from building two trackers.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(Constants.APP_TRACKER);
        }
        tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }
}
