/*
 * Fills the naat list with one row per title and, for downloaded rows, offers a menu with three
 * actions: set as ringtone, share, and add to a playlist. getView reads the downloadedFlags list
 * held on the GlobalClass application object to pick each row's icon. The menu button opens
 * showOptionsDialog for that row's position. The ringtone and share actions both copy
 * naat_<position+1>.mp3 out of AppConstants.storageDir before using it, while the playlist action
 * opens DownloadDatabase, queries and inserts, then closes it within one tap.
 */
package com.allevik.adapters;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.GlobalClass;
import com.qurantutor.allevik.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the naat list. Each row shows a title, a downloaded or not-downloaded icon, and a
 * menu button that is shown only for downloaded rows. A row position must line up with
 * R.array.song_titles, R.array.file_size_array and downloadedFlags, and with the file name
 * naat_<position+1>.mp3.
 */
public class NaatListAdapter extends BaseAdapter {

	/**
	 * Used for resources, inflation, toasts, dialogs and starting the share chooser, and to reach
	 * GlobalClass through getApplicationContext.
	 */
	public Context context;
	/**
	 * Titles shown in the rows; getCount and getView read it, while dialog titles and playlist
	 * entries come from R.array.song_titles at the same position instead.
	 */
	List items;
	/**
	 * The most recent options dialog; the menu button checks it so a tap while it is showing
	 * closes it rather than opening a second one.
	 */
	AlertDialog dialog;
	String[] fileSizes;

	// for ringtone
	RingtoneManager manager;
	// for create playlist
	List playlistNames = new ArrayList();
	/**
	 * Opened and closed around each use in this adapter rather than held open between calls.
	 */
	DownloadDatabase db;

	// font typeface 
	Typeface myTypeface;
	String myFontString = "helvetica.ttf";
	NaatRowHolder holder;
	/**
	 * Gate for opening the options dialog: showOptionsDialog sets it false, and the menu click
	 * sets it back to true only when the previous dialog exists and is no longer showing.
	 */
	boolean allowClick = true;
	boolean reLoadAfterRenamePlaylist = false;

