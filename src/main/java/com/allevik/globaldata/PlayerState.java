package com.allevik.globaldata;

import android.media.MediaPlayer;

/**
 * Process-wide static state. One MediaPlayer instance is shared by the whole app.
 */
public class PlayerState {
    public static MediaPlayer player = new MediaPlayer();
    public static int currentIndex = 0;
    public static boolean playing = false;
}
