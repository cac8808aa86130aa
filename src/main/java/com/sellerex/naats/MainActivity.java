/*
 * Main player screen. It builds the app-wide track list in GlobalClass, either from string
 * resources or from a playlist. Downloaded files play through the shared MediaPlayer in
 * PlayerState, and a track that is not on disk is sent to DownloadDialogActivity. Clicks arrive in
 * onClick, keyed by each view's numeric tag: next, previous and the completion listener move
 * GlobalClass.songIndex (and playlistIndex in playlist mode), then call startPlayback, which loads
 * the track through loadTrack. State is shared through static fields (playlistMode,
 * playlistPositions, positionExtra, AppConstants.lastIndex, PlayerState) and through the
 * GlobalClass lists songs, downloadedFlags and downloadedIndices, which refreshDownloadStatus
 * rebuilds from disk. Lifecycle methods run a banner-ad refresh loop, register a download-complete
 * receiver, save repeat and shuffle, and hand playback to NotificationService when the screen is
 * left while playing; a PhoneStateListener pauses playback during calls.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.allevik.ads.AdManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.download.DownloadUtils;
import com.allevik.download.TimeFormatter;
import com.allevik.globaldata.AnalyticsTracker;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.model.NameValue;
import com.allevik.services.DownloadService;
import com.allevik.services.NotificationService;
import com.allevik.settings.SettingsStore;
import com.qurantutor.allevik.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements the seek bar listener so that releasing the thumb seeks the shared player; the other
 * two seek bar callbacks do nothing.
 */
