/*
 * Before each test it resets the static state a process start would clear: the storage folder, the
 * last index, the player, its flags and the playlist mode. After each test it drops the download
 * manager handle and, by reflection, the singletons' instance fields. Helpers create naat files of
 * exactly the accepted size and register their duration with ShadowMediaPlayer. They also install
 * the download provider package, advance the main looper, click views and read their text or image
 * resource.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevik.ads.AdManager;
import com.allevik.globaldata.AnalyticsTracker;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.services.DownloadService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.qurantutor.allevik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Runs each test as a fresh start of the app's process: Robolectric keeps static fields between
 * tests, Android does not. Helpers play the host's part (files the download manager wrote, media
 * the player knows).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The size file_size_array gives every naat. */
    public static final int NAAT_BYTES = 6224000;
    /**
     * The duration every naat registered by downloaded() reports; idling a little past it lets the
     * playing naat end.
     */
    static final int NAAT_MILLIS = 2000;

    /**
     * The application Robolectric built from the manifest, cast because the manifest names
     * GlobalClass.
     */
    protected GlobalClass app;

    @Before
    public void freshProcess() {
        app = (GlobalClass) RuntimeEnvironment.getApplication();
        // Rebuilt from the emulated external storage on every test, so a folder changed by one
        // test does not carry into the next.
        AppConstants.storageDir = new File(Environment.getExternalStorageDirectory(), AppConstants.folderName);
        AppConstants.lastIndex = 66;
        // A fresh MediaPlayer replaces whatever a previous test left playing or released.
        PlayerState.player = new MediaPlayer();
        PlayerState.started = 0;
        PlayerState.playing = false;
        MainActivity.playlistMode = false;
        MainActivity.playlistPositions = null;
    }

    @After
    public void endProcess() throws Exception {
        // ServiceAlarmReceiver reads this static field; clearing it keeps a later test from
        // checking rows against a manager from an earlier one.
        DownloadService.downloadManager = null;
        // Each of these classes keeps its singleton in a private static field named instance;
        // setting it to null makes the next test build a new one. If the field is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        for (Class<?> singleton : new Class<?>[] {AdManager.class, AnalyticsTracker.class, GoogleAnalytics.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    ActivityController<MainActivity> startMain() {
        // The controller is returned, not the activity, so tests can pause, resume or destroy
        // MainActivity later.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Position 0 maps to naat_1.mp3, matching the app's one-based file names.
     */
    static File naatFile(int position) {
        return new File(AppConstants.storageDir, "naat_" + (position + 1) + ".mp3");
    }

    /** A complete naat in the song folder, known to the host's media player. */
    static void downloaded(int position) throws Exception {
        // Any size other than NAAT_BYTES would be treated as an incomplete download.
        writeFile(naatFile(position), NAAT_BYTES);
        // Registering the path lets ShadowMediaPlayer prepare it and report NAAT_MILLIS as its
        // duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(naatFile(position).getPath()),
                new ShadowMediaPlayer.MediaInfo(NAAT_MILLIS, 0));
    }

    public static void writeFile(File file, long bytes) throws Exception {
        // Parent folders are created first because storageDir may not exist yet; setLength then
        // sizes the file without writing content.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
    }

    /** The system's download provider, which the host has installed. */
    void installDownloadProvider() {
        // Tests that use the download dialog install this package first, and can then disable it
        // to reach the manager-off alert.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.providers.downloads";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that window,
        // including delayed ones such as the end of a playing naat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void tap(Activity activity, int id) {
        // The looper is idled after the click so any work the handler posted has run before the
        // caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int image(Activity activity, int id) {
        // getCreatedFromResId returns the resource id the drawable was loaded from, so tests can
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The player plays the naat with this title, at this index. */
    static void assertPlays(MainActivity player, String title, String index) {
        assertTrue(PlayerState.player.isPlaying());
        assertEquals(title, text(player, R.id.txtSongTitle));
        assertEquals(index, text(player, R.id.txt_index_numbers));
    }

    static View tagged(Activity activity, String tag) {
        // Searches the whole window from the decor view, so views outside the activity's content
        // root are found too.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }
}
