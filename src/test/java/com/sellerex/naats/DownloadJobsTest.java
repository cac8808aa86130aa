/*
 * Plays the host's part in downloads. It starts DownloadService from the intents the app records
 * and sets request statuses on the shadow DownloadManager. It also sends ACTION_DOWNLOAD_COMPLETE
 * and fires the service's alarm. The tests follow a download from DownloadDialogActivity through
 * the download table and DownloadManager to the renamed file or the unzipped collection. They also
 * cover the alarm's removal of failed downloads and the service's own cleanup when destroyed.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Button;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.allevik.services.DownloadService;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Downloads through DownloadService and DownloadManager. */
public class DownloadJobsTest extends AppTestBase {
    /** The size file_size_array gives the collection zip. */
    static final int ZIP_BYTES = 417008000;

    /** The host's part of startService: it creates the service and hands it the intent. */
    static ServiceController<DownloadService> hostStarts(Intent intent) {
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // create() followed by startCommand(0, 1) matches onCreate and then onStartCommand with
        // start id 1.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    ShadowDownloadManager downloads() {
        // The shadow keeps every enqueued request by id, so tests can read its URI and destination
        // and set its status.
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The host's download manager has written the file and says so. */
    void hostFinishes(long downloadId) {
        // Sent app-wide so the receiver registered by the service handles it; idle(0) runs the
        // delivery on the main looper before returning.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        idle(0);
    }

    /** The host fires DownloadService's repeating alarm. */
    void hostFiresTheAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The only alarm scheduled is the service's repeating one; firing it sends its
        // PendingIntent, which reaches ServiceAlarmReceiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle(0);
    }

    Cursor trackedRows() {
        // In these rows, column 1 is the DownloadManager id, column 2 the song position and column
        // 3 the final file name.
        return new DownloadDatabase(app).open().getDownloads();
    }

    DownloadDialogActivity openDialog(Intent offer) {
        return Robolectric.buildActivity(DownloadDialogActivity.class, offer).setup().get();
    }

    /** The user asks the dialog for the whole collection, and the host starts the service. */
    ServiceController<DownloadService> queueCollection() {
        // Without the provider package, the dialog reports the manager as off instead of queueing.
        installDownloadProvider();
        MainActivity main = startMain().get();
        // With no naat downloaded, btnNext offers the download dialog; its intent is taken from
        // the recorded starts.
        tap(main, R.id.btnNext);
        // btn_full_audio asks for the whole collection rather than one naat.
        tap(openDialog(shadowOf(main).getNextStartedActivity()), R.id.btn_full_audio);
        return hostStarts(shadowOf(app).getNextStartedService());
    }

