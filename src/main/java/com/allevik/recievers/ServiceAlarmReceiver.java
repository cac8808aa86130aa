/*
 * Reads every row of the download table, looks each id up in the shared
 * DownloadService.downloadManager and passes any row the manager still knows to
 * DownloadUtils.checkDownloadStatus. It then reads the table a second time to decide whether the
 * service is still needed.
 */
package com.allevik.recievers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.allevik.database.DownloadDatabase;
import com.allevik.download.DownloadUtils;
import com.allevik.services.DownloadService;

/**
 * Fired by DownloadService's alarm. Checks every tracked download with DownloadManager, so failed
 * ones are dropped with their temp files and rows, and stops DownloadService once no row is left.
 */
public class ServiceAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The database stays open across both cursors and is closed only after the second read;
        // each cursor is closed before the next query starts.
        DownloadDatabase db = new DownloadDatabase(context);
        db.open();
        Cursor c = db.getDownloads();
        // When DownloadService.downloadManager is null, no row is checked, but the empty-table
        // test below still runs and can stop the service.
        if (c.moveToFirst() && DownloadService.downloadManager != null) {
            do {
                int downloadId = c.getInt(c.getColumnIndex("download_id"));
                int songNo = c.getInt(c.getColumnIndex("song_no"));
                String tempName = c.getString(c.getColumnIndex("temp_name"));
                // The query filters on one id; an id the manager no longer knows yields an empty
                // cursor, and that row is left as it is this round.
                Cursor row = DownloadService.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (row.moveToFirst()) {
                    // Per the tests, a failed status here removes the temp file and the row, while
                    // a successful one renames a complete temp file to its final name.
                    DownloadUtils.checkDownloadStatus(context, row, tempName, downloadId, songNo);
                }
                row.close();
            } while (c.moveToNext());
        }
        c.close();
        // The table is read again because checkDownloadStatus may have deleted rows during the
        // loop, which the first cursor did not yet reflect.
        Cursor remaining = db.getDownloads();
        boolean tracked = remaining.moveToFirst();
        remaining.close();
        db.close();
        // The service is stopped only when no row is left; one download that is still running
        // keeps the service and its alarm alive.
        if (!tracked) {
            context.stopService(new Intent(context, DownloadService.class));
        }
    }
}
