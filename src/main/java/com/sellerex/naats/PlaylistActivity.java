/*
 * Lists the user's playlists from DownloadDatabase, lets the user open one or create a new one,
 * and keeps a banner ad in step with the activity lifecycle. onCreate loads the names through
 * refreshPlaylists and then wires the back, create and item-click handlers. Creating goes through
 * showCreateDialog, which rejects an empty or duplicate name before addPlaylist inserts it and the
 * list is reloaded. Tapping a row starts PlaylistSpecificActivity with the name in the "name"
 * extra. resumeAds, pauseAds and destroyAds follow onResume, onPause and onDestroy and share one
 * handler and one recall task.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.adapters.PlaylistAdapter;
import com.allevik.ads.AdManager;
import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AnalyticsTracker;
import com.qurantutor.allevik.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistActivity extends Activity {

	public static ListView listView;
	/**
	 * Holds the names last read by loadPlaylistNames, in cursor order; the item-click handler
	 * indexes it by list position, so it must stay in step with what the adapter shows.
	 */
	public static List playlistNames;
	/**
	 * Gate for the create button: showCreateDialog sets it false while its dialog is up, the click
	 * handler sets it true once the dialog is gone, and onResume resets it.
	 */
	boolean canCreate = true;
	RelativeLayout createLayout;
	RelativeLayout backLayout;
	public static TextView emptyText;
	/**
	 * Set in onCreate; PlaylistSpecificActivity calls finish on it before starting MainActivity.
	 */
	public static Activity activity;
	public static PlaylistAdapter adapter;
	String playlistName;
	DownloadDatabase dbHelper;
	ImageButton backButton;
	AlertDialog dialog;
	AdView adView;
	ImageView adImage;
	private final Handler handler = new Handler();
	private int retryDelay = 3000;
	private int offlineRetryDelay = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist_activity);
		createLayout = (RelativeLayout) findViewById(R.id.Img_layout567);
		backLayout = (RelativeLayout) findViewById(R.id.Img_layout1);

		emptyText = (TextView) findViewById(R.id.txt);
		activity = PlaylistActivity.this;
		listView = (ListView) findViewById(R.id.list1);
		
		dbHelper = new DownloadDatabase(PlaylistActivity.this);
		// Needs dbHelper and listView assigned above, since it queries the database and sets the
		// list adapter.
		refreshPlaylists();
		setupAds();
		AnalyticsTracker.getInstance(PlaylistActivity.this).sendScreen(
				"PlayList Screen");
		backButton = (ImageButton) findViewById(R.id.img_back);

		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PlaylistActivity.this.finish();
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String name = (String) playlistNames.get(position);
				Intent i = new Intent(PlaylistActivity.this,
						PlaylistSpecificActivity.class);
				i.putExtra("name", name);
				startActivity(i);
			}
		});

		createLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// A tap while the dialog is showing only closes it; the next tap, with the dialog
				// gone, opens a new one. Before any dialog exists, canCreate keeps its value,
				// which is true at start and after onResume.
				if (dialog != null) {
					if (dialog.isShowing()) {
						canCreate = false;
						dialog.dismiss();
					} else {
						canCreate = true;
					}
				}

				if (canCreate) {
					showCreateDialog();
				}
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

	public void addPlaylist(final String name) {
		// Replaces dbHelper with a fresh instance, opened and closed around the single insert.
		dbHelper = new DownloadDatabase(PlaylistActivity.this);
		dbHelper.open();
		dbHelper.insertPlaylist(name);
		dbHelper.close();

	}

	public void refreshPlaylists() {
		playlistNames = loadPlaylistNames();
		// With no names the adapter is left as it was and only the empty-state text changes.
		if (playlistNames.size() > 0) {
			adapter = new PlaylistAdapter(PlaylistActivity.this, playlistNames);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
		if (playlistNames.size() > 0) {
			emptyText.setVisibility(View.GONE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
		}
	}

	public List loadPlaylistNames() {
		final List list = new ArrayList();
		dbHelper.open();
		Cursor cursor = dbHelper.getPlaylists();
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(1));

			} while (cursor.moveToNext());

		}
		cursor.close();
		dbHelper.close();
		return list;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdManager.getInstance(PlaylistActivity.this).enableInterstitial();
		resumeAds();
		// Re-enables creation each time the screen returns to the front, whatever state the dialog
		// left canCreate in.
		createLayout.setEnabled(true);
		createLayout.setClickable(true);
		canCreate = true;
	}

	public boolean showCreateDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Playlist Name");
		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint("Enter Playlist Name");
	
		InputFilter filter = new InputFilter.LengthFilter(50);

		InputFilter[] filters = new InputFilter[] { filter };
		input.setFilters(filters);
		alert.setView(input);
		alert.setPositiveButton("Save",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						final String value = input.getText().toString();

						// The name is compared exactly as typed, with no trimming and
						// case-sensitive, so a single space is accepted and "Fav" and "fav" count
						// as different playlists.
						if (value.equals("")) {
							Toast.makeText(
									PlaylistActivity.this
											.getApplicationContext(),
									"Please enter any Playlist name",
									Toast.LENGTH_LONG).show();

						} else {
							playlistName = value;
							boolean canCreatePlaylist = true;
							dbHelper = new DownloadDatabase(
									PlaylistActivity.this);
							dbHelper.open();
							Cursor cursor = dbHelper.getPlaylists();
							// Scans every playlist row; any exact match on column 1 blocks the
							// insert, and the toast appears once per matching row.
							if (cursor.moveToFirst()) {
								do {

									if (value.equals(cursor.getString(1))) {
										canCreatePlaylist = false;
										Toast.makeText(
												PlaylistActivity.this
														.getApplicationContext(),
												"Playlist Already Exist",
												Toast.LENGTH_LONG).show();
									}

								} while (cursor.moveToNext());

							}
							cursor.close();

							dbHelper.close();
							if (canCreatePlaylist) {
								Toast.makeText(PlaylistActivity.this
										.getApplicationContext(),
										"New Playlist Created",
										Toast.LENGTH_LONG).show();
								// Insert first, then reload, so the new name appears both in the
								// list and in playlistNames.
								addPlaylist(playlistName);
								refreshPlaylists();
							}

						}

					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		// Cleared before showing so the create handler treats this dialog as open; the returned
		// false carries no outcome, since saving happens later in the button callback.
		canCreate = false;
		dialog = alert.create();
		dialog.show();

		return false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		AdManager.getInstance(PlaylistActivity.this).disableInterstitial();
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
		// False when there is no active network at all, and also when one exists but is not
		// connected or not available.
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

		// Online, one load request is sent and nothing is rescheduled here; offline, the task
		// reposts itself every 10000 ms until a connection appears or pauseAds removes it.
		if (isNetworkAvailable()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		} else {
			// Removing any pending copy before posting keeps at most one retry queued on the
			// handler.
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
		// A zero delay runs the first load on the next pass of the handler's looper rather than
		// inside onResume.
		handler.postDelayed(adRecallTask, 0);
	}

	/**
	 * Pauses network calls to the ad handler.
	 */
	public void pauseAds() {
		Log.e("Ads", "Ends");
		// Cancelling the task here stops offline retries from firing while the activity is paused.
		handler.removeCallbacks(adRecallTask);
		adView.pause();
	}

	/**
	 * Destroys the ad view.
	 */
	public void destroyAds() {
		Log.e("Ads", "Destroy");
		adView.destroy();
		// Cleared after destroy, so no ad method may run on this field after onDestroy.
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
				// A failed load hides the banner; only onAdLoaded or an online resumeAds shows it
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
		// Codes not listed give an empty string, so the log then shows only the prefix.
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
