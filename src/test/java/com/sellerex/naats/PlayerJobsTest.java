/*
 * Checks MainActivity, the player screen, through its buttons, seek bar and back key. What is
 * playing is read from the shared PlayerState.player and from the application's songIndex and
 * downloadedIndices. Each test marks downloaded naats before startMain, then taps and lets time
 * pass with idle so that progress updates and completions run. A naat that is not downloaded is
 * never played: moving to it starts DownloadDialogActivity instead. Repeat and shuffle are saved
 * through SettingsStore when the activity pauses, and the next activity reads them back.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.allevik.database.DownloadDatabase;
import com.allevik.globaldata.AppConstants;
import com.allevik.globaldata.PlayerState;
import com.allevik.settings.SettingsStore;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player screen. */
public class PlayerJobsTest extends AppTestBase {

    @Test
    public void startOpensThePlayerOnTheFirstNaat() {
        MainActivity main = startMain().get();

        assertEquals("Naat Collection", text(main, R.id.Main_Header_textView));
        assertEquals("Naat 1", text(main, R.id.txtSongTitle));
        assertEquals("1/67", text(main, R.id.txt_index_numbers));
        assertEquals("6:29", text(main, R.id.songTotalDurationLabel));
        assertEquals("0:00", text(main, R.id.songCurrentDurationLabel));
        // Startup alone creates the storage folder, loads the typeface and sets the API base url.
        assertTrue(app.storageFolder.isDirectory());
        assertNotNull(app.typeface);
        assertNotNull(AppConstants.apiBaseUrl);
        // The copied database holds the app's tables, with no download pending.
        DownloadDatabase db = new DownloadDatabase(app).open();
        assertEquals(0, db.getPlaylists().getCount());
        assertEquals(0, db.getDownloads().getCount());
        db.close();
        // No service is started at launch, so nothing downloads unasked.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void playButtonPlaysPausesAndResumesADownloadedNaat() throws Exception {
        downloaded(0);
        MainActivity main = startMain().get();

        tap(main, R.id.btnPlay);
        assertTrue(PlayerState.player.isPlaying());
        // The player's source is the local path of downloaded naat 0.
        assertEquals(DataSource.toDataSource(naatFile(0).getPath()), shadowOf(PlayerState.player).getDataSource());
        assertEquals(R.drawable.btn_pause_hover_file, image(main, R.id.btnPlay));
        idle(1000);
        // Once playing, the total label shows the file's real length, 0:02, in place of the 6:29
        // shown at start. One second in, the progress is 1 s of 2 s, which is 50 percent.
        assertEquals("0:02", text(main, R.id.songTotalDurationLabel));
        assertEquals("0:01", text(main, R.id.songCurrentDurationLabel));
        assertEquals(50, ((SeekBar) main.findViewById(R.id.seekBarSongs)).getProgress());

        // Play toggles: this second tap pauses and swaps the icon back, and a third tap resumes.
        tap(main, R.id.btnPlay);
        assertFalse(PlayerState.player.isPlaying());
        assertEquals(R.drawable.btn_play_hover_file, image(main, R.id.btnPlay));

        tap(main, R.id.btnPlay);
        assertTrue(PlayerState.player.isPlaying());
        assertEquals(R.drawable.btn_pause_hover_file, image(main, R.id.btnPlay));
    }

