/*
 * Fetches single audio files and one zip archive through the system DownloadManager, keeping a
 * DownloadDatabase row for each pending download, keyed by its download id. Requests arrive as
 * start intents or "downloading_broadcast" broadcasts, and both go through startDownloadFromIntent
 * and enqueueDownload. When the system reports a finished download, the receiver renames a single
 * file or starts an UnzipTask for the archive, then deletes the row. The service stops itself once
 * no rows remain and no unzip is running. Outcomes go out as "complete_broadcast" intents, and a
 * repeating alarm is scheduled on every start.
 */
package com.allevik.services;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.allevik.database.DownloadDatabase;
import com.allevik.download.DownloadUtils;
import com.allevik.listeners.UnzipListener;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.allevik.recievers.ServiceAlarmReceiver;
import com.allevik.unzip.UnzipTask;

import java.io.File;
import java.util.Calendar;

public class DownloadService extends Service implements UnzipListener
{
    /**
     * Static so that DownloadUtils.checkDownloadStatus can remove failed downloads through it. It
     * is assigned in onCreate, onStartCommand and enqueueDownload, and is null until this service
     * has been created.
     */
    public static DownloadManager downloadManager;
    private long downloadId;
    /**
     * scheduleAlarm and cancelAlarm use the same request code, so both build a matching
     * PendingIntent.
     */
    private int alarmRequestCode = 1234;
    /**
     * True from the start of an UnzipTask until onUnzipComplete; while it is set, an empty
     * download table does not stop the service.
     */
    private boolean isUnzipping = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        IntentFilter completeFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, completeFilter);

        IntentFilter downloadingFilter = new IntentFilter("downloading_broadcast");
        registerReceiver(downloadingReceiver, downloadingFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i("Service", "onStartCommand");

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        try
        {
            // Rescheduling on every start replaces the earlier alarm, because the PendingIntent
            // matches on component and request code.
            scheduleAlarm();

            // A START_STICKY restart can deliver a null intent, which then only reschedules the
            // alarm.
            if (intent != null)
            {
                startDownloadFromIntent(intent);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    public void scheduleAlarm()
    {
        // Set the alarm here.
        Calendar cal = Calendar.getInstance();
        // The first alarm fires 5 seconds from now and then every 10 seconds, waking the device
        // because of RTC_WAKEUP.
        cal.add(Calendar.SECOND, 5);

        Intent intent = new Intent(getApplicationContext(), ServiceAlarmReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(getApplicationContext(), alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), (10 * 1000), pIntent);
    }

    public void cancelAlarm()
    {
        Intent intent = new Intent(getApplicationContext(), ServiceAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), alarmRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
        sender.cancel();
    }


    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This system broadcast arrives for finished downloads whether or not they succeeded.
            // An id that matches no row, or the -1 default for a missing extra, leaves dbRowId at
            // -1.
            long downloadedFileID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            int dbRowId = -1;
            int audioNumber = -1;
            String audioName = "";
            String tempName = "";

            DownloadDatabase db = new DownloadDatabase(getApplicationContext());
            db.open();

            Cursor c = db.getDownloads();
            if (c.moveToFirst())
            {
                do
                {
                    // Download ids are stored as int, so the long id is narrowed here the same way
                    // enqueueDownload narrows it before inserting.
                    if (c.getInt(c.getColumnIndex("download_id")) == (int) downloadedFileID)
                    {
                        dbRowId = c.getInt(c.getColumnIndex("_id"));
                        audioNumber = c.getInt(c.getColumnIndex("song_no"));
                        audioName = c.getString(c.getColumnIndex("song_name"));
                        tempName = c.getString(c.getColumnIndex("temp_name"));
                        break;
                    }
                }
                while (c.moveToNext());
            }
            c.close();

            if (dbRowId != -1)
            {
                // Any song_name without ".mp3" is treated as the archive.
                boolean needUnzip = !audioName.contains(".mp3");

                if (!needUnzip)
                {
                    // Moves the temp file to the stored song_name inside storageDir and reports
                    // success with FROM set to "surah".
                    DownloadUtils.renameFile(tempName, audioName);

                    Log.e("On Service", "Downloading Complete");

                    sendCompleteBroadcast(true, "surah", audioName, audioNumber);
                }
                else
                {
                    // Set before the task starts so the stop check below keeps the service alive;
                    // onUnzipComplete clears it and runs its own stop check.
                    isUnzipping = true;
                    UnzipTask unzipTask = new UnzipTask();
                    unzipTask.setCallback(DownloadService.this);
                    unzipTask.execute();
                }
            }

            // Runs whether or not a row matched; with no match the id passed is -1.
            db.deleteDownload("_id", dbRowId);

            Cursor cc = db.getDownloads();
            // The same stop logic runs after a failed enqueue. Rows left keep the service running.
            // An empty table stops it, unless an unzip is running, in which case only the alarm is
            // cancelled.
            if (cc.moveToFirst())
            {
                // Do Nothing
            }
            else if (!isUnzipping)
            {
                Log.e("On Service", "stopSelf");
                stopSelf();
            }
            else if (!cc.moveToFirst() && isUnzipping)
                cancelAlarm();

            cc.close();
            db.close();
        }
    };

    /**
     * Lets callers add downloads to a service that is already running, by broadcasting
     * "downloading_broadcast" with the same extras a start intent carries.
     */
    private BroadcastReceiver downloadingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                startDownloadFromIntent(intent);
            }
        }
    };

    public void startDownloadFromIntent(Intent intent)
    {
        if (AppConstants.apiBaseUrl == null || AppConstants.zipUrl == null)
            ((GlobalClass) getApplication()).updateApiUrls();

        String displayName = intent.getStringExtra("NAME");
        int position = intent.getIntExtra("POSITION", -1);
        String fileName = intent.getStringExtra("ANAME");
        // Rejecting names that contain path parts keeps the temp file, "temp_" plus the name,
        // inside storageDir.
        if (!isPlainFileName(fileName))
        {
            Log.w("Audio Name", "Invalid file name");
            return;
        }
        String tempName = "temp_" + fileName;
        String url = "";

        // Positions above 66 download the single zip archive and ignore fileName. Lower positions,
        // including a missing POSITION of -1, fetch apiBaseUrl + fileName. For example, "a.mp3" at
        // position 3 downloads apiBaseUrl + "a.mp3" into "temp_a.mp3".
        if (position > 66)
        {
            url = AppConstants.zipUrl;
        }
        else
        {
            url = AppConstants.apiBaseUrl + fileName;
        }

        if (!url.equals(""))
        {
            Log.i("Audio Name", displayName);
            Log.i("Temp Audio Name", tempName);
            Log.i("Audio Url", url);

            enqueueDownload(position, displayName, fileName, tempName, url);
        }
    }

    /**
     * Accepts only a bare name. "a.mp3" passes, while "dir/a.mp3" fails because File.getName
     * returns "a.mp3". Backslashes, ".", ".." and null or empty names are rejected too.
     */
    private static boolean isPlainFileName(String name)
    {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
    }

    /**
     * Requests storageDir/tempName over Wi-Fi or mobile data, but not while roaming. The row is
     * inserted only after enqueue succeeds, because it needs the id that enqueue returns.
     */
    public void enqueueDownload(int position, String displayName, String fileName, String tempName, String url)
    {
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadDatabase db = new DownloadDatabase(getApplicationContext());
        db.open();

        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle("Downloading . . . ");
        request.setDescription(displayName);
        // DownloadUtils looks for these files in AppConstants.storageDir, so the file goes there.
        request.setDestinationUri(Uri.fromFile(new File(AppConstants.storageDir, tempName)));

        try
        {
            downloadId = downloadManager.enqueue(request);
            Log.i("New Download", String.valueOf(downloadId));

            db.insertDownload((int) downloadId, position, fileName, tempName);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // On failure no row is inserted; a failure broadcast goes out and the same stop check
            // as in the completion receiver runs.
            sendCompleteBroadcast(false, fileName, displayName, position);
            Cursor c = db.getDownloads();
            if (c.moveToFirst())
            {
                // Do Nothing
            }
            else if (!isUnzipping)
            {
                Log.e("On Service", "stopSelf");
                stopSelf();
            }
            else if (!c.moveToFirst() && isUnzipping)
                cancelAlarm();
            c.close();
        }

        db.close();
    }

    @Override
    public void onDestroy()
    {
        cancelAlarm();

        DownloadDatabase db = new DownloadDatabase(getApplicationContext());
        db.open();

        Cursor chkCursor = db.getDownloads();
        // Each pending download is removed from DownloadManager and its file verified. A file that
        // already reached full size is renamed and kept before deleteTempFiles below clears
        // whatever is left.
        if (chkCursor.moveToFirst())
        {
            do
            {
                int dwnID = chkCursor.getInt(chkCursor.getColumnIndex("download_id"));
                final int audioNumber = chkCursor.getInt(chkCursor.getColumnIndex("song_no"));
                final String tempName = chkCursor.getString(chkCursor.getColumnIndex("temp_name"));

                downloadManager.remove(dwnID);

                DownloadUtils.verifyDownloadedFile(getApplicationContext(), tempName, audioNumber);

            } while (chkCursor.moveToNext());
        }
        chkCursor.close();
        db.close();

        // unregisterReceiver throws when a receiver is not registered; the exception is logged so
        // that cleanup continues.
        try
        {
            unregisterReceiver(downloadingReceiver);
            unregisterReceiver(downloadCompleteReceiver);
        }
        catch (Exception E)
        {
            E.printStackTrace();
        }

        DownloadUtils.deleteTempFiles();

        super.onDestroy();
        Log.d("Service", "onDestroy");
    }

    /**
     * Called when the UnzipTask finishes. Clears the global unzipRunning flag, reports the status
     * with FROM set to "zip" and position -1, and stops the service if no rows remain. isUnzipping
     * is cleared last.
     */
    @Override
    public void onUnzipComplete(boolean uStatus)
    {
        ((GlobalClass) getApplication()).unzipRunning = false;
        sendCompleteBroadcast(uStatus, "zip", "", -1);

        DownloadDatabase db = new DownloadDatabase(getApplicationContext());
        db.open();

        Cursor cc = db.getDownloads();
        if (cc.moveToFirst())
        {
            // Do Nothing
        }
        else
        {
            Log.e("On unzipStatus", "stopSelf");
            stopSelf();
        }

        cc.close();
        db.close();
        isUnzipping = false;
    }

    /**
     * Sends "complete_broadcast" with the STATUS, FROM, NAME and POSITION extras, using whatever
     * values each caller passes in.
     */
    public void sendCompleteBroadcast(boolean chk, String from, String audioName, int audioNumber)
    {
        Intent intent = new Intent("complete_broadcast");
        intent.putExtra("STATUS", chk);
        intent.putExtra("FROM", from);
        intent.putExtra("NAME", audioName);
        intent.putExtra("POSITION", audioNumber);
        sendBroadcast(intent);
    }
}
