/*
 * Gives access to a prebuilt SQLite database shipped as the asset download_db_naat, holding a
 * downloads table, a playlists table and a table linking songs to playlists. The helper creates no
 * schema, so ensureDatabaseCopied must copy the asset into the app's database path before open()
 * is called. open() then stores the writable handle that every insert, query, update and delete
 * uses; before it runs that handle is null. A SharedPreferences flag records that the copy has
 * been done. Public column-name fields let callers read returned cursors by name; two of them
 * share the value song_name because both tables use it.
 */
package com.allevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadDatabase {
    private final Context context;

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Column names must match the schema inside the asset file exactly, since nothing here creates
     * the tables.
     */
    public String idColumn;
    public String downloadIdColumn;
    public String songNoColumn;
    public String downloadSongNameColumn;
    public String tempNameColumn;

    public String playlistIdColumn;
    public String songIdColumn;
    public String linkPlaylistIdColumn;
    public String playlistSongNameColumn;
    public String playlistNameColumn;
    public String songPathColumn;
    public String songDurationColumn;

    private String downloadTable;
    private String playlistsTable;
    private String playlistSongsTable;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public DownloadDatabase(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context);

        prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        idColumn = "_id";
        downloadSongNameColumn = "song_name";
        songNoColumn = "song_no";
        downloadIdColumn = "download_id";
        tempNameColumn = "temp_name";
        playlistIdColumn = "p_id";
        playlistNameColumn = "p_name";
        songIdColumn = "song_id";
        linkPlaylistIdColumn = "playlist_id";
        playlistSongNameColumn = "song_name";
        songPathColumn = "song_path";
        songDurationColumn = "song_durration";
        downloadTable = "tbl_downloads";
        playlistsTable = "playlists";
        playlistSongsTable = "playlists_songs";
    }

    /**
     * Creates an empty file if none exists, so run ensureDatabaseCopied first or the tables will
     * be absent.
     */
    public DownloadDatabase open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with empty onCreate and onUpgrade: the helper only opens the file, and the
            // schema comes entirely from the asset copy.
            super(context, "download_db_naat", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * If a file exists but the "data_base" flag is absent, the asset is copied over it once and
     * the flag is stored. If no file exists, getWritableDatabase creates one so the path exists,
     * then the asset overwrites it and the flag is stored too, so no later call copies again.
     */
    public void ensureDatabaseCopied() throws IOException {
        if (databaseExists()) {
            if (!prefs.contains("data_base")) {
                copyDatabaseFromAssets();
                prefsEditor.putBoolean("data_base", true);
                prefsEditor.commit();
            }
        } else {
            dbHelper.getWritableDatabase();
            try {
                copyDatabaseFromAssets();
                prefsEditor.putBoolean("data_base", true);
                prefsEditor.commit();
            } catch (IOException e) {
                // An IOException in this branch is rethrown as an Error, while the branch above
                // lets it propagate as IOException.
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Probes for the database by opening it read-only; an SQLiteException, thrown when the file is
     * absent or cannot be opened, counts as not existing.
     */
    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {
            File dbFile = context.getDatabasePath("download_db_naat");
            String myPath = dbFile.getPath();
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            // database don't exist yet.

        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }

    /**
     * Overwrites the database file with the asset byte for byte in 1 KB chunks; a 5 000-byte
     * asset, for example, is written as four 1024-byte chunks and one of 904 bytes when each read
     * fills the buffer.
     */
    public void copyDatabaseFromAssets() throws IOException {
        File dbFile = context.getDatabasePath("download_db_naat");
        String dbPath = dbFile.getPath();
        // Open your local db as the input stream
        InputStream myInput = context.getAssets().open("download_db_naat");
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(dbPath);

        // transfer bytes from the input file to the output file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);

        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public long insertDownload(int downloadId, int songNo, String songName, String tempName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(downloadIdColumn, downloadId);
        initialValues.put(songNoColumn, songNo);
        initialValues.put(downloadSongNameColumn, songName);
        initialValues.put(tempNameColumn, tempName);
        // insert returns the new row ID, or -1 if the row could not be inserted.
        return database.insert(downloadTable, null, initialValues);
    }

    public long insertPlaylist(String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(playlistNameColumn, name);
        return database.insert(playlistsTable, null, initialValues);
    }

    public long insertPlaylistSong(int pId, String songName, String songPath, String durration) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(linkPlaylistIdColumn, pId);
        initialValues.put(playlistSongNameColumn, songName);
        initialValues.put(songPathColumn, songPath);
        initialValues.put(songDurationColumn, durration);
        return database.insert(playlistSongsTable, null, initialValues);
    }

    /**
     * Returns all playlists; like every cursor here, the caller owns it and must close it.
     */
    public Cursor getPlaylists() {
        String[] columns = {playlistIdColumn, playlistNameColumn};
        Cursor c = database.query(playlistsTable, columns, null, null, null, null, null);
        return c;
    }

    public Cursor searchPlaylists(String search) {
        String[] columns = {playlistIdColumn, playlistNameColumn};
        // The argument is bound to LIKE as given, so callers must add % for a substring match,
        // e.g. "%morning%"; SQLite's LIKE ignores case for ASCII letters.
        Cursor c = database.query(playlistsTable, columns, playlistNameColumn + " Like? ", new String[]{search}, null, null, null, null);
        return c;
    }

    public Cursor getPlaylistSongs(int pId) {
        String[] columns = {songIdColumn, linkPlaylistIdColumn, playlistSongNameColumn, songPathColumn, songDurationColumn};
        // pId is an int, so the WHERE text reads e.g. playlist_id = 7.
        Cursor c = database.query(playlistSongsTable, columns, linkPlaylistIdColumn + " = " + pId, null, null, null, null, null);
        return c;
    }

    /**
     * column goes into the WHERE text as given, so deleteDownload(downloadIdColumn, 42) removes
     * rows where download_id=42; returns true if at least one row was removed.
     */
    public boolean deleteDownload(String column, long id) {
        return database.delete(downloadTable, column + "=" + id, null) > 0;
    }

    public boolean deletePlaylist(String name) {
        // Removes every playlist whose name matches the LIKE pattern, not just the first.
        return database.delete(playlistsTable, playlistNameColumn + " Like? ", new String[]{name}) > 0;
    }

    public boolean deletePlaylistSong(int pId, String name) {
        // Both conditions must hold, so only the named song within playlist pId is removed.
        return database.delete(playlistSongsTable, linkPlaylistIdColumn + "=" + pId + " AND " + playlistSongNameColumn + " Like? ", new String[]{name}) > 0;
    }

    public boolean deletePlaylistSongs(int pId) {
        // Clears all song links of one playlist; returns false when it had none.
        return database.delete(playlistSongsTable, linkPlaylistIdColumn + "=" + pId, null) > 0;
    }

    public Cursor getDownloads() {
        String[] columns = {idColumn, downloadIdColumn, songNoColumn, downloadSongNameColumn, tempNameColumn};
        Cursor c = database.query(downloadTable, columns, null, null, null, null, null);
        return c;
    }

    public boolean renamePlaylist(String newValue, String key) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(playlistNameColumn, newValue);
        // Renames every playlist whose name matches key under LIKE; returns true if any row
        // changed.
        return (database.update(playlistsTable, contentValues, playlistNameColumn + " Like? ", new String[]{key})) > 0;
    }
}
