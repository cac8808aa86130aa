// Stand-in for Google Analytics' hit builders, under the obfuscated names AnalyticsTracker calls:
// a_2 builds a screen-view hit, b an event hit with its category and action.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {
    public static class a_2 {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class b {
        private final Map<String, String> hit = new HashMap<>();

        public b() {
            hit.put("&t", "event");
        }

        public b a(String category) {
            hit.put("&ec", category);
            return this;
        }

        public b b(String action) {
            hit.put("&ea", action);
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
