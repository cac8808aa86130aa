/*
 * Application subclass whose public fields hold state shared across the app's screens and
 * services, such as song lists, selections, and download and playback flags. At startup it picks
 * the download server URLs from the device time zone, starts loading an interstitial that shows as
 * soon as it arrives, and loads the Roboto Light typeface from assets. isDownloadServiceRunning
 * lets callers check whether DownloadService is currently running.
 */
package com.allevik.globaldata;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;

import com.allevik.ads.AdManager;
import com.allevik.services.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class GlobalClass extends Application {
    public Typeface typeface;
    public int pendingCount = 0;
    public boolean downloading = false;
    public ArrayList songs = new ArrayList();
    public ArrayList selectedSongs = new ArrayList();
    public ArrayList selectedIds = new ArrayList();
    public List items = new ArrayList();
    public String folderName = "AlleVik/";
    public File storageFolder = new File(Environment.getExternalStorageDirectory(), folderName);
    public String searchText = "";
    public boolean paused = false;
    public boolean repeatEnabled = false;
    public ArrayList pendingUrls = new ArrayList();
    public int songIndex = 0;
    public ArrayList downloadedFlags = new ArrayList();
    public ArrayList downloadedIndices = new ArrayList();
    public boolean usePlaylist = false;
    public ArrayList playlistEntries = new ArrayList();
    public ArrayList trackTitles = new ArrayList();
    public boolean unzipRunning = false;
    public boolean notificationServiceRunning = false;
    public boolean fullDownloadStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so their code sees
        // the AppConstants URLs already set.
        updateApiUrls();
        AdManager.getInstance(this).loadInterstitial(true);
        typeface = Typeface.createFromAsset(getAssets(), "Roboto_Light.ttf");
    }

    public boolean isDownloadServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE lifts the cap on how many running services are listed; a match is by
        // fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Picks the download server region from the device's UTC offset in hours
    public void updateApiUrls() {
        TimeZone tz = TimeZone.getDefault();
        Date d = new Date();
        // getOffset gives milliseconds including any daylight saving, and the divisions turn that
        // into hours: +5:30 is 19 800 000 ms, 330 min, 5.5 h, which selects the first branch.
        double offset = tz.getOffset(d.getTime()) / 1000 / 60 / 60.0;
        if (offset >= 4 && offset <= 13) {
            AppConstants.apiBaseUrl = "https://files-as.example/islamicapps/naat/";
            AppConstants.zipUrl = "https://files-as.example/islamicapps/naat/naat_collection.zip";
        } else if (offset >= -13 && offset <= -4) {
            AppConstants.apiBaseUrl = "https://files.example/islamicapps/naat/";
            AppConstants.zipUrl = "https://files.example/islamicapps/naat/naat_collection.zip";
        } else if (offset >= -3.5 && offset <= 3.5) {
            AppConstants.apiBaseUrl = "https://files-eu.example/islamicapps/naat/";
            AppConstants.zipUrl = "https://files-eu.example/islamicapps/naat/naat_collection.zip";
        } else {
            AppConstants.apiBaseUrl = "https://files-eu.example/islamicapps/naat/";
            AppConstants.zipUrl = "https://files-eu.example/islamicapps/naat/naat_collection.zip";
        }
    }
}
