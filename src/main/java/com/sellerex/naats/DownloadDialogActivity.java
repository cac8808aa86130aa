/*
 * Offers a choice between downloading one naat and the whole collection, named by the SURAHNAME,
 * POSITION and ANAME extras. When the system download provider is enabled, onCreate first runs
 * checkExistingDownloads. That method matches local download records against DownloadManager and
 * the stored files, then disables buttons or closes the screen early. Each button handler either
 * starts DownloadService with the request extras or, when GlobalClass reports the service running,
 * sends them as a downloading_broadcast. A receiver registered in onResume closes the screen on
 * any complete_broadcast, and AdManager interstitials are enabled only while the screen is
 * resumed.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.allevik.ads.AdManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.download.DownloadUtils;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.allevik.services.DownloadService;
import com.qurantutor.allevik.R;

import java.util.HashMap;

public class DownloadDialogActivity extends Activity {


    /**
     * Relabelled, tinted and disabled by checkExistingDownloads for downloads that are running or
     * finished.
     */
    Button surahButton, fullButton;
    /**
     * Defaults to -1 when the POSITION extra is absent, and is forwarded unchanged to the service
     * or the broadcast.
     */
    int selectedPosition;
    String surahName = "", audioName = "";
    /**
     * Package whose enabled state gates every download action here, and whose settings page the
     * enable dialog opens.
     */
    String downloadsPackage = "com.android.providers.downloads";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and requestWindowFeature come before setContentView, which Android
        // requires for the title feature.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_dialog);

        // getStringExtra returns null for a missing extra; a null audioName then matches no
        // database row in checkExistingDownloads.
        surahName = getIntent().getStringExtra("SURAHNAME");
        selectedPosition = getIntent().getIntExtra("POSITION", -1);
        audioName = getIntent().getStringExtra("ANAME");
        surahButton = (Button) findViewById(R.id.btn_surah_audio);
        fullButton = (Button) findViewById(R.id.btn_full_audio);
        // With the provider disabled, no DownloadManager query is made and both buttons keep their
        // layout state. A tap then shows the enable dialog instead.
        if (isDownloadManagerEnabled()) {
            checkExistingDownloads();
        }

    }

    /**
     * Walks every row of the local download table but inspects only rows for this naat's audio
     * name or for the collection archive. For each such row, a DownloadManager entry with that id
     * yields a status map from DownloadUtils; with no such entry, the stored file is verified
     * instead. Names containing .mp3 drive the single-naat button, and all other names drive the
     * full button. Example: a row for this naat whose DownloadManager entry is gone but whose file
     * verifies finishes the dialog with RESULT_OK.
     */
    public void checkExistingDownloads() {


        Cursor downloadRow;
        // Lookups below yield null, which counts as false, until checkDownloadStatus fills this
        // map. It is emptied for each row.
        HashMap<String, Boolean> statusMap = new HashMap<>();

        DownloadDatabase downloadDatabase = new DownloadDatabase(DownloadDialogActivity.this);
        // Opened before reading and closed only after the cursor, at the end of the method.
        downloadDatabase.open();
        Cursor cursor = downloadDatabase.getDownloads();

        // A null cursor skips the scan but still closes the database.
        if (cursor != null) {
            String songName;
            String tempName;
            int dId;
            int songNo;
            // Also reset for each row. It is only set when DownloadManager has no row for the id.
            boolean chk_file_exists = false;

            if (cursor.moveToFirst()) {

                do {
                    dId = cursor.getInt(cursor
                            .getColumnIndex("download_id"));
                    songNo = cursor.getInt(cursor
                            .getColumnIndex("song_no"));
                    songName = cursor.getString(cursor
                            .getColumnIndex("song_name"));
                    tempName = cursor.getString(cursor
                            .getColumnIndex("temp_name"));
                    statusMap = new HashMap<>();
                    chk_file_exists = false;

                    if (songName.equals(audioName) || songName.equals(AppConstants.zipName)) {
                        try {
                            DownloadManager.Query query;
                            query = new DownloadManager.Query().setFilterById(dId);
                            // Reads DownloadService's static manager. If it is null, this throws
                            // NullPointerException and the catch falls back to a file check.
                            downloadRow = DownloadService.downloadManager.query(query);

                            if (downloadRow.moveToFirst()) {
                                statusMap = DownloadUtils.checkDownloadStatus(DownloadDialogActivity.this, downloadRow, tempName, dId, songNo);
                            } else {
                                chk_file_exists = DownloadUtils.verifyDownloadedFile(DownloadDialogActivity.this, tempName, songNo);
                            }
                            // Closed for each matched row so the per-record cursors are not left
                            // open.
                            downloadRow.close();


                            // A running download disables the matching button, so this screen
                            // cannot queue the same download again.
                            if (Boolean.TRUE.equals(statusMap.get("chk_running"))) {
                                if (songName.contains(".mp3")) {
                                    surahButton.setEnabled(false);
                                    surahButton.setText("Downloading Naat in progress... ");
                                    surahButton.setBackgroundResource(R.drawable.back_round_red);
                                } else {
                                    fullButton.setEnabled(false);
                                    fullButton.setText("Downloading all Naats in progress... ");
                                    fullButton.setBackgroundResource(R.drawable.back_round_red);
                                }
                            }
                            // An existing file counts as done even when DownloadManager no longer
                            // tracks the id.
                            if (chk_file_exists || Boolean.TRUE.equals(statusMap.get("chk_successful"))) {
                                if (songName.contains(".mp3")) {
                                    setResult(RESULT_OK, new Intent());
                                    // finish() does not stop the loop; the remaining rows are
                                    // still examined and may change the buttons of the closing
                                    // screen.
                                    finish();
                                } else {
                                    fullButton.setEnabled(false);
                                    fullButton.setText("Already Downloaded");
                                }
                            }
                        } catch (NullPointerException npe) {
                            // Running state is not rechecked here. statusMap is the empty map made
                            // for this row unless checkDownloadStatus had already returned.
                            npe.printStackTrace();
                            chk_file_exists = DownloadUtils.verifyDownloadedFile(DownloadDialogActivity.this, tempName, songNo);
                            if (chk_file_exists || Boolean.TRUE.equals(statusMap.get("chk_successful"))) {
                                if (songName.contains(".mp3")) {
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                } else {
                                    fullButton.setEnabled(false);
                                    fullButton.setText("Already Downloaded");
                                }
                            }


                        }
                    }


                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        downloadDatabase.close();
    }

    /**
     * A disabled provider shows the enable dialog and keeps the screen open. Otherwise the request
     * goes to the service when online, or a toast is shown when offline, and the screen closes in
     * both cases.
     */
    public void onDownloadSong(View v) {

        if (!isDownloadManagerEnabled()) {
            showDownloadManagerDialog();
        } else {

            if (isNetworkAvailable()) {

                // GlobalClass decides whether the service must be started. When it is already
                // running, the same three extras are sent as a downloading_broadcast instead of a
                // second start.
                if (!((GlobalClass) getApplication()).isDownloadServiceRunning()) {
                    Intent service = new Intent(DownloadDialogActivity.this, DownloadService.class);
                    service.putExtra("NAME", surahName);
                    service.putExtra("POSITION", selectedPosition);
                    service.putExtra("ANAME", audioName);
                    startService(service);
                } else {
                    Intent broadcast = new Intent("downloading_broadcast");
                    broadcast.putExtra("NAME", surahName);
                    broadcast.putExtra("POSITION", selectedPosition);
                    broadcast.putExtra("ANAME", audioName);
                    sendBroadcast(broadcast);
                }
            } else {
                showToast("No Network Connection");
            }
            finish();

        }

    }

    /**
     * Same flow as onDownloadSong, but for the whole collection, with a fixed title, position 67
     * and AppConstants.zipName as the audio name. It also sets GlobalClass.fullDownloadStarted.
     * Unlike the single download, it keeps the screen open when offline.
     */
    public void onDownloadFull(View v) {

        if (!isDownloadManagerEnabled()) {
            showDownloadManagerDialog();
        } else {

            if (isNetworkAvailable()) {
                if (!((GlobalClass) getApplication()).isDownloadServiceRunning()) {
                    Intent service = new Intent(DownloadDialogActivity.this, DownloadService.class);
                    service.putExtra("NAME", "All Naat Collection");
                    service.putExtra("POSITION", 67);
                    service.putExtra("ANAME", AppConstants.zipName);
                    startService(service);
                } else {
                    Intent broadcast = new Intent("downloading_broadcast");
                    broadcast.putExtra("NAME", "All Naat Collection");
                    broadcast.putExtra("POSITION", 67);
                    broadcast.putExtra("ANAME", AppConstants.zipName);
                    sendBroadcast(broadcast);
                }
                ((GlobalClass) getApplication()).fullDownloadStarted = true;
                finish();
            } else {
                showToast("No Network Connection");
            }
        }
    }

    /**
     * Default and enabled states count as on. Disabled, disabled-until-used and disabled-by-user
     * count as off. Any other value falls through to true.
     */
    public boolean isDownloadManagerEnabled() {


        int applicationEnabledSetting = getPackageManager().getApplicationEnabledSetting(downloadsPackage);
        switch (applicationEnabledSetting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return true;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                return false;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return true;
            default:
        }

        return true;
    }

    /**
     * Ok opens the download provider's app details page; if no activity handles that intent, it
     * opens the general application list and dismisses. Cancel only dismisses.
     */
    private void showDownloadManagerDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DownloadDialogActivity.this);
        alertDialog.setTitle("Download Manager is Off");
        alertDialog.setMessage("\nDo You Want to Enable Download Manager?\n");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + downloadsPackage));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            }
        });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    //Show centered Toast Message
    public void showToast(String msg) {

        Toast toast = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();


    }

    public void onCancel(View v) {
        finish();
    }

    /**
     * True only with an active network that reports itself both connected and available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();
    }

    /**
     * Closes the dialog on any complete_broadcast, whatever download it reports, since no extra is
     * read.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                finish();

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Interstitials are allowed only while this screen is in the foreground; onPause disables
        // them again.
        AdManager.getInstance(this).enableInterstitial();
        IntentFilter downloadIntentFilter = new IntentFilter("complete_broadcast");
        // Registered on resume and only unregistered in onDestroy. A completed download therefore
        // closes the dialog even while it is paused. finish() in onCreate skips onResume, so
        // onDestroy may find it unregistered.
        registerReceiver(downloadReceiver, downloadIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance(this).disableInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Swallowing the exception lets onDestroy complete when onResume never registered the
            // receiver.
            unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException e) {
        }
    }
}
