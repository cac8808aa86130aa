/*
 * Walks through the playlist screens. openPlaylists reaches PlaylistActivity through the sliding
 * menu, openPlaylist clicks one of its rows to build PlaylistSpecificActivity, and insertPlaylist
 * fills DownloadDatabase directly. answer, rowMenu and longPress act on the latest AlertDialog, a
 * row's menu or a row touched by hand, and item reads the adapter's string at a position.
 * PlaylistActivity keeps its listView and emptyText in static fields, which the helpers read
 * without holding the instance. The tests check toasts, list contents and database rows after each
 * step.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.GlobalClass;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Playlists, a playlist's songs, and adding tracks. */
public class PlaylistJobsTest extends AppTestBase {

    static PlaylistActivity openPlaylists(MainActivity main) {
        // Clicking the view tagged "11" shows the sliding menu, and its Playlists item starts
        // PlaylistActivity from the intent used below.
        tagged(main, "11").performClick();
        main.findViewById(R.id.Playlists_menu_textView).performClick();
        return Robolectric.buildActivity(PlaylistActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static ActivityController<PlaylistSpecificActivity> openPlaylist(PlaylistActivity playlists, int position) {
        // listView is static, so the click goes to the list of whichever PlaylistActivity set that
        // field last.
        shadowOf(PlaylistActivity.listView).performItemClick(position);
        Intent open = shadowOf(playlists).getNextStartedActivity();
        // Returns the controller rather than the activity, so a test can pause and resume the
        // screen.
        return Robolectric.buildActivity(PlaylistSpecificActivity.class, open).setup();
    }

    static int insertPlaylist(GlobalClass app, String name, String... songs) {
        DownloadDatabase db = new DownloadDatabase(app).open();
        // The new row id, narrowed to int for insertPlaylistSong.
        int id = (int) db.insertPlaylist(name);
        for (String song : songs) {
            // The tests only ever compare the title, the second argument.
            db.insertPlaylistSong(id, song, "", "0");
        }
        db.close();
        return id;
    }

    static void answer(String text, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the dialog untouched, for confirm dialogs that have no field.
        // Otherwise the dialog's view must be an EditText or the cast fails.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        // Lets the work queued by the click run, so the caller sees its result.
        idle(0);
    }

    static void rowMenu(int position, int item) {
        // The rows are laid out first, since getChildAt returns only created rows. position is a
        // child index, so this assumes the list is not scrolled.
        shadowOf(PlaylistActivity.listView).populateItems();
        PlaylistActivity.listView.getChildAt(position).findViewById(R.id.spinnerstate).performClick();
        // item picks the menu entry: in these tests 0 renames and 1 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The user holds a finger on the row, then lifts it. */
    static void longPress(ListView list, int position) {
        View row = list.getChildAt(position);
        // The touch lands at the middle of the row in list coordinates: x is half the row's width,
        // and y is its top plus half its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for the tap and long-press timeouts, plus a 100 ms margin, lets the long-press
        // check fire before the finger is lifted.
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    static String item(ListView list, int position) {
        // The adapters here hold String items; any other item type fails the cast.
        return (String) list.getAdapter().getItem(position);
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeletedWithTheirSongs() {
        PlaylistActivity playlists = openPlaylists(startMain().get());
        assertEquals(View.VISIBLE, PlaylistActivity.emptyText.getVisibility());

        // Img_layout567 opens the create dialog, and an empty name is refused with a toast.
        tap(playlists, R.id.Img_layout567);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter any Playlist name", ShadowToast.getTextOfLatestToast());
        tap(playlists, R.id.Img_layout567);
        answer("Favourites", DialogInterface.BUTTON_POSITIVE);
        assertEquals("New Playlist Created", ShadowToast.getTextOfLatestToast());
        assertEquals("Favourites", item(PlaylistActivity.listView, 0));
        assertEquals(View.GONE, PlaylistActivity.emptyText.getVisibility());
        tap(playlists, R.id.Img_layout567);
        // A name that already exists is refused, so the list still has one row.
        answer("Favourites", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist Already Exist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PlaylistActivity.listView.getCount());

        // Row menu item 0 renames the playlist, and an empty new name is refused.
        rowMenu(0, 0);
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Playlist name not empty please rename again", ShadowToast.getTextOfLatestToast());
        rowMenu(0, 0);
        answer("Sufi", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sufi", item(PlaylistActivity.listView, 0));

        DownloadDatabase db = new DownloadDatabase(app).open();
        Cursor playlist = db.getPlaylists();
        playlist.moveToFirst();
        // Column 0 of the playlist cursor is read as the playlist's id. A song is then added
        // straight to the database, so the test can see that deleting the playlist takes its songs
        // with it.
        int id = playlist.getInt(0);
        db.insertPlaylistSong(id, "Naat 3", "", "0");
        db.close();
        rowMenu(0, 1);
        // Row menu item 1 asks before deleting, and the negative button keeps the playlist.
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, PlaylistActivity.listView.getCount());
        rowMenu(0, 1);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, PlaylistActivity.listView.getCount());
        assertEquals(View.VISIBLE, PlaylistActivity.emptyText.getVisibility());
        // db was closed above and is opened again to confirm that the playlist's songs are gone.
        assertEquals(0, db.open().getPlaylistSongs(id).getCount());
    }

    @Test
    public void aPlaylistsSongsAreDeletedOnALongPressAndPlayedInPlaylistMode() throws Exception {
        downloaded(2);
        downloaded(4);
        MainActivity main = startMain().get();
        // Naat 3 and Naat 5 (indices 2 and 4) are downloaded, while Naat 7 is in the playlist
        // without being downloaded.
        insertPlaylist(app, "Favourites", "Naat 3", "Naat 5", "Naat 7");
        PlaylistActivity playlists = openPlaylists(main);
        PlaylistSpecificActivity songs = openPlaylist(playlists, 0).get();
        ListView list = songs.songList;
        assertEquals(3, list.getCount());

        // A real long press on row 2 asks before deleting. The negative button keeps all three
        // songs and starts nothing.
        longPress(list, 2);
        answer(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, list.getCount());
        assertFalse(songs.isFinishing());
        assertNull(shadowOf(songs).getNextStartedActivity());
        // This time the same long click is delivered through the listener itself.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // Deleting row 2 (Naat 7) leaves Naat 3 and Naat 5, in that order.
        assertEquals(2, list.getCount());
        assertEquals("Naat 5", item(list, 1));

        // Clicking a song finishes the player and the playlists screen, then starts a new
        // MainActivity over the playlist's songs only, so Naat 5 shows as 2/2.
        shadowOf(list).performItemClick(1);
        assertTrue(main.isFinishing());
        assertTrue(playlists.isFinishing());
        MainActivity player = Robolectric.buildActivity(MainActivity.class, shadowOf(songs).getNextStartedActivity())
                .setup().get();
        assertPlays(player, "Naat 5", "2/2");

        // Next from the last playlist song wraps to its first, Naat 3 at 1/2, rather than moving
        // through the full list.
        tap(player, R.id.btnNext);
        assertPlays(player, "Naat 3", "1/2");
    }

    @Test
    public void tracksListsTheDownloadedNaatsAndAddsOneToAChosenPlaylist() throws Exception {
        downloaded(1);
        downloaded(3);
        MainActivity main = startMain().get();
        insertPlaylist(app, "Favourites");
        ActivityController<PlaylistSpecificActivity> songs = openPlaylist(openPlaylists(main), 0);
        // Img_layout678 opens TracksActivity, which lists only downloaded naats. Indices 1 and 3
        // are downloaded, so row 1 is Naat 4.
        tap(songs.get(), R.id.Img_layout678);
        TracksActivity tracks = Robolectric.buildActivity(TracksActivity.class,
                shadowOf(songs.get()).getNextStartedActivity()).setup().get();
        assertEquals(2, tracks.trackList.getCount());
        assertEquals("Naat 4", item(tracks.trackList, 1));

        // A track click shows the playlist chooser, and item 0 is Favourites.
        shadowOf(tracks.trackList).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Naat Added in Playlist", ShadowToast.getTextOfLatestToast());
        shadowOf(tracks.trackList).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Naat Already Exist", ShadowToast.getTextOfLatestToast());

        // After a pause and resume, the playlist screen shows the song that was added while
        // TracksActivity was in front.
        songs.pause().resume();
        assertEquals("Naat 4", item(songs.get().songList, 0));
    }
}
