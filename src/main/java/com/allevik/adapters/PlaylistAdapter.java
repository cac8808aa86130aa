/*
 * Shows one row per playlist name with a menu button that offers rename and delete. Both actions
 * first change DownloadDatabase, then edit the static PlaylistActivity.playlistNames list and
 * install a brand-new PlaylistAdapter on PlaylistActivity.listView. After either action the
 * adapter on screen is therefore a new instance and this one is no longer attached.
 * PlaylistActivity's static listView, playlistNames and emptyText must be set up before any of
 * these dialogs is confirmed.
 */
package com.allevik.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sellerex.naats.PlaylistActivity;
import com.allevik.database.DownloadDatabase;
import com.qurantutor.allevik.R;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseAdapter {

    public Context context;
    /**
     * Read by position in getView and in the menu tap; rename and delete edit
     * PlaylistActivity.playlistNames instead, which is the same list only when PlaylistActivity
     * passed that list here.
     */
    List playlistNames;

    // font typeface 
    Typeface myTypeface;
    String myFontString = "helvetica.ttf";
    PlaylistRowHolder holder;
    List cachedPlaylists = new ArrayList();
    //for create playlist functionality
    DownloadDatabase db;

    /**
     * The database helper is created here and opened only inside the rename and delete
     * confirmations.
     */
    public PlaylistAdapter(Context context, List names) {
        this.context = context;
        this.playlistNames = names;
        //get typeface
        myTypeface = Typeface.createFromAsset(this.context.getAssets(), myFontString);
        //get database
        db = new DownloadDatabase(context);
    }

    @Override
    public int getCount() {
        return playlistNames.size();
    }

    @Override
    public Object getItem(int position) {
        return playlistNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class PlaylistRowHolder {

        TextView titleView;
        ImageButton menuButton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewgroup) {
        holder = null;
        LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view carries its PlaylistRowHolder in its tag, so findViewById runs only when
        // a row is inflated.
        if (convertView == null) {
            convertView = li.inflate(R.layout.playlist_item, null);
            holder = new PlaylistRowHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_tracks_Name);
            holder.menuButton = (ImageButton) convertView.findViewById(R.id.spinnerstate);
            convertView.setTag(holder);
        } else {
            holder = (PlaylistRowHolder) convertView.getTag();
        }
        //set playlist name
        holder.titleView.setText((String) playlistNames.get(position));

        // Every playlist row shows the menu button; it is made non-focusable so a tap on the rest
        // of the row still reaches the list's item click.
        holder.menuButton.setVisibility(View.VISIBLE);
        holder.menuButton.setFocusable(false);
        holder.menuButton.setFocusableInTouchMode(false);

        //set menu button listener;
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The name is read when the menu opens, so both dialog actions use that name even
                // if the row is rebound later.
                final String playlistName = (String) playlistNames.get(position);

                builder.setTitle(playlistName)
                        .setItems(R.array.dialog_playlist, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0://rename playlist
                                        renamePlaylist(playlistName);
                                        break;
                                    case 1://delete playlist with all its songs
                                        deletePlaylist(playlistName);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        });
                builder.create();
                builder.show();

            }
        });

        return convertView;
    }

    /**
     * Asks for a new name and, on Rename, updates the database row and then every matching entry
     * in PlaylistActivity.playlistNames. Input is capped at 50 characters, and only a completely
     * empty string is refused, so a name made only of spaces is accepted.
     */
    public void renamePlaylist(final String oldName) {
        //dialog for get new name of playlist
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Rename Playlist " + oldName);
        // Set up the input
        final EditText input = new EditText(context);
        //set input type and length
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        //set hint to edittext
        input.setHint("Enter new Playlist name");
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newname = input.getText().toString();
                if (!newname.equals("")) {
                    db.open();
                    // The new name is passed first and the old name second.
                    db.renamePlaylist(newname, oldName);
                    db.close();
                    // Every entry equal to oldName is replaced, not only the first; for example
                    // [a, b, a] renamed from a to c becomes [c, b, c].
                    for (int i = 0; i < PlaylistActivity.playlistNames.size(); i++) {
                        if (((String) PlaylistActivity.playlistNames.get(i)).equals(oldName)) {
                            PlaylistActivity.playlistNames.set(i, newname);
                        }
                    }
                    ///set data adapter to listview again
                    PlaylistActivity.adapter = new PlaylistAdapter(context, PlaylistActivity.playlistNames);
                    // A new adapter is built and attached rather than notifying this one, so the
                    // list re-reads the edited static list.
                    PlaylistActivity.listView.setAdapter(PlaylistActivity.adapter);
                    PlaylistActivity.adapter.notifyDataSetChanged();
                } else {//if user not entered playlistname
                    Toast.makeText(context, "Playlist name not empty please rename again", Toast.LENGTH_LONG).show();
                }
            }
        });
        // An empty listener is enough, because AlertDialog buttons dismiss the dialog on their
        // own.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alt_dialog = builder.create();
        alt_dialog.show();

    }

    /**
     * After confirmation, removes the playlist row and its songs from the database, then every
     * matching name from PlaylistActivity.playlistNames, and updates the empty-list text.
     */
    public void deletePlaylist(final String name) {
        //dialog to confirm deleting the playlist
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete Playlist " + name);
        builder.setMessage("Are you sure to delete this playlist");
        // Set up the buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //delete play list
                db.open();
               
                //get playlist ids for delete all songs
                int entryId = 0;
                // The id is looked up before the playlist row is deleted, since afterwards no row
                // would carry this name. The scan covers every row and keeps the last match; with
                // no match entryId stays 0 and deletePlaylistSongs receives 0.
                Cursor cur = db.getPlaylists();
                if (cur.moveToFirst()) {
                    do {
                        String dbPlaylistName = cur.getString(1);
                        
                        if (name.equals(dbPlaylistName)) {
                            entryId = Integer.valueOf(cur.getString(0));
                        }

                    } while (cur.moveToNext());
                }
                cur.close();
                // The playlist row is deleted by name and its songs by the id found above.
                db.deletePlaylist(name);// delete playlist
                db.deletePlaylistSongs(entryId);//delete all songs
                db.close();
               
                //remove from playlist manager id
                for (int i = 0; i < PlaylistActivity.playlistNames.size(); i++) {
                    if (((String) PlaylistActivity.playlistNames.get(i)).equals(name)) {
                        // The index steps back after each removal so the element shifted into slot
                        // i is checked too: [a, b, b] with name b removes index 1, rechecks index
                        // 1 and removes it again, leaving [a].
                        PlaylistActivity.playlistNames.remove(i--);
                    }
                }
                ///set data adapter to listview again
                PlaylistActivity.adapter = new PlaylistAdapter(context, PlaylistActivity.playlistNames);
                // emptyText is shown only when no names remain, and hidden otherwise.
                if(PlaylistActivity.playlistNames.size()>0){
	                PlaylistActivity.emptyText.setVisibility(View.GONE);
	            }
	            else PlaylistActivity.emptyText.setVisibility(View.VISIBLE);
                PlaylistActivity.listView.setAdapter(PlaylistActivity.adapter);
                PlaylistActivity.adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alt_dialog = builder.create();
        alt_dialog.show();

    }

}
