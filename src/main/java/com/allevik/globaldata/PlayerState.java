package com.allevik.globaldata;

import android.media.MediaPlayer;

/**
 * Process-wide static state. One MediaPlayer instance is shared by the whole app.
 */
public class PlayerState {
    public static MediaPlayer player = new MediaPlayer();
    /**
     * 1 once MainActivity has started a track, back to 0 when it is stopped.
     */
    public static int started = 0;
    public static boolean playing = false;
}
