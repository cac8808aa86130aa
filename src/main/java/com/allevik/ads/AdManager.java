/*
 * Process-wide singleton that forwards interstitial calls to one AdController, supplying the
 * interstitial ad unit ID from string resources. The first getInstance call fixes the context;
 * later arguments are ignored.
 */
package com.allevik.ads;

import android.content.Context;

import com.qurantutor.allevik.R;

public class AdManager {
    private static AdManager instance = null;
    private Context context;
    private AdController adController;

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }

    private AdManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        adController = new AdController(this.context);
    }

    public void loadInterstitial(boolean show) {
        adController.loadInterstitial(context.getResources().getString(R.string.interstitial_ads_id), show);
    }

    public void showInterstitial() {
        adController.showInterstitial();
    }

    public void disableInterstitial() {
        adController.disableInterstitial();
    }

    public void enableInterstitial() {
        adController.enableInterstitial();
    }
}
