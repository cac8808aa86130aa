/*
 * Lists the naat titles from a string resource and routes each tap by download state. A tap on a
 * downloaded naat sets GlobalClass.songIndex, shows an interstitial and finishes the list with
 * RESULT_OK. Any other naat opens DownloadDialogActivity with its title, position and audio name.
 * A receiver registered in onResume rebuilds GlobalClass.downloadedFlags and downloadedIndices
 * from the files in storageFolder when a complete_broadcast carries STATUS true. The banner ad
 * runs the same resume, retry and pause cycle as the about screen, and onPause hands an active
 * player to NotificationService when the user has not left on purpose.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.adapters.NaatListAdapter;
import com.allevik.ads.AdManager;
import com.allevik.globaldata.AnalyticsTracker;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.model.NameValue;
import com.allevik.services.NotificationService;
import com.allevik.settings.SettingsStore;
import com.qurantutor.allevik.R;

import java.io.File;
import java.util.ArrayList;

public class NaatsListActivity extends Activity {

    Context context = this;
    /**
     * Filled from songTitles in order, so one adapter position indexes songTitles, audioNames and
     * downloadedFlags alike.
     */
    ArrayList<String> songList = new ArrayList<>();
    String prefsName = "mypref";
    NaatListAdapter songAdapter;
    public String[] songTitles = {};
    private String[] audioNames = {};
    /**
     * Set by an item tap or a back press and cleared in onResume. onPause reads it to tell a
     * deliberate exit from going to the background.
     */
    boolean leavingActivity = false;
    ListView songListView;
    RelativeLayout imageLayout;
    TextView headerText;
    String[] menuOptions = {"", "Add to Playlist", "Set as Ringtone", "Share"};
    SettingsStore playbackHelper;
    /**
     * Built once with EXTRA_START_PLAY set. Each qualifying onPause overwrites its sName and
     * sArtist extras before starting the service.
     */
    Intent notificationIntent;


    AdView adView;
    ImageView adImage;

    /**
     * Static reference to the newest instance, assigned in onCreate.
     */
    public static Activity currentActivity;
    private final Handler handler = new Handler();
    /**
     * Starts at 3000, but requestAd replaces it with maxRetryDelay before use, so every retry
     * waits 10000 ms.
     */
    private int retryDelay = 3000;
    private int maxRetryDelay = 10000;
    /**
     * A missing STATUS extra counts as false, so only broadcasts that report success refresh the
     * flags and redraw the list.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                boolean status = intent.getBooleanExtra("STATUS", false);

                if (status == true) {

                    refreshDownloadState();

                    songAdapter.notifyDataSetChanged();
                }

            }
        }
    };
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            requestAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.naat_list_layout);
        currentActivity = this;

        // The two arrays are read by the same position throughout, so their order must match.
        songTitles = getResources().getStringArray(R.array.song_titles);
        audioNames = getResources().getStringArray(R.array.song_audio_names);
        playbackHelper = new SettingsStore(this);
        notificationIntent = new Intent(getApplicationContext(), NotificationService.class);
        notificationIntent.putExtra(NotificationService.EXTRA_START_PLAY, true);

        headerText = (TextView) findViewById(R.id.txtHeaderSongList);
        imageLayout = (RelativeLayout) findViewById(R.id.Img_layout);
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");
        headerText.setTypeface(myTypeface);


        for (int i = 0; i < songTitles.length; i++) {
            songList.add(songTitles[i]);

        }

        setupAds();




        AnalyticsTracker analytics = AnalyticsTracker.getInstance(NaatsListActivity.this);
        analytics.sendScreen("Naat List Screen");


        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        songListView = (ListView) findViewById(R.id.listViewSongs);

        songAdapter = new NaatListAdapter(context, songList, menuOptions);
        songListView.setAdapter(songAdapter);
        songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Marks the exit as deliberate so the onPause that follows does not start the
                // notification service; this also holds when the download dialog opens.
                leavingActivity = true;
                AppConstants.lastIndex = 66;
                MainActivity.playlistMode = false;
                AnalyticsTracker analytics = AnalyticsTracker.getInstance(NaatsListActivity.this);
                analytics.sendEvent("Naat List", songTitles[position]);

                // commit writes synchronously, so the playlist flag is stored before the activity
                // can finish below.
                SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isplaylist", false);
                editor.commit();

                // downloadedFlags is indexed by list position. refreshDownloadState adds one entry
                // per audio name in order.
                if ((Boolean) ((GlobalClass) getApplication()).downloadedFlags.get(position)) {

                    // Shows the interstitial, then records the tapped position as
                    // GlobalClass.songIndex before finishing with RESULT_OK and an empty Intent.
                    showInterstitial();
                    ((GlobalClass) getApplication()).songIndex = position;
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();

                } else {

                    // Opened with startActivity, so any result it sets is not delivered here. The
                    // extras use the keys DownloadDialogActivity reads.
                    Intent intent = new Intent(NaatsListActivity.this, DownloadDialogActivity.class);
                    intent.putExtra("SURAHNAME", songTitles[position]);
                    intent.putExtra("POSITION", position);
                    intent.putExtra("ANAME", audioNames[position]);
                    startActivity(intent);
                }


            }
        });

    }

    private void showInterstitial() {

        AdManager.getInstance(this).showInterstitial();


    }

    /**
     * Both ad views start hidden. Only the banner is then shown, and only when a network is up,
     * before the listener is attached.
     */
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adImage = (ImageView) findViewById(R.id.adimg);
        adImage.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);

        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        attachAdListener();
    }

    /**
     * Rebuilds downloadedFlags with one Boolean per audio name, and downloadedIndices with the
     * positions whose file exists in storageFolder. Example: with three names and files only for
     * 0 and 2, the list is [true, false, true] and the indexes are [0, 2].
     */
    private void refreshDownloadState() {

        ((GlobalClass) context.getApplicationContext()).downloadedFlags.clear();
        ((GlobalClass) context.getApplicationContext()).downloadedIndices.clear();

        // Each path is storageFolder, a slash and the audio name. Only existence is checked, not
        // size or content.
        for (int i = 0; i < audioNames.length; i++) {
            if (fileExists(((GlobalClass) context.getApplicationContext()).storageFolder + "/" + audioNames[i])) {
                ((GlobalClass) context.getApplicationContext()).downloadedFlags.add(true);
                ((GlobalClass) context.getApplicationContext()).downloadedIndices.add(i);
            } else {
                ((GlobalClass) context.getApplicationContext()).downloadedFlags.add(false);
            }
        }

    }

    private boolean fileExists(String path) {
        return new File(path).exists();
    }

    @Override
    public void onBackPressed() {
        // Flags the back exit as deliberate before the default handling finishes the activity.
        leavingActivity = true;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance(this).enableInterstitial();
        // Reset on every return, so a later pause without a tap or back press counts as going to
        // the background.
        NaatsListActivity.this.leavingActivity = false;
        resumeAds();

        IntentFilter statusIntentFilter = new IntentFilter("complete_broadcast");
        // Registered on each resume and unregistered only in onDestroy, so download results also
        // refresh the list while it is paused.
        registerReceiver(statusReceiver, statusIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance(this).disableInterstitial();
        pauseAds();

        // Applies only when the screen goes to the background without a deliberate exit and a
        // player exists that is playing or was started and not stopped since. It then starts
        // NotificationService with the title and artist of the naat that plays, and closes the list.
        if (!leavingActivity && PlayerState.player != null && (PlayerState.player.isPlaying() || PlayerState.started == 1)) {
            // The songs entry at songIndex is read as a NameValue: its name goes into sName and
            // its value into sArtist.
            notificationIntent.putExtra("sName", ((NameValue) ((GlobalClass) NaatsListActivity.this.getApplication()).songs.get(((GlobalClass) NaatsListActivity.this.getApplication()).songIndex)).getName());
            notificationIntent.putExtra("sArtist", ((NameValue) ((GlobalClass) NaatsListActivity.this.getApplication()).songs.get(((GlobalClass) NaatsListActivity.this.getApplication()).songIndex)).getValue());
            startService(notificationIntent);
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAds();
        // Undoes the registration made in onResume.
        unregisterReceiver(statusReceiver);
    }

    public void onClickAdImage(View view) {

    }


    /**
     * Requires an active network that is both connected and available; with no active network the
     * result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();
    }

    /**
     * Loads a fresh AdRequest when online. Offline, it sets the delay to maxRetryDelay and
     * requeues reloadTask, so it retries every 10000 ms until a network appears.
     */
    private final void requestAd() {

        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            retryDelay = maxRetryDelay;
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, retryDelay);
        }
    }

    /**
     * Shows the banner only when a network is up, resumes it, and replaces any queued reloadTask
     * with one that runs right away.
     */
    public void resumeAds() {
        Log.i("Ads", "Starts");

        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.resume();
        handler.removeCallbacks(reloadTask);
        handler.postDelayed(reloadTask, 0);
    }

    /**
     * Removes queued retries before pausing so no request is made while the screen is in the
     * background.
     */
    public void pauseAds() {
        Log.e("Ads", "Ends");
        handler.removeCallbacks(reloadTask);
        adView.pause();
    }

    public void destroyAds() {
        Log.e("Ads", "Destroy");
        adView.destroy();
        // Cleared after destroy; onPause has already removed reloadTask by this point.
        adView = null;
    }

    private void attachAdListener() {
        // Visibility tracks the last load: a failure hides the banner and a success shows it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("Ads", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: " + getAdErrorMessage(errorCode));
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.d("Ads", "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Unknown codes give an empty string in the log line.
     */
    private String getAdErrorMessage(int errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No fill";
                break;
        }
        return errorMessage;
    }

}
