// Stand-in for the Facebook SDK's app event logger: it logs and sends nothing.
package com.facebook.appevents;

import android.app.Activity;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Activity activity) {
    }

    public static void deactivateApp(Activity activity) {
    }
}
