/*
 * Lists the tracks whose downloaded flag is set and lets the user add a tapped track to one of the
 * saved playlists, while running a banner ad alongside. onCreate filters the bundled title array
 * by per-index flags kept on the application object and shows the result. Tapping a row opens a
 * single-choice dialog of playlist names read from the database. The chosen name is resolved to a
 * playlist id, that playlist's songs are checked for the same title, and the track is inserted
 * only when absent. The ad view is shown or hidden by network state and load callbacks; onResume
 * starts requests, onPause cancels them and onDestroy releases the view.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.ads.AdManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.qurantutor.allevik.R;

import java.util.ArrayList;
import java.util.List;

public class TracksActivity extends Activity {

	ListView trackList;
	RelativeLayout imageLayout;
	DownloadDatabase database;
	AdView adView;
	ImageView adImage;
	/**
	 * Reloaded on every row tap; the dialog callback indexes it by the chosen row, so it must stay
	 * the same list the dialog adapter was built from.
	 */
	List playlistNames = new ArrayList();
	private final Handler adHandler = new Handler();

	/**
	 * Whenever requestAd finds no network it overwrites this with maxRetryDelay, so offline
	 * retries are spaced 10000 ms apart.
	 */
	private int retryDelay = 3000;
	private int maxRetryDelay = 10000;

	/**
	 * Posted by startAds with no delay and re-posted by requestAd while offline, so it keeps
	 * rescheduling itself until a network appears or stopAds removes it.
	 */
	private Runnable adRecallTask = new Runnable() {
		@Override
		public void run() {
			Log.v("Ads", "Recall");
			requestAd();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tracks);

		imageLayout = (RelativeLayout) findViewById(R.id.Img_layout1000);
		trackList = (ListView) findViewById(R.id.list1);
		((GlobalClass) getApplication()).trackTitles = new ArrayList();

		database = new DownloadDatabase(this);
		setupAds();

		String[] trackNames = getResources().getStringArray(
				R.array.song_titles);

		imageLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// downloadedFlags and the song_titles array are read in parallel by index 0 to 66, so both must
		// hold at least 67 entries. Only flagged titles go into trackTitles, which is reset just
		// above so a re-created activity does not append duplicates.
		for (int i = 0; i < 67; i++) {
			if ((Boolean) ((GlobalClass) this.getApplication()).downloadedFlags.get(i)) {
				String selectedFromList = trackNames[i];
				((GlobalClass) this.getApplication()).trackTitles.add(selectedFromList);
			}
		}

		// The adapter is given the application's trackTitles list itself, so a row position is
		// also an index into that list, which the dialog reads through pos.
		ArrayAdapter arrayAdapter = new ArrayAdapter(this,
				R.layout.list_item_playlist, ((GlobalClass) this
						.getApplication()).trackTitles);
		trackList.setAdapter(arrayAdapter);
		arrayAdapter.notifyDataSetChanged();

		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// Read again on each tap so playlists created since the last tap appear in the
				// dialog.
				playlistNames = getPlaylistNames();
				TrackAdapter adapter = new TrackAdapter(TracksActivity.this,
						playlistNames);
				final int pos = position;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						TracksActivity.this);
				builder.setTitle("Add Playlists");
				builder.setSingleChoiceItems(adapter, -1,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int item) {
								// Dialog rows follow the order in which getPlaylistNames read the
								// playlist rows, so item maps straight to a name.
								String playlistName = (String) playlistNames.get(item);
								boolean addToList = true;
								String trackTitle = (String) ((GlobalClass) getApplication()).trackTitles
										.get(pos);
								String trackFileName = getTrackFileName((String) ((GlobalClass) getApplication()).trackTitles
										.get(pos));
								String trackId = getTrackId((String) ((GlobalClass) getApplication()).trackTitles
										.get(pos));

								// The database stays open across both queries and the insert, and
								// is closed only after the second cursor.
								database.open();
								Cursor cursor = database.getPlaylists();
								// playlistId stays 0 when no playlist row has the chosen name, and
								// the song is then checked and inserted under id 0.
								int playlistId = 0;
								if (cursor.moveToFirst()) {
									do {
										String dbPlaylistName = cursor
												.getString(1);
										if (playlistName.equals(dbPlaylistName)) {
											// Column 0 holds the id as text and column 1 the name;
											// the first row with a matching name wins.
											playlistId = Integer.valueOf(cursor
													.getString(0));

											break;
										}

									} while (cursor.moveToNext());
								}

								cursor.close();
								// Column 2 of each song row is compared with the title, so
								// duplicates are detected by title alone.
								cursor = database.getPlaylistSongs(playlistId);
								if (cursor.moveToFirst()) {
									do {
										String name = cursor
												.getString(2);

										if (trackTitle.equals(name)) {
											Toast.makeText(
													getApplicationContext(),
													"Naat Already Exist",
													Toast.LENGTH_LONG).show();

											addToList = false;
											break;
										}

									} while (cursor.moveToNext());
								}

								if (addToList) {

									Toast.makeText(getApplicationContext(),
											"Naat Added in Playlist",
											Toast.LENGTH_LONG).show();
									database.insertPlaylistSong(playlistId, trackTitle,
											trackFileName, trackId);
								}

								cursor.close();
								database.close();
								// Dismissing after the first pick makes the single-choice list act
								// as a one-tap menu.
								dialog.dismiss();

							}
						});
				builder.show();

			}
		});

	}

	/**
	 * Only adView is made visible, and only when online; adImage stays hidden. The listener is
	 * attached here, before onResume's startAds posts the first request.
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
		configureAdListener();
	}

	/**
	 * Collects column 1 of every playlist row in cursor order; returns an empty list when the
	 * table has no rows.
	 */
	public List getPlaylistNames() {
		List names = new ArrayList();
		database.open();
		Cursor cursor = database.getPlaylists();
		if (cursor.moveToFirst()) {
			do {
				String name = cursor
						.getString(1);

				names.add(name);

			} while (cursor.moveToNext());
		}

		cursor.close();
		database.close();
		return names;
	}

	/**
	 * Builds the URL from the title's position among the first 67 song_titles plus one. For
	 * example, the title at index 4 gives naat_5.mp3 under apiBaseUrl, and a title that matches
	 * nothing leaves primaryKey at 0 and gives naat_1.mp3.
	 */
	public String getTrackFileName(String track) {
		String[] trackNames = getResources().getStringArray(R.array.song_titles);

		int primaryKey = 0;
		for (int index = 0; index < 67; index++) {
			if (track.equals(trackNames[index])) {
				primaryKey = index;
				break;
			} else {
				primaryKey = 0;
			}
		}
		String file = AppConstants.apiBaseUrl + "naat_" + (primaryKey + 1)
				+ ".mp3";

		return file;

	}

	/**
	 * The loop only scans; the method returns "0" for every title, so every inserted song gets the
	 * id "0".
	 */
	public String getTrackId(String track) {
		String[] trackNames = getResources().getStringArray(R.array.song_titles);

		for (int index = 0; index < 67; index++) {
			if (track.equals(trackNames[index])) {
				break;
			}
		}
		return "0";

	}

	/**
	 * Passes resource 0 to the superclass, so rows come only from its own getView inflating the
	 * custom layout; items is the same list handed in.
	 */
	static class TrackAdapter extends ArrayAdapter {
		public List items;
		private LayoutInflater inflater;

		public TrackAdapter(Context context, List list) {
			super(context, 0, list);
			items = list;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its holder in the view tag, so findViewById runs once per
			// inflated row, not once per bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView.
				holder = (ViewHolder) convertView.getTag();
			}
			// Bind the data with the holder.
			holder.label.setText((CharSequence) items.get(position));

			return convertView;
		}

		static class ViewHolder {
			TextView label;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// ad
		AdManager adManager = AdManager.getInstance(this);
		adManager.enableInterstitial();
		startAds();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// ad
		AdManager adManager = AdManager.getInstance(this);
		adManager.disableInterstitial();
		stopAds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyAds();
	}

	public void onClickAdImage(View v) {
	}

	// AD methods
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected()
				&& activeNetworkInfo.isAvailable();
	}

	/**
	 * Online, it loads a fresh request into adView; offline, it replaces any pending recall with
	 * one 10000 ms later.
	 */
	private final void requestAd() {
		if (isNetworkAvailable()) {

			AdRequest adRequest = new AdRequest.Builder().build();

			adView.loadAd(adRequest);
		} else {
			this.retryDelay = this.maxRetryDelay;

			adHandler.removeCallbacks(adRecallTask);
			adHandler.postDelayed(adRecallTask, this.retryDelay);
		}
	}

	/** Call this method in onResume() of activity */
	public void startAds() {
		Log.i("Ads", "Starts");
		if (isNetworkAvailable()) {
			adView.setVisibility(View.VISIBLE);
		} else {
			adView.setVisibility(View.GONE);
		}
		adView.resume();

		// Remove any previous callbacks and then post immediately to request a
		// new Ad...
		adHandler.removeCallbacks(adRecallTask);
		adHandler.postDelayed(adRecallTask, 0);
	}

	/** Call this method in onPause() of activity **/
	public void stopAds() {
		Log.e("Ads", "Ends");
		// Clear any reload calls
		adHandler.removeCallbacks(adRecallTask);
		this.adView.pause();
	}

	/** Call this method in onDestroy() of activity **/
	public void destroyAds() {
		Log.e("Ads", "Destroy");
		// onPause always runs before onDestroy, so stopAds has already removed any recall task
		// that would reach adView after it is nulled here.
		this.adView.destroy();
		this.adView = null;
	}

	/**
	 * Sets up an AdListener that logs ad events and shows or hides the ad
	 * view depending on whether an ad was loaded.
	 */
	private void configureAdListener() {
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.d("Ads", "onAdClosed");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Handle the error
				Log.d("Ads", "onAdFailedToLoad: " + getAdErrorMessage(errorCode));
				// Hiding on failure avoids leaving an empty banner; onAdLoaded makes it visible
				// again on the next success.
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
	 * Gets a string error reason from an error code.
	 */
	private String getAdErrorMessage(int errorCode) {
		// Codes outside the four listed cases yield an empty string, so the log line then ends
		// with no reason.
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
