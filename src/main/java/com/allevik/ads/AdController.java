/*
 * Loads and shows full-screen interstitial ads through the Google Mobile Ads SDK, and reposts a
 * banner load attempt while the device is offline. loadInterstitial builds a fresh InterstitialAd
 * and attaches a listener that updates interstitialLoaded and, if asked, shows the ad once it
 * arrives. showInterstitial displays a ready ad and at once starts loading the next one without
 * auto-show. interstitialPending is the shared gate between these paths: disableInterstitial
 * clears it so a waiting auto-show is dropped, while loadInterstitial, showInterstitial and
 * enableInterstitial set it again. The banner path reruns itself on this object's Handler until a
 * network is found.
 */
package com.allevik.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.qurantutor.allevik.R;

public class AdController {
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * When true, a load started with show=true displays the ad as soon as it arrives.
     */
    private boolean interstitialPending = false;
    private boolean interstitialLoaded = false;
    ImageView bannerImage;
    private AdClosedListener closeListener = null;

    private Context context;

    public AdController(Context context) {
        this.context = context;
        interstitialLoaded = false;
    }

    private final Handler handler = new Handler();
    private int retryDelay = 3 * 1000;
    private int maxRetryDelay = 10 * 1000;
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            loadOrScheduleRetry();
        }
    };

    /**
     * Requests a banner when online; otherwise hides both banner views and reposts retryRunnable,
     * removing any queued copy first so only one retry is ever waiting.
     */
    private void loadOrScheduleRetry() {
        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        } else {
            // Every offline check sets the wait to maxRetryDelay, so each offline retry comes 10
            // 000 ms later.
            retryDelay = maxRetryDelay;
            bannerImage.setVisibility(View.GONE);
            adView.setVisibility(View.GONE);
            handler.removeCallbacks(retryRunnable);
            handler.postDelayed(retryRunnable, retryDelay);
        }
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    /**
     * Maps an SDK load error code to log text; any code not listed yields an empty string.
     */
    private String describeError(int i) {
        String errorText = "";
        switch (i) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorText = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorText = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorText = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorText = "No fill";
                break;
        }
        return errorText;
    }


    /**
     * Each call replaces interstitialAd with a new instance for ID; show=true makes the ad appear
     * as soon as it loads, provided interstitialPending is still true at that moment.
     */
    public void loadInterstitial(final String ID, final boolean show) {
        interstitialLoaded = false;
        interstitialPending = true;
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(ID);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.v("interstitial Ad", "Loaded");
                interstitialLoaded = true;
                if (show && interstitialPending) {
                    showInterstitial();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                interstitialLoaded = false;
                // A failed load is retried at once with the same ID and show flag, which also sets
                // interstitialPending back to true; there is no delay between attempts.
                loadInterstitial(ID, show);
                Log.d("Ads", "onAdFailedToLoad: " + describeError(i));
            }

            @Override
            public void onAdClosed() {
                Log.d("interstitial Ad", "Closed");
                interstitialLoaded = false;
                // Lets the caller resume its flow after the user dismisses the ad.
                if (closeListener != null) {
                    closeListener.onAdClosed();
                }
            }
        });
    }

    /**
     * Shows the ad if the SDK reports it ready; otherwise signals the close listener at once so a
     * caller waiting for a close still continues.
     */
    public void showInterstitial() {
        interstitialPending = true;
        interstitialLoaded = false;
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // Prefetches the next ad with show=false so it waits for the next showInterstitial
            // call rather than appearing right after this one.
            loadInterstitial(context.getResources().getString(R.string.interstitial_ads_id), false);
        } else {
            Log.e("interstitial Ad", "No Ad");
            if (closeListener != null) {
                closeListener.onAdClosed();
            }
        }
    }

    public void disableInterstitial() {
        interstitialPending = false;
    }

    public void enableInterstitial() {
        interstitialPending = true;
    }
}
