// Stand-in for Google Analytics' tracker, under the obfuscated name AnalyticsTracker calls. It
// keeps each hit it is sent, with the tracking id and the screen name set at that time, so they
// can be read back; nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class h {
    private final String trackingId;
    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    h(String trackingId) {
        this.trackingId = trackingId;
    }

    /** Sets the screen name that later hits carry. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by f.a_2 or f.b. */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&tid", trackingId);
        if (screenName != null) {
            sent.put("&cd", screenName);
        }
        hits.add(sent);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