	/**
	 * The typeface is loaded from assets once here and reused for every row.
	 */
	public NaatListAdapter(Context context, List items, String[] sizes_array) {
		this.context = context;

		this.items = items;

		// create file size array
		this.fileSizes = sizes_array;

		// get typeface
		myTypeface = Typeface.createFromAsset(this.context.getAssets(),
				myFontString);
		reLoadAfterRenamePlaylist = false;

		// get database
		db = new DownloadDatabase(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class NaatRowHolder {
		TextView titleView;
		ImageView thumbnail;
		ImageButton menuButton;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewgroup) {
		holder = null;

		// The list entry is cast to String, so items must hold only strings.
		String naatTitle = (String) items.get(position);

		LayoutInflater li = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Views are inflated only when no recycled view is given; a recycled view brings its
		// NaatRowHolder from the tag set below, so the id lookups run once per view.
		if (convertView == null) {
			convertView = li.inflate(R.layout.row_naat_list, null);
			holder = new NaatRowHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.txt_tracks_Name);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.imageView_tracks);
			holder.menuButton = (ImageButton) convertView
					.findViewById(R.id.spinnerstate);
			convertView.setTag(holder);
		} else
			holder = (NaatRowHolder) convertView.getTag();
		holder.titleView.setText(naatTitle);
		// title view
		holder.titleView.setTypeface(myTypeface);
		// When downloadedFlags is empty, the icon and button keep whatever the inflated or
		// recycled view already had. Once it is non-empty, it needs at least position+1 entries or
		// get throws.
		if (((GlobalClass) this.context.getApplicationContext()).downloadedFlags.size() > 0) {
			if ((Boolean) ((GlobalClass) this.context.getApplicationContext()).downloadedFlags
					.get(position)) {
				holder.thumbnail.setImageResource(R.drawable.downloaded_naat);
				holder.menuButton.setVisibility(View.VISIBLE);
				holder.menuButton.setFocusable(false);
				holder.menuButton.setFocusableInTouchMode(false);
			} else {
				holder.thumbnail
						.setImageResource(R.drawable.icon_naat_not_downloaded);
				holder.menuButton.setVisibility(View.GONE);
			}
		}
		// set menu button listener;
		holder.menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// if a dialog is already showing, dismiss it instead of
				// opening another one
				if (dialog != null) {
					// Worked case: on the first tap dialog is null and allowClick starts true, so
					// the dialog opens and allowClick becomes false. A tap while it shows
					// dismisses it and opens nothing. A tap after it was closed another way sets
					// allowClick to true and opens a new one.
					if (dialog.isShowing()) {
						allowClick = false;
						dialog.dismiss();
					} else
						allowClick = true;
				}
				if (allowClick) {
					showOptionsDialog(position);
				}
			}
		});
		return convertView;
	}

	/**
	 * Item indexes 0, 1 and 2 of R.array.dialog_data map to ringtone, share and add-to-playlist;
	 * any other index does nothing. The title comes from R.array.song_titles, so position must
	 * also be valid in that array.
	 */
	private void showOptionsDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final String title = context.getResources().getStringArray(
				R.array.song_titles)[position];
		builder.setTitle(title).setItems(R.array.dialog_data,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the
						// index position of the selected
						// item
						switch (which) {
						case 0:
							setAsRingtone(position);
							break;
						case 1:
							shareNaat(position, title);
							break;
						case 2:
							// add the naat to playlist
							// get all playlist's Names and open dialog
							playlistNames = loadPlaylistNames();
							// custom adapter class
							ChoicePlaylistAdapter adapter = new ChoicePlaylistAdapter(
									context, playlistNames);

							AlertDialog.Builder alt_bld = new AlertDialog.Builder(
									context);
							alt_bld.setTitle("Add Playlists");
							// Passing -1 leaves no row checked at first; tapping a row acts at
							// once, with no OK button.
							alt_bld.setSingleChoiceItems(
									adapter,
									-1,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// Here which is the row chosen in the playlist
											// chooser, shadowing the outer menu index, and it
											// indexes playlistNames as just reloaded.
											String playlistName = (String) playlistNames
													.get(which);
											String[] titleArray = context
													.getResources()
													.getStringArray(
															R.array.song_titles);
											String[] fileSizeArray = context
													.getResources()
													.getStringArray(
															R.array.file_size_array);

											String title = titleArray[position];
											// Example: position 4 gives naat_5.mp3 appended to
											// AppConstants.apiBaseUrl.
											String url = AppConstants.apiBaseUrl + "naat_"
													+ (position + 1) + ".mp3";
											String fileSizeStr = "";
											// If R.array.file_size_array has no entry at this
											// position, the size is stored as an empty string
											// instead of failing.
											try {
												fileSizeStr = fileSizeArray[position];
											} catch (Exception e) {
												fileSizeStr = "";
											}

											// get playlist id for given
											// playlist name
											int playlistId = 0;
											// playlistId and entryId both stay 0 when no stored
											// playlist has this name.
											db.open();

											Cursor cursor = db.getPlaylists();
											// Column 0 is parsed as the playlist id and column 1
											// holds its name; this scan runs through every row, so
											// the last matching row's id is kept.
											if (cursor.moveToFirst()) {
												do {
													String dbPlaylistName = cursor
															.getString(1);
													if (playlistName
															.equals(dbPlaylistName)) {
														playlistId = Integer.valueOf(cursor
																.getString(0));
													}

												} while (cursor.moveToNext());
											}

											// check for already added
											int entryId = 0;
											Cursor cur = db.getPlaylists();
											// This second scan stops at the first matching row.
											if (cur.moveToFirst()) {
												do {
													String dbPlaylistName = cur
															.getString(1);

													if (playlistName
															.equals(dbPlaylistName)) {
														entryId = Integer.valueOf(cur
																.getString(0));
														break;
													}

												} while (cur.moveToNext());
											}

											boolean addToList = true;

											// Each song row's column 2 is compared with the title;
											// one match shows a toast and skips the insert.
											Cursor songsCursor = db
													.getPlaylistSongs(entryId);
											if (songsCursor.moveToFirst()) {
												do {
													String playlistUrl = songsCursor
													.getString(2);
												if (title.equals(playlistUrl)) {
													Toast.makeText(context,
															"Naat Already Exist",
															Toast.LENGTH_LONG).show();
													addToList = false;
													break;
												}

												} while (songsCursor.moveToNext());
											}
											if (addToList) {
												Toast.makeText(context,
														"Naat Added in Playlist",
														Toast.LENGTH_LONG).show();
												// The song row stores the playlist id, the title,
												// the remote url and the size text.
												db.insertPlaylistSong(
														playlistId,
														title, url,
														fileSizeStr);
											}
											// The cursors and the database are closed after every
											// choice, whether or not a row was inserted.
											cursor.close();
											cur.close();
											songsCursor.close();
											db.close();
											dialog.dismiss();
										}

									});
							alt_bld.show();
							break;
						}
					}
				});
		// allowClick is cleared before showing, so the menu tap handler treats the dialog as open.
		allowClick = false;
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Returns the column 1 value of every playlist row in cursor order; an empty table yields an
	 * empty list. It opens and closes db itself.
	 */
	public List loadPlaylistNames() {
		List<String> names = new ArrayList<String>();
		db.open();
		Cursor cursor = db.getPlaylists();
		if (cursor.moveToFirst()) {
			do {
				String playlistName = cursor
						.getString(1);
				names.add(playlistName);

			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return names;
	}

	/**
	 * Copies naat_<position+1>.mp3 from AppConstants.storageDir to naat.mp3 at the external
	 * storage root and shares a file Uri to that copy. Each share overwrites naat.mp3. On an
	 * IOException an "Error" toast is shown and no chooser opens.
	 */
	public void shareNaat(int position, String title) {
		final Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("audio/mp3");

		// save file to storage
		File storageRoot = Environment.getExternalStorageDirectory();
		File targetLocation = new File(storageRoot, "naat.mp3");
		final File songFolder = AppConstants.storageDir;
		String fileName = "naat_" + (position + 1) + ".mp3";

		try {
			// The file is copied in 1 KB chunks; write uses bytesRead so the last, shorter chunk
			// is not padded.
			byte[] buffer = new byte[1024];
			// open input stream
			File source = new File(songFolder, fileName);
			// A missing source file throws FileNotFoundException, which is an IOException, so it
			// also ends in the Error toast.
			FileInputStream fStrmIn = new FileInputStream(source);
			// open output stream
			FileOutputStream fStrmOut = new FileOutputStream(targetLocation);
			int bytesRead = fStrmIn.read(buffer);
			while (bytesRead != -1) {
				fStrmOut.write(buffer, 0, bytesRead);
				bytesRead = fStrmIn.read(buffer);
			}
			fStrmOut.close();
			fStrmIn.close();

		} catch (IOException ex) {
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
			return;
		}

		// The Uri points at the copy in the storage root, not at the file inside
		// AppConstants.storageDir.
		i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(targetLocation));
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		String shareText = "Please listen this beautiful naat: \n to listen more naats download our android app now; \n https://play.google.com/store/apps/details?id=com.example.audioapp";
		i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
		context.startActivity(Intent.createChooser(i, context.getString(R.string.share)));

	}

	/**
	 * Copies naat_<position+1>.mp3 to myringtone.mp3 at the external storage root, registers that
	 * copy in MediaStore as a ringtone and makes it the default phone ringtone. Each call
	 * overwrites the same file, so only the latest choice stays on disk.
	 */
	public void setAsRingtone(int position) {
		// get selected mp3 file
		File storageRoot = Environment.getExternalStorageDirectory();
		File targetLocation = new File(storageRoot, "myringtone.mp3");
		final File songFolder = AppConstants.storageDir;
		String fileName = "naat_" + (position + 1) + ".mp3";

		try {
			byte[] buffer = new byte[1024];
			// open input stream
			File source = new File(songFolder, fileName);
			FileInputStream fStrmIn = new FileInputStream(source);
			// open output stream
			FileOutputStream fStrmOut = new FileOutputStream(targetLocation);
			int bytesRead = fStrmIn.read(buffer);
			while (bytesRead != -1) {
				fStrmOut.write(buffer, 0, bytesRead);
				bytesRead = fStrmIn.read(buffer);
			}
			fStrmOut.close();
			fStrmIn.close();

		} catch (IOException ex) {
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
			return;
		}

		// Set the content values for the new media URI
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, targetLocation.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "naat_ring");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// SIZE is read after the copy, so it matches the bytes just written.
		values.put(MediaStore.MediaColumns.SIZE, targetLocation.length());
		values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri mUri = MediaStore.Audio.Media.getContentUriForPath(targetLocation.getAbsolutePath());
		// Any MediaStore row whose DATA equals this path is deleted first, so the insert does not
		// add a second entry for the same reused file.
		context.getContentResolver().delete(mUri,
				MediaStore.MediaColumns.DATA + "=\"" + targetLocation.getAbsolutePath() + "\"",
				null);
		// newUri is the content Uri of the new row, and it is what the default-ringtone setting
		// receives.
		Uri newUri = context.getContentResolver().insert(mUri, values);

		// set ringtone

		try {
			if (RingtoneManager.getValidRingtoneUri(context) != null) {
				manager = new RingtoneManager(context);
				manager.setStopPreviousRingtone(false);
			}
			RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,
					newUri);
			Toast.makeText(context, "New Ringtone Set", Toast.LENGTH_SHORT).show();

		} catch (Throwable e) {
			// Any failure while setting the default, including a permission error, shows the Error
			// toast instead of crashing.
			Toast.makeText(context, "Error", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Renders playlist names for the single-choice chooser with R.layout.custom. Resource id 0
	 * goes to the super constructor because getView inflates its own layout and never uses the
	 * default one.
	 */
	static class ChoicePlaylistAdapter extends ArrayAdapter {
		private LayoutInflater inflater;
		public List items;

		public ChoicePlaylistAdapter(Context context, List items) {
			super(context, 0, items);
			this.items = items;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChoiceRowHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.custom, null);
				holder = new ChoiceRowHolder();
				holder.label = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ChoiceRowHolder) convertView.getTag();
			}
			// Each entry is cast to CharSequence, so items must hold strings or other
			// CharSequences.
			holder.label.setText((CharSequence) items.get(position));
			return convertView;
		}

		static class ChoiceRowHolder {
			TextView label;
		}
	}

}
