/*
 * Checks how DownloadUtils judges a temp file by comparing its size with NAAT_BYTES. A file of
 * exactly that size is renamed to its final name and untracked. A short or missing file is
 * untracked, and a long one keeps its temp name and its row. trackedSongs reads the download table
 * to show which positions are still tracked.
 */
package com.allevik.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.sellerex.naats.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtilsTest extends AppTestBase {

    /**
     * Column 2 of a download row is the song position; the cursor starts before the first row, so
     * moveToNext visits every row.
     */
    private List<Integer> trackedSongs() {
        List<Integer> songs = new ArrayList<>();
        Cursor rows = new DownloadDatabase(app).open().getDownloads();
        while (rows.moveToNext()) {
            songs.add(rows.getInt(2));
        }
        return songs;
    }

    /**
     * Positions are zero-based and file numbers one-based, so position 0 maps to temp_naat_1.mp3.
     */
    private File temp(int position) {
        return new File(AppConstants.storageDir, "temp_naat_" + (position + 1) + ".mp3");
    }

    @Test
    public void aDownloadCountsOnlyAtItsExactSize() throws Exception {
        DownloadDatabase db = new DownloadDatabase(app).open();
        db.ensureDatabaseCopied();
        // Four rows with download ids 10 to 13 for positions 0 to 3; temp(3) is never written, so
        // position 3 is the missing-file case.
        for (int position = 0; position < 4; position++) {
            db.insertDownload(position + 10, position, "naat_" + (position + 1) + ".mp3", temp(position).getName());
        }
        db.close();
        writeFile(temp(0), NAAT_BYTES);
        writeFile(temp(1), NAAT_BYTES - 1);
        writeFile(temp(2), NAAT_BYTES + 1);

        // complete: renamed and no longer tracked
        assertTrue(DownloadUtils.verifyDownloadedFile(app, temp(0).getName(), 0));
        assertTrue(new File(AppConstants.storageDir, "naat_1.mp3").exists());
        // short: deleted and no longer tracked
        assertFalse(DownloadUtils.verifyDownloadedFile(app, temp(1).getName(), 1));
        assertFalse(temp(1).exists());
        // long: kept under its temp name and still tracked
        assertFalse(DownloadUtils.verifyDownloadedFile(app, temp(2).getName(), 2));
        assertTrue(temp(2).exists());
        // missing: no longer tracked
        assertFalse(DownloadUtils.verifyDownloadedFile(app, temp(3).getName(), 3));
        // Only position 2, the file one byte too long, is still tracked.
        assertEquals(List.of(2), trackedSongs());

        // a naat about to play that is too long is deleted
        File played = new File(AppConstants.storageDir, "naat_3.mp3");
        writeFile(played, NAAT_BYTES + 1);
        // isDownloadComplete judges a final file by the same exact size; naat_1.mp3 passes because
        // verifyDownloadedFile renamed the exact-size temp file above.
        assertFalse(DownloadUtils.isDownloadComplete(app, played.getName(), 2));
        assertFalse(played.exists());
        assertTrue(DownloadUtils.isDownloadComplete(app, "naat_1.mp3", 0));
    }
}
