/*
 * Exercises the playlist tables of DownloadDatabase on the copied asset database: creating
 * playlists and songs, listing them, whole-name search, renaming and deleting. It also checks that
 * copying the asset a second time leaves an existing database in place.
 */
package com.allevik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sellerex.naats.AppTestBase;

import org.junit.Test;

public class DownloadDatabaseTest extends AppTestBase {

    @Test
    public void playlistQueriesReadTheColumnsTheScreensUse() throws Exception {
        DownloadDatabase db = new DownloadDatabase(app).open();
        db.ensureDatabaseCopied();
        // insertPlaylist returns a long row id; it is cast so it compares with the cursor's
        // getInt.
        int favourites = (int) db.insertPlaylist("Favourites");
        int sufi = (int) db.insertPlaylist("Sufi");
        db.insertPlaylistSong(favourites, "Naat 3", "naat_3.mp3", "0");

        Cursor playlists = db.getPlaylists();
        assertTrue(playlists.moveToFirst());
        // In playlist rows, column 0 is the id and column 1 the name; in song rows, column 2 holds
        // the title.
        assertEquals(favourites, playlists.getInt(0));
        assertEquals("Favourites", playlists.getString(1));
        Cursor songs = db.getPlaylistSongs(favourites);
        assertTrue(songs.moveToFirst());
        assertEquals("Naat 3", songs.getString(2));
        assertEquals(0, db.getPlaylistSongs(sufi).getCount());

        // names match whole, ignoring case
        assertEquals(1, db.searchPlaylists("favourites").getCount());
        assertEquals(0, db.searchPlaylists("Fav").getCount());

        // renamePlaylist takes the new name first, then the old one.
        assertTrue(db.renamePlaylist("Sufi Naats", "Sufi"));
        assertEquals(1, db.searchPlaylists("Sufi Naats").getCount());
        assertTrue(db.deletePlaylistSong(favourites, "Naat 3"));
        assertEquals(0, db.getPlaylistSongs(favourites).getCount());
        assertTrue(db.deletePlaylist("Favourites"));
        // Favourites is deleted after its only song has gone, so just the renamed Sufi Naats is
        // left.
        assertEquals(1, db.getPlaylists().getCount());
        db.close();
    }

    @Test
    public void theAssetIsCopiedOnceWhenNoDatabaseFileExists() throws Exception {
        DownloadDatabase db = new DownloadDatabase(app);
        db.ensureDatabaseCopied();
        db.open().insertPlaylist("Favourites");
        db.close();
        // The file written by the first call is kept, so the playlist inserted in between
        // survives; a fresh copy of the asset would bring the count back to zero, as the first
        // test shows the asset has no playlists.
        db.ensureDatabaseCopied();
        assertEquals(1, db.open().getPlaylists().getCount());
        db.close();
    }
}