    @Test
    public void nextAndPreviousWrapAndAskToDownloadMissingNaats() throws Exception {
        downloaded(0);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        // Previous from the first naat wraps to the last one, index 66. It is not downloaded, so
        // the dialog starts with that index and title, while the counter already reads 67/67.
        tap(main, R.id.btnPrevious);
        Intent dialog = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(66, dialog.getIntExtra("POSITION", -1));
        assertEquals("Naat 67", dialog.getStringExtra("SURAHNAME"));
        assertEquals("67/67", text(main, R.id.txt_index_numbers));
        // Pauses and resumes the activity, as showing and closing the dialog would, before the
        // next tap.
        controller.pause().resume();

        // Next from index 66 wraps to 0, which is downloaded, so no dialog is started.
        tap(main, R.id.btnNext);
        assertEquals("Naat 1", text(main, R.id.txtSongTitle));
        assertEquals("1/67", text(main, R.id.txt_index_numbers));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Next moves to index 1, which is not downloaded, so the dialog is started with POSITION
        // 1.
        tap(main, R.id.btnNext);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("POSITION", -1));
        assertEquals("2/67", text(main, R.id.txt_index_numbers));
    }

    @Test
    public void repeatAndShuffleClearEachOtherAndAreKeptOverAPause() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();

        tap(main, R.id.btnShuffle);
        assertEquals(R.drawable.btn_shuffle_focused, image(main, R.id.btnShuffle));
        // Turning repeat on clears shuffle. Repeat steps from off to one (repeat_1) and then to
        // all.
        tap(main, R.id.btnRepeat);
        assertEquals(R.drawable.btn_repeat_1_focused, image(main, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle, image(main, R.id.btnShuffle));
        tap(main, R.id.btnRepeat);
        assertEquals(R.drawable.btn_repeat_focused, image(main, R.id.btnRepeat));
        // Turning shuffle on resets repeat to off.
        tap(main, R.id.btnShuffle);
        assertEquals(R.drawable.btn_repeat, image(main, R.id.btnRepeat));
        // These taps turn shuffle off and step repeat twice, ending at repeat all with shuffle
        // off.
        tap(main, R.id.btnShuffle);
        tap(main, R.id.btnRepeat);
        tap(main, R.id.btnRepeat);
        // Pausing is what stores the modes. Repeat all is stored as 2, and a second MainActivity
        // shows it again.
        controller.pause();
        assertEquals(2, new SettingsStore(app).getRepeat());

        MainActivity next = startMain().get();
        assertEquals(R.drawable.btn_repeat_focused, image(next, R.id.btnRepeat));
        assertEquals(R.drawable.btn_shuffle, image(next, R.id.btnShuffle));
    }

    @Test
    public void theEndOfANaatFollowsTheRepeatAndShuffleModes() throws Exception {
        downloaded(0);
        // Only indices 0 and 2 are downloaded, so automatic advance skips index 1.
        downloaded(2);
        MainActivity main = startMain().get();
        tap(main, R.id.btnPlay);
        // Kept so the test can see that it is released once the next naat starts.
        MediaPlayer first = PlayerState.player;

        // repeat off: on to the next downloaded naat, then stop after the last one
        idle(NAAT_MILLIS + 100);
        assertEquals(2, app.songIndex);
        assertTrue(PlayerState.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // After index 2, the last downloaded naat, playback stops instead of wrapping.
        idle(NAAT_MILLIS + 100);
        assertFalse(PlayerState.player.isPlaying());

        // repeat one: the same naat again
        tap(main, R.id.btnRepeat);
        // Play restarts after the stop, and with repeat one the completion replays index 2.
        tap(main, R.id.btnPlay);
        idle(NAAT_MILLIS + 100);
        assertEquals(2, app.songIndex);
        assertTrue(PlayerState.player.isPlaying());

        // repeat all: from the last downloaded naat back to the first
        tap(main, R.id.btnRepeat);
        idle(NAAT_MILLIS + 100);
        assertEquals(0, app.songIndex);
        assertEquals("Naat 1", text(main, R.id.txtSongTitle));
        assertTrue(PlayerState.player.isPlaying());

        // shuffle: any downloaded naat
        tap(main, R.id.btnShuffle);
        // The shuffled pick is random, so the test only checks that the chosen index is
        // downloaded.
        idle(NAAT_MILLIS + 100);
        assertTrue(app.downloadedIndices.contains(app.songIndex));
        assertTrue(PlayerState.player.isPlaying());
    }

    @Test
    public void releasingTheSeekBarMovesPlaybackToItsPercentage() throws Exception {
        downloaded(0);
        MainActivity main = startMain().get();
        tap(main, R.id.btnPlay);

        SeekBar seekBar = main.findViewById(R.id.seekBarSongs);
        // Setting the progress in code does not call the seek bar listener, so onStopTrackingTouch
        // is called directly. Playback should then move to 50 percent of NAAT_MILLIS.
        seekBar.setProgress(50);
        main.onStopTrackingTouch(seekBar);
        // Lets queued work run before the position is read.
        idle(0);
        assertEquals(NAAT_MILLIS / 2, PlayerState.player.getCurrentPosition());
    }

    @Test
    public void backAsksToCloseAndYesStopsPlayback() throws Exception {
        downloaded(0);
        MainActivity main = startMain().get();
        tap(main, R.id.btnPlay);

        // Back does not close the app at once; it shows a Close App dialog.
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close App", shadowOf(ask).getTitle().toString());
        // The negative button only dismisses the dialog: the activity stays open and playback goes
        // on.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(main.isFinishing());
        assertTrue(PlayerState.player.isPlaying());

        main.onBackPressed();
        // The positive button finishes the activity and stops playback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
        assertFalse(PlayerState.player.isPlaying());

        // started with EXIT, the player closes at once, before it is shown
        ActivityController<MainActivity> exit = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("EXIT", true)).create();
        // Only create() has run, so the finish happens in onCreate. destroy() then ends the
        // half-started activity.
        assertTrue(exit.get().isFinishing());
        exit.destroy();
    }
}
