package com.allevik.globaldata;

import android.content.Context;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.h;

/**
 * Singleton holding only the application context, so no activity is kept alive.
 */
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
     * Called on every send. synchronized makes concurrent senders take turns.
     */
    private synchronized h getTracker() {

        return e.a(this.context).a("UA-00000000-0");

    }

    public void sendScreen(String screen) {
        h tracker = getTracker();
        tracker.a(screen);

        tracker.a(new f.a_2().a());

    }

    public void sendEvent(String category, String action) {
        h tracker = getTracker();

        tracker.a(new f
                .b()
                .a(category)
                .b(action)
                .a());

    }
}