    /** The collection is queued, and the host's download manager says it has succeeded. */
    void collectionSucceeds() {
        queueCollection();
        Cursor row = trackedRows();
        row.moveToFirst();
        // Only the status is set; no file is written, so each test decides what the temp file
        // holds.
        shadowOf(downloads().getRequest(row.getInt(1))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    static Intent downloadIntent(int position) {
        // The extras the service reads: title, zero-based position and final file name, numbered
        // as naatFile does.
        return new Intent("downloading_broadcast").putExtra("NAME", "Naat " + (position + 1))
                .putExtra("POSITION", position).putExtra("ANAME", "naat_" + (position + 1) + ".mp3");
    }

    @Test
    public void oneNaatIsQueuedTrackedAndFinished() throws Exception {
        installDownloadProvider();
        MainActivity main = startMain().get();
        NaatsListActivity list = NaatListJobsTest.openList(main);
        // List item 4 is Naat 5; clicking it, with the naat not downloaded, opens the download
        // dialog.
        shadowOf(list.songListView).performItemClick(4);
        DownloadDialogActivity dialog = openDialog(shadowOf(list).getNextStartedActivity());
        tap(dialog, R.id.btn_surah_audio);
        // Once the download is queued, the dialog finishes itself.
        assertTrue(dialog.isFinishing());
        ServiceController<DownloadService> service = hostStarts(shadowOf(app).getNextStartedService());

        Cursor row = trackedRows();
        assertTrue(row.moveToFirst());
        // The id is read from the cursor as an int and widened to long for getRequest.
        long id = row.getInt(1);
        assertEquals(4, row.getInt(2));
        assertEquals("naat_5.mp3", row.getString(3));
        File temp = new File(AppConstants.storageDir, "temp_naat_5.mp3");
        DownloadManager.Request request = downloads().getRequest(id);
        assertEquals(Uri.parse(AppConstants.apiBaseUrl + "naat_5.mp3"), shadowOf(request).getUri());
        // The request writes to the temp name, so a partial file never carries the final name.
        assertEquals(Uri.fromFile(temp), shadowOf(request).getDestination());

        // Written at exactly NAAT_BYTES before the completion broadcast, so the app accepts the
        // file and renames it.
        writeFile(temp, NAAT_BYTES);
        hostFinishes(id);
        assertTrue(naatFile(4).exists());
        assertFalse(temp.exists());
        assertEquals("Downloading Naat:  Naat 5 has been finished!", ShadowToast.getTextOfLatestToast());
        // populateItems rebuilds the list rows, so the icon reflects the file that now exists.
        shadowOf(list.songListView).populateItems();
        assertEquals(R.drawable.downloaded_naat, NaatListJobsTest.icon(NaatListJobsTest.row(list, 4)));
        assertEquals(0, trackedRows().getCount());
        // With the table empty, the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theDialogRefusesOfflineOrWithTheManagerOffAndShowsARunningDownload() {
        installDownloadProvider();
        MainActivity main = startMain().get();
        tap(main, R.id.btnNext);
        Intent offer = shadowOf(main).getNextStartedActivity();
        PackageManager packages = app.getPackageManager();

        // A provider package disabled by the user makes the dialog show the alert instead of
        // queueing.
        packages.setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        tap(openDialog(offer), R.id.btn_surah_audio);
        assertEquals("Download Manager is Off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        packages.setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the dialog refuses with a toast and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(openDialog(offer), R.id.btn_surah_audio);
        assertEquals("No Network Connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With both conditions restored, the dialog queues and the service starts; a dialog opened
        // afterwards sees the tracked row and disables the single-naat button.
        tap(openDialog(offer), R.id.btn_surah_audio);
        hostStarts(shadowOf(app).getNextStartedService());
        Button single = openDialog(offer).findViewById(R.id.btn_surah_audio);
        assertEquals("Downloading Naat in progress... ", single.getText().toString());
        assertFalse(single.isEnabled());
    }

    @Test
    public void theDialogJudgesEachTrackedDownloadByItsOwnRow() throws Exception {
        // collectionSucceeds leaves the collection row with a successful status; this test then
        // adds rows for position 1.
        collectionSucceeds();
        DownloadDatabase db = new DownloadDatabase(app).open();
        // Id 99 was never enqueued, so the manager has no row for it; the collection button must
        // still be labelled from the collection's own successful row.
        db.insertDownload(99, 1, "naat_2.mp3", "temp_naat_2.mp3");
        Intent offer = new Intent(app, DownloadDialogActivity.class).putExtra("POSITION", 1)
                .putExtra("ANAME", "naat_2.mp3");
        DownloadDialogActivity dialog = openDialog(offer);
        assertFalse(dialog.isFinishing());
        assertEquals("Already Downloaded", ((Button) dialog.findViewById(R.id.btn_full_audio)).getText().toString());

        // a naat that is already downloaded closes the dialog in onCreate, before it is shown
        db.insertDownload(100, 1, "naat_2.mp3", "temp_naat_2.mp3");
        db.close();
        // A temp file of exactly NAAT_BYTES is what makes the position 1 download count as
        // complete.
        writeFile(new File(AppConstants.storageDir, "temp_naat_2.mp3"), NAAT_BYTES);
        // Only create() runs, so the activity is checked before start and resume; destroy() then
        // releases it.
        ActivityController<DownloadDialogActivity> closing = Robolectric.buildActivity(DownloadDialogActivity.class, offer).create();
        assertTrue(closing.get().isFinishing());
        closing.destroy();
        assertTrue(naatFile(1).exists());
    }

    @Test
    public void theCollectionIsUnzippedIntoTheSongFolder() throws Exception {
        ServiceController<DownloadService> service = queueCollection();
        Cursor row = trackedRows();
        assertTrue(row.moveToFirst());
        // The collection row carries position 67, and its request asks for zipUrl.
        assertEquals(67, row.getInt(2));
        assertEquals(Uri.parse(AppConstants.zipUrl), shadowOf(downloads().getRequest(row.getInt(1))).getUri());

        File zip = new File(AppConstants.storageDir, "temp_" + AppConstants.zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Besides two plain naats, the entries include one leading out of the folder, a
            // directory entry and a file in a subfolder, each checked after unzipping.
            for (String name : new String[] {"naat_1.mp3", "naat_2.mp3", "../outside.mp3", "extra/", "more/naat_3.mp3"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // UnzipTask's background work runs on the calling thread, so its results are in place when
        // hostFinishes returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The completion broadcast for the collection's id is what starts the unzip.
        hostFinishes(row.getInt(1));
        assertTrue(naatFile(0).exists());
        assertTrue(naatFile(1).exists());
        assertFalse(new File(AppConstants.storageDir.getParentFile(), "outside.mp3").exists());
        assertTrue(new File(AppConstants.storageDir, "extra").isDirectory());
        assertTrue(new File(AppConstants.storageDir, "more/naat_3.mp3").exists());
        assertFalse(zip.exists());
        assertEquals("Naat Downloading Completely", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void startRenamesCompleteTempFilesAndResumesTrackedDownloads() throws Exception {
        // The second startMain below is the start under test; the rows and temp files are prepared
        // between the two.
        startMain();
        DownloadDatabase db = new DownloadDatabase(app).open();
        db.insertDownload(11, 3, "naat_4.mp3", "temp_naat_4.mp3");
        db.insertDownload(12, 4, "naat_5.mp3", "temp_naat_5.mp3");
        db.close();
        writeFile(new File(AppConstants.storageDir, "temp_naat_4.mp3"), NAAT_BYTES);
        // Half the size is incomplete, so that row stays tracked and the service is started to
        // resume it.
        writeFile(new File(AppConstants.storageDir, "temp_naat_5.mp3"), NAAT_BYTES / 2);

        startMain();
        assertTrue(naatFile(3).exists());
        Cursor rows = trackedRows();
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals(4, rows.getInt(2));
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theAlarmDropsFailedDownloadsAndStopsTheServiceWhenNoneIsLeft() throws Exception {
        startMain();
        // The service is started with position 4's extras, as the dialog would start it.
        ServiceController<DownloadService> service = hostStarts(new Intent(app, DownloadService.class).putExtras(downloadIntent(4)));
        // a second start of the app starts the running service again
        startMain();
        // The second start's intent goes to the same running service with start id 2, as the host
        // delivers it.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // A downloading_broadcast queues a further naat, position 5, through the service's
        // receiver.
        app.sendBroadcast(downloadIntent(5));
        idle(0);
        assertEquals(2, trackedRows().getCount());
        File failedTemp = new File(AppConstants.storageDir, "temp_naat_5.mp3");
        // A small temp file for the download that will fail, to show that failure deletes it.
        writeFile(failedTemp, 100);
        Cursor rows = trackedRows();
        // Rows come back in insertion order: the first is position 4, which owns temp_naat_5.mp3
        // and is the one set to fail.
        rows.moveToFirst();
        DownloadManager.Request failing = downloads().getRequest(rows.getInt(1));
        rows.moveToNext();
        DownloadManager.Request running = downloads().getRequest(rows.getInt(1));
        shadowOf(failing).setStatus(DownloadManager.STATUS_FAILED);
        shadowOf(running).setStatus(DownloadManager.STATUS_RUNNING);

        // With one download failed and one running, the alarm drops the failed row and its temp
        // file but leaves the service running.
        hostFiresTheAlarm();
        assertFalse(failedTemp.exists());
        assertEquals(1, trackedRows().getCount());
        assertNull(shadowOf(app).getNextStoppedService());

        // Now the last row fails too, so the table empties and the receiver stops the service.
        shadowOf(running).setStatus(DownloadManager.STATUS_FAILED);
        hostFiresTheAlarm();
        assertEquals(0, trackedRows().getCount());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theAlarmRenamesACompleteCollectionWhoseBroadcastWasMissed() throws Exception {
        collectionSucceeds();
        // The temp zip at ZIP_BYTES counts as complete, although no completion broadcast is sent.
        writeFile(new File(AppConstants.storageDir, "temp_" + AppConstants.zipName), ZIP_BYTES);

        // The alarm finds the successful status, renames the temp zip, drops its row and, with the
        // table empty, stops the service.
        hostFiresTheAlarm();
        assertTrue(new File(AppConstants.storageDir, AppConstants.zipName).exists());
        assertEquals(0, trackedRows().getCount());
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceEndRenamesCompleteTempFilesAndDeletesTheRest() throws Exception {
        startMain();
        ServiceController<DownloadService> service = hostStarts(new Intent(app, DownloadService.class).putExtras(downloadIntent(5)));
        // Position 5's temp file is written complete; temp_naat_9.mp3 is untracked and far too
        // small.
        writeFile(new File(AppConstants.storageDir, "temp_naat_6.mp3"), NAAT_BYTES);
        File leftOver = new File(AppConstants.storageDir, "temp_naat_9.mp3");
        writeFile(leftOver, 10);

        // destroy() runs onDestroy: complete temp files are renamed, the rest deleted, the table
        // emptied and the requests removed from DownloadManager.
        service.destroy();
        assertTrue(naatFile(5).exists());
        assertFalse(leftOver.exists());
        assertEquals(0, trackedRows().getCount());
        assertEquals(0, downloads().getRequestCount());
    }
}
