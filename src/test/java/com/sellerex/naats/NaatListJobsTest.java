/*
 * Drives the naat list screen from the player the way a user does. openList clicks through the
 * sliding menu, takes the intent MainActivity started and builds NaatsListActivity from it; row
 * and icon then read a laid-out row and the resource id of its drawable. The first test checks the
 * row icons and both outcomes of a row click: a download dialog, or the list finishing with
 * RESULT_OK, which is handed back to the player through the saved listIntent. The second test
 * installs LegacyMediaStore as the media store before using a downloaded row's menu to set a
 * ringtone, share and add to a playlist.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.allevik.database.DownloadDatabase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The naat list and a downloaded naat's row menu. */
public class NaatListJobsTest extends AppTestBase {

    /**
     * The host's media store as an app targeting SDK 22 sees it: rows keep the file path they are
     * given, and deleting what isn't there deletes nothing.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Rows are keyed by the id that insert hands out, so the first row is 1 and the second is
         * 2.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is one more than the row count, so the first insert returns the uri with /1
            // appended. The values are copied, so later changes by the caller don't reach the
            // stored row.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // Removes only rows whose DATA exactly matches the quoted path in the selection. For
            // example, a selection of DATA="/x/naat.mp3" removes the row stored with that path,
            // while any other selection form, or a path never stored, removes nothing.
            rows.values().removeIf(row -> selection.equals(MediaStore.MediaColumns.DATA + "=\"" + row.getAsString(MediaStore.MediaColumns.DATA) + "\""));
            // Returns how many rows were removed: the difference between the row counts before and
            // after.
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // Looks up the row by the id at the end of the uri. An id that was never inserted gets
            // null from the map, so the call throws.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the path stored for the row read-only, whatever mode is asked for, so a reader
            // of the ringtone uri gets the naat file's own bytes.
            File file = new File(rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.DATA));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with the requested columns, so every lookup finds no
            // existing row.
            return new MatrixCursor(projection);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and reports that no row was updated.
            return 0;
        }
    }

    /** The intent that opened the list last, for the player to receive the list's result. */
    static Intent listIntent;

    /** Opens the naat list from the player's menu, as the user does. */
    static NaatsListActivity openList(MainActivity main) {
        // Clicking the view tagged "11" shows the sliding menu, and its Tracks item then starts
        // the list.
        tagged(main, "11").performClick();
        main.findViewById(R.id.Tracks_menu_textView).performClick();
        // The intent is also kept in listIntent because receiveResult needs the same intent the
        // player started in order to route the list's result back to it.
        Intent open = listIntent = shadowOf(main).getNextStartedActivity();
        NaatsListActivity list = Robolectric.buildActivity(NaatsListActivity.class, open).setup().get();
        // populateItems lays out the rows, and without it getChildAt has no rows to return.
        shadowOf(list.songListView).populateItems();
        return list;
    }

    static View row(NaatsListActivity list, int position) {
        ListView view = list.songListView;
        // getChildAt counts only the rows that are laid out, so the adapter position is shifted by
        // the first visible one. With the list at its top, position 2 is child 2.
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    static int icon(View row) {
        // Gives the resource the row's ImageView drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView_tracks)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsIconsAndPlaysADownloadedNaatOrOffersTheDownload() throws Exception {
        // Index 2 is treated as downloaded, as the icons below confirm, and every other naat is
        // not.
        downloaded(2);
        MainActivity main = startMain().get();
        NaatsListActivity list = openList(main);
        // The list holds 67 naats, the same total as the "x/67" counter on the player.
        assertEquals(67, list.songListView.getCount());
        assertEquals(R.drawable.icon_naat_not_downloaded, icon(row(list, 0)));
        assertEquals(R.drawable.downloaded_naat, icon(row(list, 2)));

        // Row 0 is not downloaded, so the click starts the download dialog with position 0 and
        // plays nothing.
        shadowOf(list.songListView).performItemClick(0);
        Intent dialog = shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(0, dialog.getIntExtra("POSITION", -1));

        // Row 2 is downloaded, so the click records an analytics event whose action field (&ea) is
        // the title "Naat 3", then finishes the list with RESULT_OK.
        shadowOf(list.songListView).performItemClick(2);
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).newTracker("UA-00000000-0").getHits();
        assertEquals("Naat 3", hits.get(hits.size() - 1).get("&ea"));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Feeds that result to MainActivity as if the list had returned. Position 2 is then played
        // and shown one-based as 3/67.
        shadowOf(main).receiveResult(listIntent, Activity.RESULT_OK, new Intent());
        assertPlays(main, "Naat 3", "3/67");
    }

    @Test
    public void rowMenuSetsTheRingtoneSharesAndAddsToAPlaylist() throws Exception {
        downloaded(2);
        MainActivity main = startMain().get();
        // A playlist must exist before the third row-menu item has one to offer.
        DownloadDatabase db = new DownloadDatabase(app).open();
        db.insertPlaylist("Favourites");
        db.close();
        NaatsListActivity list = openList(main);
        View menu = row(list, 2).findViewById(R.id.spinnerstate);
        assertEquals(View.VISIBLE, menu.getVisibility());

        // From here on, MediaStore resolves to LegacyMediaStore, so the ringtone step below
        // inserts its row there.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        menu.performClick();
        // Item 0 of the row menu sets the naat as the ringtone. A non-null default ringtone uri
        // afterwards shows that the setting was stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("New Ringtone Set", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_RINGTONE);
        assertTrue(ringtone != null);

        menu.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Item 1 shares through a chooser whose EXTRA_INTENT carries the send intent. The streamed
        // file is a copy named naat.mp3 at the root of external storage, NAAT_BYTES long.
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File copy = new File(Environment.getExternalStorageDirectory(), "naat.mp3");
        assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(NAAT_BYTES, copy.length());

        menu.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 lists the playlists, and choosing the first one (Favourites) adds the naat.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Naat Added in Playlist", ShadowToast.getTextOfLatestToast());
        menu.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Adding the same naat to the same playlist a second time is refused with a different
        // toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Naat Already Exist", ShadowToast.getTextOfLatestToast());
    }
}
