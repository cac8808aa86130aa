/*
 * Process-wide singleton that sends screen views and events to Google Analytics. Each send builds
 * a new Tracker for the fixed property ID from the application context, then sends one hit.
 */
package com.allevik.globaldata;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private Context context;

    public static AnalyticsTracker getInstance(Context context) {

        if (instance == null) {

            instance = new AnalyticsTracker(context);

        }

        return instance;

    }

    private AnalyticsTracker(Context context) {

        this.context = context.getApplicationContext();

    }

    /**
     * synchronized so that concurrent senders create trackers one at a time.
     */
    private synchronized Tracker getTracker() {

        return GoogleAnalytics.getInstance(this.context).newTracker("UA-00000000-0");

    }

    public void sendScreen(String screen) {
        Tracker tracker = getTracker();
        // The screen name is set on the tracker before the hit is built, so the hit carries it.
        tracker.setScreenName(screen);

        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    public void sendEvent(String category, String action) {
        Tracker tracker = getTracker();

        tracker.send(new HitBuilders
                .EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());

    }
}
