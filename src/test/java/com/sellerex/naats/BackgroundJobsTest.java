/*
 * Covers NotificationService and phone calls. Pausing MainActivity while a naat plays must start
 * the service with a foreground notification naming that naat, and the player's broadcast must
 * update it when the next naat starts. Resuming must stop the service. A call pauses playback and
 * the return to idle resumes it, whether MainActivity is present or only the service is listening.
 */
package com.sellerex.naats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.allevik.globaldata.PlayerState;
import com.allevik.services.NotificationService;
import com.qurantutor.allevik.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/** The notification while playing in the background, and phone calls. */
public class BackgroundJobsTest extends AppTestBase {

    /**
     * Robolectric only records startService; this builds the service, delivers the recorded intent
     * with start id 1 and lists the service as running in ActivityManager, as the real host would.
     */
    static ServiceController<NotificationService> hostStarts(Intent intent) {
        // Fails straight away if the captured intent targets some other component.
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, intent)
                .create().startCommand(0, 1);
        // the host now lists it among the running services
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(intent.getComponent().getPackageName(), NotificationService.class.getName());
        shadowOf((ActivityManager) service.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        return service;
    }

    void call(int state) {
        // setCallState notifies the phone-state listeners registered with TelephonyManager.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    @Test
    public void leavingThePlayerWhilePlayingShowsTheNotificationUntilItComesBack() throws Exception {
        downloaded(0);
        // A second naat gives naat 1 a successor, so when it ends the notification can move to
        // Naat 2.
        downloaded(1);
        ActivityController<MainActivity> controller = startMain();
        // Playback starts before the pause below, so leaving the player counts as leaving while
        // playing.
        tap(controller.get(), R.id.btnPlay);

        controller.pause();
        // The intent onPause sent to start the service is taken from the recorded starts.
        ServiceController<NotificationService> service = hostStarts(shadowOf(app).getNextStartedService());
        assertEquals("Naat 1", shadowOf(service.get()).getLastForegroundNotification().tickerText.toString());

        // the next naat starts: the player tells the notification with a play_song broadcast
        idle(NAAT_MILLIS + 100);
        assertEquals("Naat 2", shadowOf(service.get()).getLastForegroundNotification().tickerText.toString());

        // Returning to the player stops the notification service.
        controller.resume();
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void callsPauseThePlayerAndIdleResumesWhatTheyPaused() throws Exception {
        downloaded(0);
        MainActivity main = startMain().get();
        // A return to idle with nothing paused by a call must not start playback.
        call(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(PlayerState.player.isPlaying());

        tap(main, R.id.btnPlay);
        call(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(PlayerState.player.isPlaying());
        // Ringing, then off-hook, keeps the player paused; only the following idle resumes it,
        // because the call was what paused it.
        call(TelephonyManager.CALL_STATE_OFFHOOK);
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.player.isPlaying());
    }

    @Test
    public void theNotificationServiceAlonePausesForACall() throws Exception {
        downloaded(0);
        // The player is started directly, without MainActivity, so only the listener in
        // NotificationService can react to the call.
        PlayerState.player.setDataSource(naatFile(0).getPath());
        PlayerState.player.prepare();
        PlayerState.player.start();
        // sName and sArtist carry the title and the file name the service shows.
        hostStarts(new Intent(app, NotificationService.class).putExtra("sName", "Naat 1").putExtra("sArtist", "naat_1.mp3"));

        call(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(PlayerState.player.isPlaying());
        call(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(PlayerState.player.isPlaying());
    }
}
