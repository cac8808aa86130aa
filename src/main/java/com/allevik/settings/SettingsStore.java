/*
 * Persists playback options as integers in the SettingsPref preferences file: repeat and shuffle
 * can be written and read, position is only read here, and each getter returns 0 when its key is
 * absent.
 */
package com.allevik.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    Context context;
    int privateMode = Context.MODE_PRIVATE;

    public SettingsStore(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("SettingsPref", privateMode);
        prefsEditor = prefs.edit();
    }

    public void setRepeat(int repeat) {
        prefsEditor.putInt("repeat", repeat);
        // commit writes synchronously, so a value set here is on disk before the method returns.
        prefsEditor.commit();
    }

    public int getRepeat() {
        return prefs.getInt("repeat", 0);
    }

    public void setShuffle(int shuffle) {
        prefsEditor.putInt("shuffle", shuffle);
        prefsEditor.commit();
    }

    public int getShuffle() {
        return prefs.getInt("shuffle", 0);
    }

    public int getPosition() {
        return prefs.getInt("position", 0);
    }
}
