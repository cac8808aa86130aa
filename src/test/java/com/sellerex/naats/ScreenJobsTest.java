/*
 * Checks the screens and services around the player. Each sliding-menu item starts its screen and
 * hides the menu, and AboutActivity and BlankActivity close as expected. Ads and analytics are
 * checked by what the app asked of them: AdManager's private adController and its interstitialAd
 * are reached by reflection, the analytics tracker's recorded hits are read, and the interstitial
 * path's log tag is searched.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.allevik.ads.AdManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** The sliding menu, About, BlankActivity, ads and analytics. */
public class ScreenJobsTest extends AppTestBase {

    @Test
    public void menuItemsOpenTheirScreensAndCloseTheMenu() {
        MainActivity main = startMain().get();
        // The items are listed in the order in which their started intents are checked below.
        int[] items = {R.id.Tracks_menu_textView, R.id.playlist_menu_textView, R.id.Share_menu_textView,
                R.id.Playlists_menu_textView, R.id.About_menu_textView};
        Intent[] started = new Intent[items.length];

        for (int i = 0; i < items.length; i++) {
            View item = main.findViewById(items[i]);
            // Each item stays hidden until the view tagged "11" opens the menu, and is hidden
            // again after its click, so every choice closes the menu.
            assertFalse(item.isShown());
            tagged(main, "11").performClick();
            assertTrue(item.isShown());
            item.performClick();
            assertFalse(item.isShown());
            started[i] = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(NaatsListActivity.class.getName(), started[0].getComponent().getClassName());
        // playlist_menu_textView starts a store search by data uri, unlike
        // Playlists_menu_textView, which opens the app's own playlists.
        assertEquals("market://search?q=pub:ExamplePublisher", started[1].getDataString());
        // Share starts a chooser whose EXTRA_INTENT is the SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) started[2].getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(PlaylistActivity.class.getName(), started[3].getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), started[4].getComponent().getClassName());
    }

    @Test
    public void aboutClosesFromItsBackArea() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(about, R.id.ImgBacklayout);
        assertTrue(about.isFinishing());
    }

    @Test
    public void blankActivityClosesAtOnceOnlyWhenAskedToExit() {
        Intent exit = new Intent(app, BlankActivity.class).putExtra("EXIT", true);
        // With EXIT set, BlankActivity finishes during setup. Without it, the activity stays open
        // with its content view.
        assertTrue(Robolectric.buildActivity(BlankActivity.class, exit).setup().get().isFinishing());
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        assertFalse(blank.isFinishing());
        assertNotNull(blank.findViewById(android.R.id.content));
    }

    @Test
    public void adsAndAnalyticsGoThroughTheirStandIns() throws Exception {
        // the interstitial is requested at start
        Field controller = AdManager.class.getDeclaredField("adController");
        // Both fields are private, so renaming either one breaks this lookup.
        controller.setAccessible(true);
        Object adController = controller.get(AdManager.getInstance(app));
        Field interstitial = adController.getClass().getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        assertNotNull(interstitial.get(adController));

        MainActivity main = startMain().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).newTracker("UA-00000000-0").getHits();
        // In the hit fields, &t is the hit type and &cd the screen name. The last hit is
        // MainActivity's Index Screen view.
        assertEquals("screenview", hits.get(hits.size() - 1).get("&t"));
        assertEquals("Index Screen", hits.get(hits.size() - 1).get("&cd"));

        // leaving for the playlists asks for the interstitial, which the stand-in never loads
        ShadowLog.clear();
        tagged(main, "11").performClick();
        main.findViewById(R.id.Playlists_menu_textView).performClick();
        // The InterstitialAd in use never reports loaded, so the app logs "No Ad" instead of
        // showing the ad.
        assertTrue(ShadowLog.getLogsForTag("interstitial Ad").stream().anyMatch(l -> l.msg.equals("No Ad")));

        // no banner while no network is up
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, and About then hides its banner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.adView).getVisibility());
    }
}