public class MainActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Assigned the current instance in onCreate, so it always holds the most recently created
	 * MainActivity.
	 */
	public static Activity activity;

	// layout elements

	
	AdView adView;
	ImageView adImage, coverImage;

		
	// settings and receivers
	int playlistIndex;
	/**
	 * Private preferences file named by prefsName; it holds the isplaylist flag and the
	 * list_playlist string that loadTrack splits into playlist titles.
	 */
	SharedPreferences prefs;
	TelephonyManager telephonyManager;
	/**
	 * Persists repeat and shuffle: updateModeButtons reads them on create and on every resume, and
	 * onPause writes them back.
	 */
	SettingsStore playbackSettings;
	/**
	 * Built once in onCreate with EXTRA_START_PLAY set; onPause adds the current title and value
	 * and starts the service, and onResume stops it.
	 */
	Intent notificationIntent;

	// mediaplayer and timer objects

	TextView songTitleText, headerText, indexText;
	TextView totalDurationText, currentDurationText;
	ImageButton  previousButton, nextButton;
	ImageButton shuffleButton, repeatButton, playButton;

	SeekBar seekBar;
	TimeFormatter timeFormatter;

	// sliding menu items

	SlidingMenu slidingMenu;
	TextView slideHeaderText, shareMenuText, aboutMenuText, tracksMenuText, playlistMenuText, playlistsMenuText;

	// state variables

	boolean exiting, autoPlay, resumedFromService;
	/**
	 * downloadInProgress makes next and previous do nothing once loadTrack has sent the user to
	 * the download dialog, and onResume clears it. navigatingAway keeps onPause from starting the
	 * notification service while the track list is open.
	 */
	private boolean downloadInProgress, navigatingAway;
	boolean zipInProgress;
	/**
	 * Static, so it survives across instances; onCreate sets it true only when the launching
	 * intent carries a position extra.
	 */
	public static boolean playlistMode = false;
	Context appContext;

	/**
	 * By the completion listener, repeat 1 replays the same track and repeat 2 advances and wraps
	 * to the first; shuffleMode is 0 or 1. The repeat and shuffle handlers in onClick turn the
	 * other mode off when switching one on.
	 */
	int repeatMode, shuffleMode;

	/**
	 * Song indexes from the position_arr extra. playlistIndex indexes into this list, and
	 * startPlayback loads the song index stored at that position.
	 */
	public static ArrayList playlistPositions;

	/**
	 * Position string from the launching intent; null means the activity was started without one,
	 * which selects the full-list mode.
	 */
	public static String positionExtra = "";

	// progress update
	private Handler progressHandler = new Handler();

	// ads auto refresh
	private final Handler adHandler = new Handler();
	/**
	 * Milliseconds before requestAd retries while offline; requestAd sets it from
	 * defaultAdRetryDelay before posting the retry.
	 */
	private int adRetryDelay;
	private int defaultAdRetryDelay;

	// other constants

	String prefsName = "mypref";

	// song info
	private String[] audioNames = {};
	/**
	 * Parallel to audioNames: entry i is the title for file audioNames[i]. loadSongList replaces
	 * both arrays with playlist data when GlobalClass.usePlaylist is set.
	 */
	public String[] songTitles = {};

	/**
	 * Asset font applied to the title, header, index and sliding-menu labels.
	 */
	String fontName = "helvetica.ttf";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Per-instance flags start cleared; autoPlay true lets startPlayback start the player
		// right after a successful load.
		exiting = false;
		downloadInProgress = false;
		navigatingAway = false;
		autoPlay = true;
		zipInProgress = false;
		repeatMode = 0;
		shuffleMode = 0;
		appContext = MainActivity.this;

		// Ad retry delays in milliseconds: 3 s initially and 10 s as the offline retry interval.
		adRetryDelay = 3000;
		defaultAdRetryDelay = 10000;

		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			FacebookSdk.sdkInitialize(getApplicationContext());
		}


		// An EXIT extra calls finish(), but onCreate still runs to its end, so views, listeners
		// and ads are set up anyway; the try around unregisterReceiver in onDestroy covers the
		// receiver that onResume never registered.
		Intent i = getIntent();
		boolean exitValue = i.getBooleanExtra("EXIT", false);
		if (exitValue == true) {
			finish();
		}

		// gather data sources

		this.appContext = this;
		// Overwrites the static reference on each creation.
		MainActivity.activity = this;
		// loadSongList pairs these two arrays by index over audioNames.length, so songTitles needs
		// at least as many entries as audioNames.
		audioNames = getResources().getStringArray(R.array.song_audio_names);
		songTitles = getResources().getStringArray(R.array.song_titles);
		// analytics: setup

		setupAds();
		AnalyticsTracker.getInstance(this).sendScreen("Index Screen");


		// set logo

		coverImage = (ImageView) this.findViewById(R.id.Cover_imageView);

		// shared preferences: default

		prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		// make sure song storage directory exists

		ensureSongDirectory();

		// layout setup

		songTitleText = (TextView) this.findViewById(R.id.txtSongTitle);
		headerText = (TextView) this.findViewById(R.id.Main_Header_textView);
		playButton = (ImageButton) this.findViewById(R.id.btnPlay);
	
		previousButton = (ImageButton) this.findViewById(R.id.btnPrevious);
		nextButton = (ImageButton) this.findViewById(R.id.btnNext);
		repeatButton = (ImageButton) this.findViewById(R.id.btnRepeat);
		shuffleButton = (ImageButton) this.findViewById(R.id.btnShuffle);
		indexText = (TextView) this.findViewById(R.id.txt_index_numbers);
		currentDurationText = (TextView) this.findViewById(R.id.songCurrentDurationLabel);
		totalDurationText = (TextView) this.findViewById(R.id.songTotalDurationLabel);
		seekBar = (SeekBar) this.findViewById(R.id.seekBarSongs);
		// This activity receives the seek bar callbacks; only onStopTrackingTouch acts on them.
		this.seekBar.setOnSeekBarChangeListener(this);

		// load fonts

		Typeface font = Typeface.createFromAsset(this.appContext.getAssets(),
				fontName);
		// Typeface.createFromAsset throws if the asset named by fontName is missing, which would
		// abort onCreate here.
		songTitleText.setTypeface(font);

		// timer and settings

		timeFormatter = new TimeFormatter();
		// playbackSettings must exist before updateModeButtons, which reads repeat and shuffle
		// from it.
		playbackSettings = new SettingsStore(this.appContext);

		// Sets both mode icons from the saved settings before any click can change them.
		updateModeButtons();

		// generate playable song list

		loadSongList();

		// copy database over

		prepareDatabase();


		// Follows prepareDatabase, which opens the download database and calls
		// ensureDatabaseCopied before this method queries it.
		startDownloadsIfNeeded();

		// A left menu opened by dragging from the margin; its text views come from slide_menu, so
		// they are looked up after setMenu.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.5f);
		slidingMenu.attachToActivity(MainActivity.this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.slide_menu);
		slideHeaderText = (TextView) findViewById(R.id.SlideMenu_Header_textView);
		tracksMenuText = (TextView) findViewById(R.id.Tracks_menu_textView);
		playlistMenuText = (TextView) findViewById(R.id.playlist_menu_textView);
		aboutMenuText = (TextView) findViewById(R.id.About_menu_textView);
		shareMenuText = (TextView) findViewById(R.id.Share_menu_textView);
		playlistsMenuText = (TextView) findViewById(R.id.Playlists_menu_textView);

		indexText.setTypeface(font);
		headerText.setTypeface(font);
		slideHeaderText.setTypeface(font);
		tracksMenuText.setTypeface(font);
		shareMenuText.setTypeface(font);
		playlistsMenuText.setTypeface(font);
		playlistMenuText.setTypeface(font);
		aboutMenuText.setTypeface(font);

		// Read before the extras: a stored isplaylist true makes the position extra the starting
		// playlistIndex, otherwise playlistIndex stays 0.
		boolean playlistPref = prefs.getBoolean("isplaylist", false);
		// Any exception inside, such as a non-numeric position or an index outside
		// playlistPositions, is swallowed; the label setup after the try runs anyway.
		try {
			Intent intent = getIntent();
			MainActivity.positionExtra = intent.getStringExtra("position");
			MainActivity.playlistPositions = intent
					.getIntegerArrayListExtra("position_arr");

			playlistIndex = 0;

			// No position extra: full-list mode, and isplaylist is stored as false for the next
			// launch.
			if (MainActivity.positionExtra == null) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("isplaylist", false);
				edit.commit();
				// The label is one-based: songIndex 4 with 10 titles reads 5/10.
				indexText.setText((((GlobalClass) getApplication()).songIndex + 1) + "/"
						+ songTitles.length);
				songTitleText
						.setText(((NameValue) ((GlobalClass) getApplication()).songs
								.get(((GlobalClass) getApplication()).songIndex)).getName());
				playlistMode = false;
			} else {
				// Integer.valueOf throws NumberFormatException for a non-numeric extra, and the
				// catch below swallows it.
				if (playlistPref) {
					playlistIndex = Integer
							.valueOf(MainActivity.positionExtra);
				}
				playlistMode = true;
				// 5 playlist entries, for example, give AppConstants.lastIndex 4 and the label
				// "1/5" at index 0.
				AppConstants.lastIndex = MainActivity.playlistPositions.size() - 1;
				indexText.setText((playlistIndex + 1) + "/"
						+ MainActivity.playlistPositions.size());
				// The title shown is songs[playlistPositions[position]], where position is taken
				// from the extra even when playlistIndex stayed 0.
				int position = Integer.valueOf(MainActivity.positionExtra);
				songTitleText
						.setText(((NameValue) ((GlobalClass) getApplication()).songs
								.get(((Integer) (MainActivity.playlistPositions
										.get(position))).intValue())).getName());
				// Calls the result handler directly with request 2 and RESULT_OK, which stops and
				// then starts playback of the current playlist entry.
				onActivityResult(2, RESULT_OK, null);
			}
		} catch (Exception e) {
		}
		// TELEPHONY_SERVICE may be null on devices without telephony, so call handling is skipped
		// then.
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// onDestroy and the exit dialog pass LISTEN_NONE to stop listening.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// Prepared once here; onPause fills in the track extras right before starting the service.
		notificationIntent = new Intent(appContext, NotificationService.class);
		notificationIntent.putExtra(NotificationService.EXTRA_START_PLAY, true);

		// Repeats the label setup outside the try. An empty position list or full-list mode shows
		// the full-list numbering and title; otherwise playlist numbering is shown.
		if (((MainActivity.playlistPositions != null) && (MainActivity.playlistPositions
				.size() < 1))
				|| (playlistMode == false)) {
			indexText.setText((((GlobalClass) getApplication()).songIndex + 1) + "/"
					+ songTitles.length);
			songTitleText
					.setText(((NameValue) ((GlobalClass) getApplication()).songs
							.get(((GlobalClass) getApplication()).songIndex)).getName());
		} else if ((MainActivity.playlistPositions != null)
				&& (MainActivity.playlistPositions.size() > 0)) {
			AppConstants.lastIndex = MainActivity.playlistPositions.size() - 1;
			indexText.setText((playlistIndex + 1) + "/"
					+ MainActivity.playlistPositions.size());
		}

		prefs.getBoolean("isplay_media", false);
		// In full-list mode the total label starts with a fixed text until the progress updater
		// overwrites it.
		if (playlistMode == false) {
			totalDurationText.setText("6:29");
			currentDurationText.setText("0:00");
		} else {
			totalDurationText.setText("0:00");
			currentDurationText.setText("0:00");
		}
	}

	/**
	 * Opens the download database, makes sure it has been copied, and closes it; any exception is
	 * ignored so startup continues.
	 */
	public void prepareDatabase() {
		DownloadDatabase downloadDatabase = new DownloadDatabase(this);
		try {
			downloadDatabase.open();
			downloadDatabase.ensureDatabaseCopied();
			downloadDatabase.close();
		} catch (Exception e) {

		}
	}

	/**
	 * Restores temporary download files first. DownloadService is started only when the database
	 * lists at least one download and GlobalClass reports that the service is not running.
	 */
	public void startDownloadsIfNeeded() {
		DownloadUtils.recoverTempFiles(this);
		DownloadDatabase db = new DownloadDatabase(this);
		db.open();
		Cursor bgDownloads = db.getDownloads();
		if (bgDownloads.moveToFirst()) {
			if (((GlobalClass) getApplication()).isDownloadServiceRunning() == false) {
				Intent i = new Intent(this, DownloadService.class);
				this.startService(i);
			}
		}
		bgDownloads.close();
		db.close();
	}

	/**
	 * Sets GlobalClass.storageFolder to folderName under external storage; mkdir creates only that
	 * last directory level.
	 */
	private void ensureSongDirectory() {
		((GlobalClass) this.getApplicationContext()).storageFolder = new File(
				Environment.getExternalStorageDirectory(),
				((GlobalClass) this.getApplicationContext()).folderName);
		File directory = ((GlobalClass) this.getApplicationContext()).storageFolder;
		if (!directory.exists()) {
			directory.mkdir();
		}
	}

	/**
	 * With usePlaylist set, each title in PlaylistSpecificActivity.playlistSongs is paired with
	 * the audio name at its song_titles index, GlobalClass.songs is replaced by those pairs, and
	 * both local arrays are rebuilt in playlist order. Otherwise every resource pair is appended
	 * to the existing songs list.
	 */
	public void loadSongList() {
		if (((GlobalClass) this.getApplication()).usePlaylist) {
			List<String> tempActiveSongs = (List<String>) PlaylistSpecificActivity.playlistSongs;
			String[] playlistSongTitles = getResources().getStringArray(R.array.song_audio_names);

			((GlobalClass) this.getApplication()).playlistEntries = new ArrayList<NameValue>();

			for (int i = 0; i < tempActiveSongs.size(); i++) {

				// indexOfTitle returns 0 for a title it cannot find, so an unknown title is paired
				// with the first audio name.
				int index = indexOfTitle(tempActiveSongs.get(i));
				String artistName = playlistSongTitles[index];
				NameValue playlistEntry = new NameValue(
						tempActiveSongs.get(i), artistName);
				((GlobalClass) this.getApplication()).playlistEntries.add(playlistEntry);
			}

			((GlobalClass) this.getApplication()).songs = new ArrayList<NameValue>();
			((GlobalClass) this.appContext.getApplicationContext()).songs
					.addAll(((GlobalClass) this.getApplication()).playlistEntries);

			// Both arrays are resized to the playlist length and refilled below, so later indexing
			// by songIndex follows playlist order.
			songTitles = new String[((GlobalClass) this.getApplication()).playlistEntries
					.size()];
			audioNames = new String[((GlobalClass) this.getApplication()).playlistEntries
					.size()];

			// lastIndex is set as on the other playlist paths.
			AppConstants.lastIndex = ((GlobalClass) this.getApplication()).playlistEntries
					.size() - 1;
			for (int i = 0; i < ((GlobalClass) this.getApplication()).playlistEntries
					.size(); i++) {
				songTitles[i] = ((NameValue) ((GlobalClass) this.getApplication()).playlistEntries
						.get(i)).getName();
				audioNames[i] = ((NameValue) ((GlobalClass) this.getApplication()).playlistEntries
						.get(i)).getValue();
			}

		} else {
			// Appends one title and file-name pair per audio name; songs is not cleared here.
			for (int i = 0; i < audioNames.length; i++) {
				((GlobalClass) this.appContext.getApplicationContext()).songs.add(new NameValue(
						songTitles[i], audioNames[i]));
			}
		}
		// Download flags are recomputed from the audioNames array that was just chosen.
		refreshDownloadStatus();
	}

	/**
	 * Rebuilds both GlobalClass download lists from disk. downloadedFlags gets one boolean per
	 * audioNames entry, and downloadedIndices gets only the indexes whose file exists, in
	 * ascending order. Example: with files 0 and 2 of three present, the flags are
	 * [true,false,true] and the indices [0,2].
	 */
	private void refreshDownloadStatus() {
		((GlobalClass) this.appContext.getApplicationContext()).downloadedFlags.clear();
		((GlobalClass) this.appContext.getApplicationContext()).downloadedIndices.clear();
		for (int i = 0; i < audioNames.length; i++) {
			if (fileExists(((GlobalClass) this.appContext.getApplicationContext()).storageFolder
					+ "/" + audioNames[i])) {
				((GlobalClass) this.appContext.getApplicationContext()).downloadedFlags
						.add(true);
				((GlobalClass) this.appContext.getApplicationContext()).downloadedIndices.add(i);
			} else {
				((GlobalClass) this.appContext.getApplicationContext()).downloadedFlags
						.add(false);
			}
		}
	}

	/**
	 * Loads both modes from the settings store and picks the matching icons; a value outside the
	 * handled cases leaves that icon unchanged.
	 */
	private void updateModeButtons() {
		this.repeatMode = playbackSettings.getRepeat();
		this.shuffleMode = playbackSettings.getShuffle();

		// set repeat mode

		if (this.repeatMode == 0) {
			repeatButton.setImageResource(R.drawable.btn_repeat);
		} else if (this.repeatMode == 1) {
			repeatButton.setImageResource(R.drawable.btn_repeat_1_focused);
		} else if (this.repeatMode == 2) {
			repeatButton.setImageResource(R.drawable.btn_repeat_focused);
		}

		// set shuffle mode

		if (this.shuffleMode == 0) {
			shuffleButton.setImageResource(R.drawable.btn_shuffle);
		} else if (this.shuffleMode == 1) {
			shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
		}
	}

	/**
	 * Every clickable view carries a numeric tag that is parsed here, so a missing tag throws
	 * NullPointerException and a non-numeric one throws NumberFormatException. Tags 1 to 3 control
	 * playback, 6 and 7 the modes, and 8 to 14 the menu actions.
	 */
	public void onClick(View src) {
		switch (Integer.parseInt(src.getTag().toString())) {
		// Three states from PlayerState: never started loads and starts; started and playing
		// pauses and halts progress updates; started but paused resumes and restarts the updates.
		case 1:
			// play or pause
			if (PlayerState.started == 0 && !PlayerState.playing) {
				startPlayback();
			} else if (PlayerState.started == 1 && PlayerState.playing) {
				if (PlayerState.player != null) {
					PlayerState.player.pause();
					progressHandler.removeCallbacks(progressUpdater);
					playButton.setImageResource(R.drawable.btn_play_hover_file);
					PlayerState.playing = false;
				}
			} else if (PlayerState.started == 1 && PlayerState.player != null) {
				PlayerState.player.start();
				playButton.setImageResource(R.drawable.btn_pause_hover_file);
				scheduleProgressUpdate();
				PlayerState.playing = true;
			}
			break;

		// In playlist mode songIndex is first overwritten with playlistIndex, so the bound checks
		// below compare the playlist position with lastIndex.
		case 2:
			// next
			if (!downloadInProgress) {
				if (playlistMode) {
					((GlobalClass) this.getApplication()).songIndex = playlistIndex;
				}
				// Below lastIndex, next advances by one, or picks a random downloaded track when
				// shuffling. A playing track starts the new one, while a paused track only loads
				// it. Nothing happens when PlayerState.player is null.
				if (((GlobalClass) this.getApplication()).songIndex  < AppConstants.lastIndex) {
					if (PlayerState.player != null) {
						if (PlayerState.player.isPlaying()) {
							stopPlayback();
							if (shuffleMode == 1) {
								pickRandomTrack();
							} else {
								((GlobalClass) this.getApplication()).songIndex++;
								// Both indexes advance together; startPlayback then loads
								// playlistPositions[playlistIndex].
								if (playlistMode) {
									playlistIndex++;
								}
							}
							startPlayback();
						} else {
							stopPlayback();
							if (shuffleMode == 1) {
								pickRandomTrack();
								loadTrack(((GlobalClass) this.getApplication()).songIndex);
							} else {
								if (playlistMode) {
									playlistIndex++;
								}
								((GlobalClass) this.getApplication()).songIndex++;
								loadTrack(((GlobalClass) this.getApplication()).songIndex);
							}
						}
					}
				} else if (((GlobalClass) this.getApplication()).songIndex == AppConstants.lastIndex) {
					if (PlayerState.player != null) {
						if (PlayerState.player.isPlaying()) {
							stopPlayback();
							((GlobalClass) this.getApplication()).songIndex = 0;
							if (playlistMode) {
								playlistIndex = 0;
							}
							startPlayback();
						} else {
							stopPlayback();
							((GlobalClass) this.getApplication()).songIndex = 0;
							if (playlistMode) {
								playlistIndex = 0;
							}
							loadTrack(((GlobalClass) this.getApplication()).songIndex);
						}
					}
				}
			}
			break;

		case 3:
			// previous
			if (!downloadInProgress) {
				if (playlistMode) {
					((GlobalClass) this.getApplication()).songIndex = playlistIndex;
				}
				// At index 0, previous wraps to AppConstants.lastIndex.
				if (((GlobalClass) this.getApplication()).songIndex   != 0) {
					if (PlayerState.player != null) {
						if (PlayerState.player.isPlaying()) {
							stopPlayback();
							if (shuffleMode == 1) {
								pickRandomTrack();
							} else {
								((GlobalClass) this.getApplication()).songIndex--;
								if (playlistMode) {
									playlistIndex--;
								}
							}
							startPlayback();
						} else {
							stopPlayback();
							if (shuffleMode == 1) {
								pickRandomTrack();
								loadTrack(((GlobalClass) this.getApplication()).songIndex);
							} else {
								if (playlistMode) {
									playlistIndex--;
								}
								((GlobalClass) this.getApplication()).songIndex--;
								loadTrack(((GlobalClass) this.getApplication()).songIndex);
							}
						}
					}
				} else if (((GlobalClass) this.getApplication()).songIndex    == 0) {
					if (PlayerState.player != null) {
						if (PlayerState.player.isPlaying()) {
							if (playlistMode) {
								playlistIndex = AppConstants.lastIndex;
							}
							((GlobalClass) this.getApplication()).songIndex  = AppConstants.lastIndex;
							stopPlayback();
							if (shuffleMode == 1) {
								pickRandomTrack();
							}
							startPlayback();
						} else {
							if (playlistMode) {
								playlistIndex = AppConstants.lastIndex;
							}
							((GlobalClass) this.getApplication()).songIndex  = AppConstants.lastIndex;
							stopPlayback();
							loadTrack(((GlobalClass) this.getApplication()).songIndex);
						}
					}
				}
			}
			break;

		case 6:
			// cycle repeat mode: 0 -> 1 -> 2 -> 0
			if (this.repeatMode == 0) {
				if (this.shuffleMode == 1) {
					this.shuffleMode = 0;
					shuffleButton.setImageResource(R.drawable.btn_shuffle);
				}

				this.repeatMode = 1;
				repeatButton.setImageResource(R.drawable.btn_repeat_1_focused);
			} else if (this.repeatMode == 1) {
				if (this.shuffleMode == 1) {
					this.shuffleMode = 0;
					shuffleButton.setImageResource(R.drawable.btn_shuffle);
				}

				this.repeatMode = 2;
				repeatButton.setImageResource(R.drawable.btn_repeat_focused);
			} else if (this.repeatMode == 2) {
				this.repeatMode = 0;
				repeatButton.setImageResource(R.drawable.btn_repeat);
			}
			break;

		case 7:
			// toggle shuffle mode
			if (this.shuffleMode == 1) {
				this.shuffleMode = 0;
				shuffleButton.setImageResource(R.drawable.btn_shuffle);

				if (this.repeatMode == 1 || this.repeatMode == 2) {
					this.repeatMode = 0;
					repeatButton.setImageResource(R.drawable.btn_repeat);
				}
			} else {
				if (this.repeatMode == 1 || this.repeatMode == 2) {
					this.repeatMode = 0;
					repeatButton.setImageResource(R.drawable.btn_repeat);
				}

				this.shuffleMode = 1;
				shuffleButton.setImageResource(R.drawable.btn_shuffle_focused);
			}
			break;

		case 8:
			// songs
			navigatingAway = true;
			refreshDownloadStatus();
			Intent i = new Intent(appContext, NaatsListActivity.class);
			startActivityForResult(i, 2);
			slidingMenu.showContent();
			break;


		case 9:
			// others
			Intent otherIntent = new Intent("android.intent.action.VIEW",
					Uri.parse("market://search?q=pub:ExamplePublisher"));
			startActivity(otherIntent);
			slidingMenu.showContent();
			break;


		case 10:
			// share
			slidingMenu.showContent();

			// Sends a plain-text share through the system chooser; the menu is closed first.
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Naat Collection");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					"I just found this amazing App \"Naat Collection \" - Download here: https://play.google.com/store/apps/details?id=com.example.allevik");
			startActivity(Intent.createChooser(shareIntent, "Share via"));
			break;


		case 11:
			// slide menu
			slidingMenu.toggle();
			break;

		// Request code 3 has no branch in onActivityResult, so results from the playlists and
		// about screens are ignored.
		case 13:
			// playlists
			Intent playlistIntent = new Intent(appContext,
					PlaylistActivity.class);
			startActivityForResult(playlistIntent, 3);
			showInterstitial();
			slidingMenu.showContent();
			break;

		case 14:
			// about
			Intent aboutIntent = new Intent(appContext, AboutActivity.class);
			startActivityForResult(aboutIntent, 3);
			showInterstitial();
			slidingMenu.showContent();
			break;
		}
	}

	/**
	 * AdManager decides whether an interstitial is shown; onResume enables it and onPause disables
	 * it.
	 */
	private void showInterstitial() {
			AdManager.getInstance(this).showInterstitial();
	}
	/**
	 * Returns the index of songTitle among the first 67 entries of song_titles, or 0 when none
	 * match, so a miss looks the same as the first title.
	 */
	public int indexOfTitle(String songTitle) {
		String[] tempSongTitles = getResources().getStringArray(R.array.song_titles);
		for (int i = 0; i < 67; i++) {
			if (songTitle.equals(tempSongTitles[i])) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Replaces the shared player with a fresh one, then loads playlistPositions[playlistIndex] in
	 * playlist mode or songIndex otherwise. loadTrack releases and recreates the player again on a
	 * successful load.
	 */
	private void startPlayback() {
		PlayerState.player.release();
		PlayerState.player = new MediaPlayer();

		if (playlistMode) {
			loadTrack(((Integer) MainActivity.playlistPositions
					.get(playlistIndex)).intValue());
		} else {
			loadTrack(((GlobalClass) this.getApplication()).songIndex);
		}

		// autoPlay is set false only in loadTrack's download branch; the player is then reset to
		// the stopped state instead of started.
		if (PlayerState.player != null && autoPlay) {
			PlayerState.player.start();
			playButton.setImageResource(R.drawable.btn_pause_hover_file);
			PlayerState.started = 1;
			PlayerState.playing = true;

			scheduleProgressUpdate();
		} else {
			stopPlayback();
		}
	}

	/**
	 * Rewinds and pauses a playing player instead of stopping it, so the same MediaPlayer stays
	 * usable. Flags, seek bar, progress loop and labels are reset whenever a player exists,
	 * playing or not.
	 */
	private void stopPlayback() {
		if (PlayerState.player != null) {
			if (PlayerState.player.isPlaying()) {
				PlayerState.player.seekTo(0);
				PlayerState.player.pause();
			}
			PlayerState.playing = false;
			PlayerState.started = 0;
			seekBar.setProgress(0);
			progressHandler.removeCallbacks(progressUpdater);
			playButton.setImageResource(R.drawable.btn_play_hover_file);
			totalDurationText.setText("0:00");
			currentDurationText.setText("0:00");
		}
	}

	/**
	 * Stores trackIndex in songIndex, resolves the title and file name, then either prepares the
	 * file in a new player or opens DownloadDialogActivity when the file is absent or incomplete.
	 * Only a successful load attaches the completion listener that drives repeat and shuffle.
	 */
	private void loadTrack(int trackIndex) {
		boolean validTrack = true;
		((GlobalClass) this.getApplication()).songIndex = trackIndex;

		String title = "";
		String filename = "";
		if (playlistMode) {
			// In playlist mode the title comes from the list_playlist preference, not from
			// trackIndex: the first character is dropped, the rest is split on commas, and entry
			// playlistIndex is looked up in songs by name. Example: a stored value of ",A,B"
			// yields the titles A and B.
			String storedTitles = prefs.getString("list_playlist", null);
			String titleList = storedTitles.substring(1,
					storedTitles.length());
			String[] playlistSongTitles = titleList.split(",");

			if (playlistSongTitles != null) {

				title = playlistSongTitles[playlistIndex];
				int index = indexOfSong(title);
				filename = ((NameValue) ((GlobalClass) this.getApplication()).songs.get(index))
						.getValue();
			}
		} else {

			title = ((NameValue) ((GlobalClass) this.getApplication()).songs
					.get(trackIndex)).getName();
			filename = ((NameValue) ((GlobalClass) this.getApplication()).songs.get(trackIndex))
					.getValue();
		}

		String filePath = ((GlobalClass) this.appContext.getApplicationContext()).storageFolder
				+ "/" + filename;

		// The file name must hold an underscore, then a number before the dot; that number minus
		// one is the position passed to isDownloadComplete. Example: naat_12.mp3 splits to
		// "12.mp3", then "12", so the position is 11. A name of another shape throws here.
		if (fileExists(filePath) && DownloadUtils.isDownloadComplete(appContext, filename, Integer.parseInt(filename.split("\\_")[1].split("\\.")[0].trim()) - 1)) {
			// play if available

			try {
				// prepare() runs synchronously on the UI thread and reads the whole file header
				// before returning.
				PlayerState.player.release();
				PlayerState.player = new MediaPlayer();
				PlayerState.player.setDataSource(filePath);
				PlayerState.player.prepare();
				autoPlay = true;
				
				// update song information
				
				songTitleText.setText(title);
				// The numbering style follows the same rule as in onCreate: full-list numbering
				// unless playlist mode has a non-empty position list.
				if (	((MainActivity.playlistPositions != null)
						&& (MainActivity.playlistPositions.size() < 1))
						|| (!playlistMode)
					) {
					indexText.setText((((GlobalClass) this.getApplication()).songIndex + 1) + "/"
							+ songTitles.length);
				} else {

					AppConstants.lastIndex = MainActivity.playlistPositions.size()
							- 1;
					indexText.setText((playlistIndex + 1) + "/"
							+ MainActivity.playlistPositions.size());

				}
			}  catch (IllegalArgumentException e) {
				// Any of these failures leaves validTrack false, so no completion listener is
				// attached.
				validTrack = false;
				e.printStackTrace();
			} catch (SecurityException e) {
				validTrack = false;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				validTrack = false;
				e.printStackTrace();
			} catch (IOException e) {
				validTrack = false;
				e.printStackTrace();
			}

		} else {
			// ask to download the selected song

			downloadInProgress = true;

			// update song information
			
			songTitleText.setText(title);
			if (	((MainActivity.playlistPositions != null)
					&& (MainActivity.playlistPositions.size() < 1))
					|| (!playlistMode)) {
				
				indexText.setText((((GlobalClass) this.getApplication()).songIndex + 1)
								+ "/" + songTitles.length);
			} else {
				AppConstants.lastIndex = MainActivity.playlistPositions.size() - 1;

				indexText.setText((playlistIndex + 1) + "/"
						+ MainActivity.playlistPositions.size());
			}

			stopPlayback();

			totalDurationText.setText("0:00");
			currentDurationText.setText("0:00");

			PlayerState.started = 0;
			PlayerState.playing = false;
			// Clearing autoPlay makes startPlayback reset instead of starting, and keeps onPause
			// and onResume from treating this as active playback.
			autoPlay = false;

			// Passes the title, songIndex and the audio name at songIndex; the dialog's RESULT_OK
			// returns as request 1, which shows the already-downloaded toast.
			Intent intent = new Intent(this, DownloadDialogActivity.class);
			intent.putExtra("SURAHNAME", title);
			intent.putExtra("POSITION", ((GlobalClass) this.getApplication()).songIndex);
			intent.putExtra("ANAME",
					(audioNames[((GlobalClass) this.getApplication()).songIndex]));
			startActivityForResult(intent, 1);

			validTrack = false;
		}

		// Repeat 1 restarts the same track, and repeat 2 advances and wraps to the first track.
		// With repeat 0, shuffle picks a random downloaded track; otherwise playback advances and
		// stops at the end without wrapping. Afterwards a running notification service gets a
		// play_song broadcast with the current title and value.
		if (validTrack) {
			PlayerState.player
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {

							if (repeatMode != 0){ 
								
							if (repeatMode == 1) {

								if (PlayerState.player != null) {

									stopPlayback();
									startPlayback();

								}

							} else if (repeatMode == 2) {
								if (PlayerState.player != null) {
									// Playlist mode steps playlistIndex and wraps to 0 after
									// lastIndex, without looking at download state.
									if (playlistMode) {
										if (playlistIndex < AppConstants.lastIndex) {
											stopPlayback();
											playlistIndex++;
											startPlayback();

										} else {
											stopPlayback();
											playlistIndex = 0;
											startPlayback();

										}
									}
									else if ((((GlobalClass) MainActivity.this.getApplication()).songIndex < AppConstants.lastIndex)
											&& (((GlobalClass) MainActivity.this.getApplication()).songIndex < ((Integer) ((GlobalClass) MainActivity.this
													.getApplication()).downloadedIndices
													.get(((GlobalClass) MainActivity.this.getApplication()).downloadedIndices
															.size() - 1)).intValue())) {

										stopPlayback();
										advanceToNextDownloaded();
										startPlayback();

									} else if ((((GlobalClass) MainActivity.this.getApplication()).songIndex == AppConstants.lastIndex)
											|| (((GlobalClass) MainActivity.this.getApplication()).songIndex == ((Integer) ((GlobalClass) MainActivity.this
													.getApplication()).downloadedIndices
													.get(((GlobalClass) MainActivity.this
															.getApplication()).downloadedIndices
															.size() - 1))
													.intValue())) {
										// Wraps to song 0; startPlayback then plays it, or opens
										// the download dialog if it is not on disk.
										stopPlayback();
										((GlobalClass) MainActivity.this
												.getApplication()).songIndex = 0;
										startPlayback();

									}
								}

							}

						} else{
							
							if (shuffleMode == 1) {
								if (PlayerState.player != null) {
									// Shuffle ignores repeat 0's end-of-list stop and keeps
									// picking random downloaded tracks.
									stopPlayback();
									pickRandomTrack();
									startPlayback();
								} 
								
								
								
							} else{
							
						
							if (repeatMode == 0) {
								if (PlayerState.player != null) {
									if (playlistMode) {
										if (playlistIndex < AppConstants.lastIndex) {
											stopPlayback();
											playlistIndex++;
											startPlayback();

										} else {
											// The last playlist entry stops playback and rewinds
											// playlistIndex to 0 without starting it.
											stopPlayback();
											playlistIndex = 0;

										}
									}
									else if ((((GlobalClass) MainActivity.this.getApplication()).songIndex < AppConstants.lastIndex)
											&& (((GlobalClass) MainActivity.this.getApplication()).songIndex < ((Integer) ((GlobalClass) MainActivity.this
													.getApplication()).downloadedIndices
													.get(((GlobalClass) MainActivity.this.getApplication()).downloadedIndices
															.size() - 1)).intValue())) {

										stopPlayback();
										advanceToNextDownloaded();
										startPlayback();

									} else if ((((GlobalClass) MainActivity.this.getApplication()).songIndex == AppConstants.lastIndex)
											|| (((GlobalClass) MainActivity.this.getApplication()).songIndex == ((Integer) ((GlobalClass) MainActivity.this
													.getApplication()).downloadedIndices
													.get(((GlobalClass) MainActivity.this
															.getApplication()).downloadedIndices
															.size() - 1))
													.intValue())) {
										// At the end of the list playback stops; songIndex is left
										// on the last track.
										stopPlayback();

									}
								} 

							}

					

						}
						}

						// Runs after every completion branch, so the notification shows whatever
						// songIndex holds after the move.
						if (isNotificationServiceRunning()) {

							Intent localIntent = new Intent("play_song");

							localIntent
									.putExtra(
											"sName",
											((NameValue) ((GlobalClass) MainActivity.this
													.getApplication()).songs
													.get(((GlobalClass) MainActivity.this
															.getApplication()).songIndex))
													.getName());
							localIntent
									.putExtra(
											"sArtist",
											((NameValue) ((GlobalClass) MainActivity.this
													.getApplication()).songs
													.get(((GlobalClass) MainActivity.this
															.getApplication()).songIndex))
													.getValue());
							sendBroadcast(localIntent);
						}

					}
				});
		}
	}

	/**
	 * Returns the index in GlobalClass.songs whose name equals songTitle, checking indexes 0 to
	 * 66, or 0 when none match.
	 */
	public int indexOfSong(String songTitle) {
		for (int i = 0; i < 67; i++) {
			if (((NameValue) ((GlobalClass) this.getApplication()).songs
					.get(i)).getName().equals((songTitle))) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * highIndex counts the true flags, so nextInt picks a position from 0 to count-1 in
	 * downloadedIndices, and songIndex becomes that entry. Example: flags [true,false,true] give a
	 * count of 2, and a draw of 1 selects downloadedIndices[1] = 2. At least one track must be
	 * downloaded, because nextInt needs a positive bound.
	 */
	private void pickRandomTrack() {
		int lowIndex = 0;
		int highIndex = 0;
		for (int i = 0; i < ((GlobalClass) this.getApplication()).downloadedFlags.size(); i++) {
			if (((Boolean) ((GlobalClass) this.getApplication()).downloadedFlags.get(i)))
				highIndex++;
		}

		Random random = new Random();

		int spread = highIndex - lowIndex;
		int nextTrack = lowIndex + random.nextInt(spread);
		((GlobalClass) this.getApplication()).songIndex = ((Integer) ((GlobalClass) this
				.getApplication()).downloadedIndices.get(nextTrack));
		if (playlistMode) {
			Random playlistRandom = new Random();
			int playlistLowIndex = 0;
			int playlistHighIndex = AppConstants.lastIndex;
			int playlistSpread = playlistHighIndex - playlistLowIndex;
			// The playlist position is drawn apart from songIndex, over 0..AppConstants.lastIndex
			// inclusive, so the two indexes can point at unrelated entries.
			playlistIndex = playlistLowIndex + playlistRandom.nextInt(playlistSpread + 1);

		}
	}

	/**
	 * downloadedIndices is built in ascending order, so the first entry above songIndex is the
	 * next downloaded track. Example: [0,2,5] with songIndex 2 gives 5. If no entry is larger,
	 * songIndex is unchanged.
	 */
	private void advanceToNextDownloaded() {
		for (int i = 0; i < ((GlobalClass) this.getApplication()).downloadedIndices
				.size(); i++) {
			if ((((Integer) ((GlobalClass) this.getApplication()).downloadedIndices
					.get(i)).intValue()) > ((GlobalClass) this.getApplication()).songIndex) {
				((GlobalClass) this.getApplication()).songIndex = ((Integer) ((GlobalClass) this
						.getApplication()).downloadedIndices.get(i));
				break;
			}
		}
	}

	private boolean fileExists(String filePath) {
		return new File(filePath).exists();
	}

	// updates the duration labels and the seek bar while a player exists
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// update time information

			if (PlayerState.player != null) {
				long totalDuration = PlayerState.player.getDuration();
				long currentDuration = PlayerState.player.getCurrentPosition();

				totalDurationText.setText(timeFormatter.formatDuration(totalDuration));
				currentDurationText.setText(timeFormatter.formatDuration(currentDuration));

				int progress = timeFormatter.calculatePercent(currentDuration,
						totalDuration);
				seekBar.setProgress(progress);

				// Reschedules itself every 10 ms while a player exists; the removeCallbacks calls
				// in stopPlayback, pause, onDestroy and the call listener end the loop.
				progressHandler.postDelayed(this, 10);
			}

		}
	};

	public void scheduleProgressUpdate() {
		// Removing first keeps only one pending updater, so repeated calls never run parallel
		// loops; the first tick follows after 100 ms.
		progressHandler.removeCallbacks(progressUpdater);
		progressHandler.postDelayed(progressUpdater,	100);
	}

	/**
	 * Returns true when any running service's class name equals NotificationService's.
	 */
	public boolean isNotificationServiceRunning() {
		ActivityManager manager = (ActivityManager) appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (NotificationService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// on seekbar change

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	// jump to certain position on seek completion
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Converts the released thumb position back to milliseconds through TimeFormatter and
		// seeks; dragging alone does nothing because onProgressChanged is empty.
		if (PlayerState.player != null) {
			int totalDuration = PlayerState.player.getDuration();
			int currentPosition = timeFormatter.percentToMillis(
					seekBar.getProgress(), totalDuration);
			PlayerState.player.seekTo(currentPosition);
		}
	}

	@Override
	protected void onDestroy() {
		// Resets the shared PlayerState flags and the views, then stopPlayback pauses the player;
		// the player is not released here, so it outlives this activity.
		super.onDestroy();
		destroyAds();

		// cleanup receivers

		if (telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		// reset values

		PlayerState.started = 0;
		seekBar.setProgress(0);
		progressHandler.removeCallbacks(progressUpdater);
		playButton.setImageResource(R.drawable.btn_play_hover_file);
		totalDurationText.setText("0:00");
		currentDurationText.setText("0:00");

		// stop player

		stopPlayback();

		// unregister download update receiver; it is not registered when finish() in onCreate
		// skipped onResume.
		try {
			unregisterReceiver(downloadReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * pausedByCall records that this listener paused playback, so returning to idle resumes only
	 * in that case. Ringing and off-hook both pause, and nothing happens while no player exists.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		private boolean pausedByCall = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (PlayerState.player != null) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					progressHandler.removeCallbacks(progressUpdater);
					if (PlayerState.player.isPlaying()) {
						pausedByCall = true;
						PlayerState.player.pause();
					}
				} else if (state == TelephonyManager.CALL_STATE_IDLE) {
					if (pausedByCall && (PlayerState.player != null)) {
						pausedByCall = false;
						scheduleProgressUpdate();
						PlayerState.player.start();
					}
				} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
					progressHandler.removeCallbacks(progressUpdater);
					if (PlayerState.player.isPlaying()) {
						pausedByCall = true;
						PlayerState.player.pause();
					}
				}

				super.onCallStateChanged(state, incomingNumber);
			}

		}
	};

	/**
	 * Handles complete_broadcast from downloads; FROM names the source, and zip downloads are
	 * handled apart from single tracks. For a single track that succeeded while the player is
	 * idle, songIndex moves to that track so the next play starts it. Download flags are rebuilt
	 * after every broadcast.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				boolean success = intent.getBooleanExtra("STATUS", false);
				String caller = intent.getStringExtra("FROM");
				String name = intent.getStringExtra("NAME");
				// -1 when the sender omits POSITION.
				int index = intent.getIntExtra("POSITION", -1);
				if (success) {
					if (caller.equals("zip") && !zipInProgress) {
						showToast("Naat Downloading Completely");
					} else {
						String surahName = ((NameValue) ((GlobalClass) MainActivity.this
								.getApplication()).songs.get(index)).getName();
						if (PlayerState.player != null) {
							if (!PlayerState.player.isPlaying()) {
								autoPlay = true;
								((GlobalClass) MainActivity.this.getApplication()).songIndex = index;
								try {
									stopPlayback();
								} catch (Exception e) {

								}
								showToast("Downloading Naat:  "
										+ surahName
										+ " has been finished!");
							}
						} else {
							showToast("Downloading Naat:  "
									+ surahName
									+ " has been finished!");
						}
					}
				} else {
					String errorMsg = "Error Occurred downloading Naats";
					// Zip failures keep the generic message; single-track failures append the NAME
					// extra.
					if (caller.equals("zip")) {
						errorMsg = "Error Occurred downloading Naats";
					} else {
						errorMsg = errorMsg
								+ " " + name;
					}
					showToast(errorMsg);
				}
				refreshDownloadStatus();
			}
		}
	};

	@Override
	protected void onResume() {
		// The download receiver is registered on every resume and unregistered only in onDestroy.
		super.onResume();
		// The interstitial is enabled on resume and disabled on pause. showInterstitial shows it
		// when playlists or about are opened.
		AdManager.getInstance(this).enableInterstitial();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppEventsLogger.activateApp(this);
		}
		resumeAds();
		// Returning from the download dialog lifts the block on next and previous.
		downloadInProgress = false;
		IntentFilter intentFilter = new IntentFilter("complete_broadcast");
		registerReceiver(downloadReceiver, intentFilter);
		navigatingAway = false;
		updateModeButtons();
		// When the shared player is still playing with autoPlay set, the notification service is
		// stopped, and the progress loop, title, numbering and pause icon are restored for
		// songIndex.
		if (PlayerState.player != null) {
			if ((PlayerState.player.isPlaying()) && (autoPlay)) {
				stopService(notificationIntent);
				resumedFromService = true;
				scheduleProgressUpdate();
				songTitleText
						.setText(((NameValue) ((GlobalClass) MainActivity.this
								.getApplication()).songs
								.get(((GlobalClass) MainActivity.this
										.getApplication()).songIndex)).getName());
				if ((((MainActivity.playlistPositions != null)
						&& (MainActivity.playlistPositions.size() < 1)) || (playlistMode == false))) {
					indexText.setText((((GlobalClass) MainActivity.this.getApplication()).songIndex + 1)
							+ "/" + songTitles.length);
				} else if ((MainActivity.playlistPositions != null)
						&& (MainActivity.playlistPositions.size() > 0)) {
					AppConstants.lastIndex = MainActivity.playlistPositions.size() - 1;
					indexText.setText((playlistIndex + 1) + "/"
							+ MainActivity.playlistPositions.size());

				}
				if ((PlayerState.playing)
						&& (PlayerState.started == 1)) {
					playButton
							.setImageResource(R.drawable.btn_pause_hover_file);
				}
			}
		} else {
			// resumedFromService is set true only when a playing player is found above.
			resumedFromService = false;
		}
	}

	

	@Override
	protected void onPause() {
		// Repeat and shuffle are saved on every pause. When the pause does not come from opening
		// the track list, the title and value of songs[songIndex] go into the notification intent
		// and NotificationService starts, as long as the player is playing and autoPlay is set.
		super.onPause();
		AdManager.getInstance(this).disableInterstitial();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppEventsLogger.deactivateApp(this);
		}
		pauseAds();
		playbackSettings.setRepeat(repeatMode);
		playbackSettings.setShuffle(shuffleMode);

		if (!navigatingAway) {
			if (PlayerState.player != null) {
				if (PlayerState.player.isPlaying() && autoPlay) {

					notificationIntent.putExtra("sName",
							((NameValue) ((GlobalClass) this.getApplication()).songs
									.get(((GlobalClass) this.getApplication()).songIndex))
									.getName());
					notificationIntent.putExtra(
							"sArtist",
							((NameValue) ((GlobalClass) this.getApplication()).songs
									.get(((GlobalClass) this.getApplication()).songIndex))
									.getValue());
					startService(notificationIntent);
				}
			}
		}
	}

	/**
	 * Both ad views start hidden, and the banner is shown only when a network is connected; the
	 * listener then shows it on load and hides it on failure.
	 */
	private void setupAds() {
		adView = (AdView) findViewById(R.id.adView);

		adImage = (ImageView) this.findViewById(R.id.adimg);
		adImage.setVisibility(View.GONE);
		adView.setVisibility(View.GONE);
		if (isNetworkAvailable()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}

		// banner listener

		setupAdListener();
	}

	

	@Override
	public void onBackPressed() {

		// Back never finishes the activity directly; it goes through the exit confirmation.
		showExitDialog();

	}

	
	/**
	 * Long toast centred on screen.
	 */
	public void showToast(String message) {
		Toast toast = Toast.makeText(getBaseContext(), message,
				Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	
	/**
	 * Request 1 from the download dialog with RESULT_OK shows a toast. Request 2, from the track
	 * list or the direct call in onCreate, stops and restarts playback at the current indexes.
	 * Other requests and results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {

				showToast("Already Downloaded");
			} else if (requestCode == 2) {
				try {
					stopPlayback();
				} catch (Exception e) {
				}
				startPlayback();
			}
		}
	}

	// exit dialog

	private void showExitDialog() {
		// Yes stops call listening and any active playback before finish(), and onDestroy then
		// repeats that cleanup; No only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Close App").setMessage("Do you want to Exit??")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (telephonyManager != null) {
							telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
						}

						if (PlayerState.playing
								&& PlayerState.started == 1) {
							stopPlayback();
						}

						// request main activity to finish

						exiting = true;
						finish();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onClickAdImage(View v) {

	}

	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connMngr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMngr.getActiveNetworkInfo();
		return ((networkInfo != null) && (networkInfo.isConnected()) && (networkInfo
				.isAvailable()));
	}

	/**
	 * Online, a single banner load is requested and nothing is rescheduled. Offline, adRefresher
	 * retries after defaultAdRetryDelay, so a resume without a connection retries every 10 s until
	 * one ad request can be made.
	 */
	private final void requestAd() {
		if (isNetworkAvailable()) {

			AdRequest r = new AdRequest.Builder().build();
			adView.loadAd(r);

		} else {
			adRetryDelay = defaultAdRetryDelay;
			adHandler.removeCallbacks(adRefresher);
			adHandler.postDelayed(adRefresher, adRetryDelay);
		}

	}
	
	/**
	 * Shows or hides the banner by the current network state, then posts adRefresher with no
	 * delay, so every resume triggers an ad request.
	 */
	public void resumeAds() {
		Log.i("Ads", "Starts");
		if (isNetworkAvailable()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}

		adView.resume();
		adHandler.removeCallbacks(adRefresher);
		adHandler.postDelayed(adRefresher, 0);

	}

	public void pauseAds() {
		Log.e("Ads", "Ends");
		// Cancels a pending retry before pausing the view, so no request fires while the activity
		// is paused.
		adHandler.removeCallbacks(adRefresher);
		adView.pause();

	}

	public void destroyAds() {
		Log.e("Ads", "Destroy");
		// adView is null afterwards, so none of the ad methods may run on this instance again.
		adView.destroy();
		adView = null;

	}

	/**
	 * Posted by resumeAds and by offline retries; each run makes one requestAd attempt.
	 */
	private Runnable adRefresher = new Runnable() {

		@Override
		public void run() {
			Log.v("Ads", "Recall");
			requestAd();
		}

	};

	private void setupAdListener() {
		// Visibility follows the outcome: a failed load hides the banner and a successful one
		// shows it.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.d("Ads", "onAdClosed");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("Ads", "onAdFailedToLoad: " + adErrorMessage(errorCode));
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
	 * Maps the four handled AdRequest error codes to text; any other code yields an empty string.
	 */
	private String adErrorMessage(int errorCode) {
		String message = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			message = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			message = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			message = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			message = "No fill";
			break;
		}

		return message;
	}
}
