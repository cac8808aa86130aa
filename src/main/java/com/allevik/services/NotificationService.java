/*
 * Keeps an ongoing notification up while the audio player in PlayerState is playing, and pauses
 * and resumes that player around phone calls. The song name arrives by start intent or by a
 * "play_song" broadcast and is held in static fields that showNotification reads. onCreate looks
 * up startForeground and stopForeground by reflection. startForegroundCompat and
 * stopForegroundCompat invoke them when found and otherwise go through NotificationManager
 * directly. onDestroy removes the notification, the receiver and the call listener.
 */
package com.allevik.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.sellerex.naats.MainActivity;
import com.allevik.globaldata.GlobalClass;
import com.allevik.globaldata.PlayerState;
import com.allevik.settings.SettingsStore;
import com.qurantutor.allevik.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationService extends Service
{
    /**
     * Set in onCreate; showNotification builds its views and its tap intent from it.
     */
    static Context appContext;

    /**
     * These are static, so showNotification displays whatever values the start intent or the
     * broadcast last set.
     */
    static String songName;
    static String songArtist = "";
    /**
     * The same id is used for showing and removing, so each new notification replaces the previous
     * one.
     */
    static int notificationId = 1;

    SettingsStore songStore;

    public static String EXTRA_START_PLAY = "START_PLAY";

    private static NotificationManager notificationManager;

    private Method startForegroundMethod;

    /**
     * Argument arrays reused by the reflective calls; their contents are overwritten before every
     * invoke.
     */
    private Object[] startForegroundArgs = new Object[2];

    private Method stopForegroundMethod;
    private Object[] stopForegroundArgs = new Object[1];

    /**
     * These types match Service.startForeground(int, Notification), and the next array matches
     * Service.stopForeground(boolean).
     */
    private static final Class[] startForegroundSignature = new Class[]
            {
                    int.class,
                    Notification.class
            };

    private static final Class[] stopForegroundSignature = new Class[]
            {
                    boolean.class
            };

    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    @Override
    public void onCreate()
    {
        super.onCreate();

        appContext = getApplicationContext();

        songStore = new SettingsStore(getApplicationContext());

        IntentFilter playSongFilter = new IntentFilter("play_song");
        registerReceiver(playSongReceiver, playSongFilter);

        registerPhoneStateListener();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try
        {
            // getMethod also finds public methods inherited from Service. If either lookup fails,
            // both are set to null and the compat wrappers use their fallbacks.
            startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);

            stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);

        }
        catch (NoSuchMethodException e)
        {
            startForegroundMethod = stopForegroundMethod = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        ((GlobalClass) getApplicationContext()).notificationServiceRunning = true;

        Log.e("onStartCommand", "Enter");
        if (intent != null)
        {

            Log.e("onStartCommand", "Find");
            intent.getBooleanExtra(EXTRA_START_PLAY, false);

            // Both sName and sArtist must be present to show the notification; otherwise the
            // notification is removed and the service stops.
            songName = intent.getStringExtra("sName");
            songArtist = intent.getStringExtra("sArtist");
            if (songName != null && songArtist != null)
            {
                Log.e("onStartCommand", songArtist);
                showNotification();
            }
            else
            {
                Log.d("onStartCommand", "stopSelf Names NUll");
                stopForegroundCompat(notificationId);
                stopSelf();
            }
        }
        else
        {
            Log.d("onStartCommand", "Destroy Intent Null");
            stopForegroundCompat(notificationId);
            stopSelf();
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Updates the names and refreshes the notification, without the null check that onStartCommand
     * applies.
     */
    private BroadcastReceiver playSongReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                songName = intent.getStringExtra("sName");
                songArtist = intent.getStringExtra("sArtist");
                showNotification();
            }
        }
    };

    public void registerPhoneStateListener()
    {
        phoneStateListener = new PhoneStateListener()
        {
            // Set only when this listener paused the player itself, so playback the user paused is
            // not resumed after a call. Ringing while playing pauses the player and sets the flag.
            // Off-hook with the player already paused leaves the flag set. Idle then restarts
            // playback and clears the flag.
            private boolean pausedByCall = false;

            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                // With no player, nothing happens, including the pausedByCall bookkeeping.
                if (PlayerState.player != null)
                {
                    if (state == TelephonyManager.CALL_STATE_RINGING)
                    { //Phone is ringing
                        if (PlayerState.player.isPlaying())
                        {
                            pausedByCall = true;
                            PlayerState.player.pause();
                        }
                    }
                    else if (state == TelephonyManager.CALL_STATE_IDLE)
                    { //Phone is free
                        if (pausedByCall)
                        {
                            if (PlayerState.player != null)
                            {
                                pausedByCall = false;
                                PlayerState.player.start();
                            }
                        }
                    }
                    else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
                    { //Phone is busy
                        if (PlayerState.player.isPlaying())
                        {
                            pausedByCall = true;
                            PlayerState.player.pause();
                        }
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            }
        };
        // The listener is registered for call state only and is removed with LISTEN_NONE in
        // onDestroy.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public void showNotification()
    {
        // Does nothing unless the player is actually playing, so a paused player keeps whatever
        // notification is already shown.
        if (PlayerState.player != null && PlayerState.player.isPlaying())
        {

            CharSequence tickerText = songName;

            long when = System.currentTimeMillis();
            Notification notification = new Notification(R.drawable.ic_launcher, tickerText, when);

            // The custom R.layout.widget view shows the launcher icon, the song name and a fixed
            // subtitle; the artist is not displayed.
            RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.widget);
            contentView.setImageViewResource(R.id.notification_cover, R.drawable.ic_launcher);
            contentView.setTextViewText(R.id.notification_title, songName);
            contentView.setTextViewText(R.id.notification_text, "Naat Collection");


            notification.contentView = contentView;

            Intent notificationIntent = new Intent(appContext, MainActivity.class);
            // Tapping the notification opens MainActivity, and FLAG_NO_CLEAR below keeps the user
            // from clearing it.
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, 0);

            notification.contentIntent = contentIntent;
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Posting again under the same id updates the notification that is already shown.
            startForegroundCompat(notificationId, notification);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.e("onDestroy", "Enter");

        // Undoes what onCreate registered and removes the foreground notification.
        unregisterReceiver(playSongReceiver);

        stopForegroundCompat(notificationId);

        if (telephonyManager != null)
        {

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }


    }

    // This is a wrapper around the new startForeground method, using the older
    // APIs if it is not available.
    void startForegroundCompat(int id, Notification notification)
    {
        // If we have the new startForeground API, then use it.
        if (startForegroundMethod != null)
        {
            // Arguments go in declaration order, id then notification. An invocation failure is
            // only logged, and the fallback below is not tried.
            startForegroundArgs[0] = id;
            startForegroundArgs[1] = notification;
            try
            {
                startForegroundMethod.invoke(this, startForegroundArgs);
            }
            catch (InvocationTargetException e)
            {
                Log.w("MyApp", "Unable to invoke startForeground", e);
            }
            catch (IllegalAccessException e)
            {
                Log.w("MyApp", "Unable to invoke startForeground", e);
            }
            return;
        }


        // Fall back on the old API.
        stopForeground(false);
        notificationManager.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method, using the older
     * APIs if it is not available.
     */
    void stopForegroundCompat(int id)
    {
        // If we have the new stopForeground API, then use it.

        if (stopForegroundMethod != null)
        {
            // TRUE asks stopForeground to remove the notification along with the foreground state.
            stopForegroundArgs[0] = Boolean.TRUE;
            try
            {
                stopForegroundMethod.invoke(this, stopForegroundArgs);
            }
            catch (InvocationTargetException e)
            {
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            }
            catch (IllegalAccessException e)
            {
                Log.w("MyApp", "Unable to invoke stopForeground", e);
            }
            return;

        }


        // Fall back on the old API, cancelling the notification first.
        notificationManager.cancel(id);
        // The notification is already cancelled at this point, so this call only ends the
        // foreground state.
        stopForeground(true);
    }
}
