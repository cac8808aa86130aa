/*
 * Looks up the package's launch intent, builds the activity it names and brings it to the resumed
 * state, then prints the texts of the header, title, index and both duration labels.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.qurantutor.allevik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host as Android does (GlobalClass, then the manifest's launcher
 * activity) and prints what the player screen shows. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        // The intent comes from the manifest's launcher entry, so whatever activity that entry
        // names is the one started.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int id : new int[] {R.id.Main_Header_textView, R.id.txtSongTitle, R.id.txt_index_numbers,
                R.id.songCurrentDurationLabel, R.id.songTotalDurationLabel}) {
            // Each id is cast to TextView; a view missing from the layout would throw
            // NullPointerException here.
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
    }
}
