/*
 * Shows the songs of the playlist named by the "name" extra and lets the user play from a chosen
 * song, delete one with a long press, or open TracksActivity. refreshSongs loads titles through
 * loadPlaylistSongs, which resolves the playlist id from its name and reads its song rows;
 * onResume repeats this. Picking a song maps titles to indexes in the song_titles resource, stores
 * the choice in the application object, an intent and the "mypref" preferences, finishes the two
 * earlier screens and starts MainActivity. Banner ads are paused, resumed and retried with one
 * handler task.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.ads.AdManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.GlobalClass;
import com.qurantutor.allevik.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistSpecificActivity extends Activity {

	/**
	 * Name of the preferences file that the item-click handler writes the playback choice to.
	 */
	String prefsName = "mypref";

	RelativeLayout playLayout;
	RelativeLayout backLayout;
	/**
	 * Guard against starting TracksActivity twice: cleared on the first tap, set again in
	 * onResume.
	 */
	boolean canOpenTracks = true;
	DownloadDatabase dbHelper;
	/**
	 * Titles in the order of the playlist's song rows; list positions, findSongIndex and the
	 * delete dialog all index into it.
	 */
	public static List playlistSongs;
	String playlistName;
	TextView headerText;
	ListView songList;
	ImageView backImage;
	public static Activity instance;
	private final Handler handler = new Handler();
	private int retryDelay = 3000;
	private int offlineRetryDelay = 10000;
	AdView adView;
	ImageView adImage;
	ArrayAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.specific_play_list);
		headerText = (TextView) findViewById(R.id.playlist_Header_textView);
		playLayout = (RelativeLayout) findViewById(R.id.Img_layout678);
		backLayout = (RelativeLayout) findViewById(R.id.Img_layout1);
		playlistName = getIntent().getStringExtra("name");
		instance = PlaylistSpecificActivity.this;
		setupAds();
		dbHelper = new DownloadDatabase(PlaylistSpecificActivity.this);
		headerText.setText(playlistName);
		backImage = (ImageView) findViewById(R.id.img_back);

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PlaylistSpecificActivity.this.finish();
			}
		});

		playLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps that arrive before the new screen covers this one find the flag false and
				// the layout disabled, so only one TracksActivity is started.
				if (canOpenTracks) {
					canOpenTracks = false;
					playLayout.setClickable(false);
					playLayout.setEnabled(false);
					Intent i = new Intent(PlaylistSpecificActivity.this,
							TracksActivity.class);
					startActivity(i);

				}

			}
		});

		songList = (ListView) findViewById(R.id.list1);
		// Runs after songList is found and dbHelper created, since it uses both.
		refreshSongs();
		songList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				((GlobalClass) getApplication()).songIndex = findSongIndex(position);
				// Finishes the activities held in MainActivity.activity and
				// PlaylistActivity.activity before starting a fresh MainActivity; this screen
				// finishes after it.
				MainActivity.activity.finish();
				PlaylistActivity.activity.finish();
				Intent i = new Intent(PlaylistSpecificActivity.this,
						MainActivity.class);
				i.putExtra("position", position + "");
				ArrayList<Integer> songIndices = getSongIndices();

				List<String> indexStrings = new ArrayList<String>(
						songIndices.size());
				for (Integer index : songIndices) {
					indexStrings.add(String.valueOf(index));
				}
				// Both strings put a comma before each element: indexes [3, 7] give ",3,7" and
				// titles A, B give ",A,B"; an empty playlist gives an empty string.
				String indexList = "";
				for (int k = 0; k < indexStrings.size(); k++) {
					indexList = indexList + "," + indexStrings.get(k);
				}

				String list = "";
				for (int k = 0; k < playlistSongs.size(); k++) {
					list = list + "," + playlistSongs.get(k);
				}

				// getSongIndices skips titles missing from song_titles, so this list can be
				// shorter than playlistSongs, while "pos" is still the row position.
				i.putIntegerArrayListExtra("position_arr", songIndices);
				SharedPreferences pref = getSharedPreferences(prefsName,
						Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putBoolean("isplaylist", true);
				edit.putString("arr_pos1", indexList);
				edit.putString("list_playlist", list);
				edit.putInt("pos", position);

				// commit writes synchronously, so the values are stored before MainActivity
				// starts.
				edit.commit();

				startActivity(i);
				PlaylistSpecificActivity.this.finish();

			}

		});

		songList.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						PlaylistSpecificActivity.this);
				alert.setTitle("Delete Naat ");
				alert.setMessage("Are you sure to delete this Naat");
				// yes button
				alert.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The title is read when Delete is tapped, from playlistSongs as
								// it stands at that moment, at the long-pressed position.
								String name = (String) playlistSongs
										.get(position);
								dbHelper.open();
								int playlistID = 0;
								// If several rows match, the last one's column 0 becomes the id;
								// with no match the id stays 0.
								Cursor cursor = dbHelper
										.searchPlaylists(playlistName);
								if (cursor.moveToFirst()) {
									do {
										playlistID = Integer.parseInt(cursor
												.getString(0));

									} while (cursor.moveToNext());

								}
								cursor.close();
								dbHelper.deletePlaylistSong(playlistID, name);
								// refreshSongs opens and closes dbHelper on its own before the
								// close below.
								refreshSongs();
								dbHelper.close();

							}
						});

				alert.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Canceled.
							}
						});

				AlertDialog alertDialog = alert.create();
				alertDialog.show();
				// Returning true consumes the long press, so no item click fires for it as well.
				return true;
			}
		});

	}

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
		setupAdListener();

	}

	public void refreshSongs() {
		playlistSongs = loadPlaylistSongs(playlistName);
		// The test holds for every size, so the adapter is rebuilt even for an empty list, which
		// clears the last row after a final delete.
		if (playlistSongs.size() > -1) {
			adapter = new ArrayAdapter(PlaylistSpecificActivity.this,
					R.layout.list_item_playlist, playlistSongs);

			View customView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.list_item_playlist, null);
			TextView txtView = (TextView) customView
					.findViewById(R.id.text12);
			Typeface tf = Typeface.createFromAsset(PlaylistSpecificActivity.this
					.getAssets(), "helvetica.ttf");
			txtView.setTypeface(tf);
			songList.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}

	}

	public int findSongIndex(int index) {
		int pos = 0;
		String name = (String) playlistSongs.get(index);
		String[] name_arr = this.getResources().getStringArray(
				R.array.song_titles);
		// Scans only the first 67 entries of song_titles and stops at the first exact match; the
		// resource must hold at least 67 entries, or the loop throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < 67; i++) {
			if (name.equals(name_arr[i])) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	public ArrayList getSongIndices() {
		ArrayList<Integer> ar = new ArrayList<Integer>();
		for (int k = 0; k < playlistSongs.size(); k++) {
			String name = (String) playlistSongs.get(k);
			// Fetched again for every song; each title maps to its first match among the first 67
			// titles, and a title with no match adds nothing.
			String[] name_arr = this.getResources().getStringArray(
					R.array.song_titles);
			for (int i = 0; i < 67; i++) {
				if (name.equals(name_arr[i])) {
					ar.add(i);
					break;
				}

			}
		}
		return ar;
	}

	public List loadPlaylistSongs(final String name) {
		final List list = new ArrayList();
		int playlistID = 0;
		dbHelper.open();
		Cursor cursor = dbHelper.getPlaylists();
		if (cursor.moveToFirst()) {
			do {
				// Column 0 is the playlist id and column 1 its name; the last matching row wins,
				// and with none the id stays 0.
				if (name.equals(cursor.getString(1))) {
					playlistID = Integer.valueOf(cursor.getString(0));
				}
			} while (cursor.moveToNext());

		}
		cursor.close();

		Cursor songsCursor = dbHelper.getPlaylistSongs(playlistID);

		if (songsCursor.moveToFirst()) {
			do {

				// Column 2 of each song row is the title, kept in the row order the query returns.
				list.add(songsCursor.getString(2));

			} while (songsCursor.moveToNext());

		}
		songsCursor.close();
		dbHelper.close();
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdManager.getInstance(PlaylistSpecificActivity.this)
				.enableInterstitial();
		resumeAds();
		// Reloads on every return so the list reflects database changes made while this screen was
		// behind another.
		refreshSongs();
		// Re-arms the play button that the tap handler disabled.
		canOpenTracks = true;
		playLayout.setEnabled(true);
		playLayout.setClickable(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdManager.getInstance(PlaylistSpecificActivity.this)
				.disableInterstitial();
		pauseAds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyAds();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void onClickAdImage(View view) {

	}

	/**
	 * Checks if network connection is available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()
				&& activeNetworkInfo.isAvailable()) {

			return true;
		}

		return false;
	}

	/**
	 * Reloads the banner ad.
	 */
	private Runnable adRecallTask = new Runnable() {
		@Override
		public void run() {
			Log.v("Ads", "Recall");
			recallAd();
		}
	};

	/**
	 * Loads an ad, or schedules another attempt while offline.
	 */
	private final void recallAd() {

		// Online, one load is requested; offline, the task reposts itself after offlineRetryDelay
		// (10000 ms) until a connection appears or pauseAds removes it.
		if (isNetworkAvailable()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			// Removing first keeps at most one retry queued.
			retryDelay = offlineRetryDelay;
			// Retry after offlineRetryDelay milliseconds while offline
			handler.removeCallbacks(adRecallTask);
			handler.postDelayed(adRecallTask, retryDelay);
		}

	}

	/**
	 * Resumes the ad view and schedules an ad load.
	 */

	public void resumeAds() {
		Log.i("Ads", "Starts");
		if (isNetworkAvailable()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}
		adView.resume();
		handler.removeCallbacks(adRecallTask);
		// Cancels any pending task and runs a fresh one with no delay, so each resume starts one
		// load attempt.
		handler.postDelayed(adRecallTask, 0);
	}

	/**
	 * Pauses network calls to the ad handler.
	 */
	public void pauseAds() {
		Log.e("Ads", "Ends");
		// Stops offline retries while paused.
		handler.removeCallbacks(adRecallTask);
		adView.pause();
	}

	/**
	 * Destroys the ad view.
	 */
	public void destroyAds() {
		Log.e("Ads", "Destroy");
		adView.destroy();
		// Nulled after destroy, so no ad method may run after onDestroy.
		adView = null;
	}

	/**
	 * Used to set ad listener
	 */
	private void setupAdListener() {
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				Log.d("Ads", "onAdClosed");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("Ads",
						"onAdFailedToLoad: " + describeAdError(errorCode));
				// A failed load hides the banner until onAdLoaded or an online resumeAds shows it
				// again.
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
	 * Used for ad errors.
	 */
	private String describeAdError(int errorCode) {
		String message = "";
		// Unlisted codes give an empty string.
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
