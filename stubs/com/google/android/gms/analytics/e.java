// Stand-in for Google Analytics' entry point, under the obfuscated name AnalyticsTracker calls:
// one instance per process, one tracker per tracking id. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class e {
    private static e instance;
    private final Map<String, h> trackers = new HashMap<>();

    private e() {
    }

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public synchronized h a(String trackingId) {
        h tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new h(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
