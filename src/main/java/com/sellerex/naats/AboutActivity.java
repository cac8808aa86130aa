/*
 * Shows the about screen, closes it when the back layout is tapped, reports the screen to
 * analytics and runs a banner ad that follows the activity lifecycle. onCreate finds the ad views
 * and attaches the listener. onResume shows or hides the banner by connectivity and posts
 * reloadTask at once, which calls requestAd; while offline, requestAd reposts that task every
 * 10000 ms. onPause removes any pending task and pauses the banner, and onDestroy destroys it and
 * clears the field. AdManager interstitials are enabled only between resume and pause.
 */
package com.sellerex.naats;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.allevik.ads.AdManager;
import com.allevik.globaldata.AnalyticsTracker;
import com.qurantutor.allevik.R;

public class AboutActivity extends Activity {

    AdView adView;
    ImageView adImage;
    RelativeLayout backLayout;
    /**
     * Static reference assigned to the newest instance in onCreate and never cleared here.
     */
    public static Activity currentActivity;
    private final Handler handler = new Handler();
    /**
     * Starts at 3000, but requestAd overwrites it with maxRetryDelay before each repost, so
     * offline retries wait 10000 ms.
     */
    private int retryDelay = 3000;
    private int maxRetryDelay = 10000;
    /**
     * Posted by resumeAds and requestAd. Each post is preceded by removeCallbacks, so at most one
     * copy is queued at a time.
     */
    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {
            Log.v("Ads", "Recall");
            requestAd();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_us);
        currentActivity = this;
        backLayout = (RelativeLayout) findViewById(R.id.ImgBacklayout);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        AnalyticsTracker analytics = AnalyticsTracker.getInstance(AboutActivity.this);
        analytics.sendScreen("About Us Screen");
        setupAds();
    }

    /**
     * Both views start hidden. Only the banner is then shown, and only when a network is up; the
     * image view stays hidden. The listener later switches the banner's visibility by load result.
     */
    private void setupAds() {
        adView = (AdView) findViewById(R.id.adView);
        adImage = (ImageView) findViewById(R.id.adimg);
        adImage.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);

        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        attachAdListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.getInstance(this).enableInterstitial();
        resumeAds();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.getInstance(this).disableInterstitial();
        pauseAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAds();
    }

    public void onClickAdImage(View view) {

    }


    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when that network is not both connected and
        // available.
        return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();
    }

    /**
     * Online, it builds a plain AdRequest and loads it, and the listener handles the outcome with
     * no retry queued. Offline, it queues itself again through reloadTask for another try.
     */
    private final void requestAd() {

        if (isNetworkAvailable()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        } else {
            retryDelay = maxRetryDelay;
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, retryDelay);
        }
    }

    public void resumeAds() {
        Log.i("Ads", "Starts");

        if (isNetworkAvailable()) {
            adView.setVisibility(View.VISIBLE);
        } else {
            adView.setVisibility(View.GONE);
        }
        adView.resume();
        handler.removeCallbacks(reloadTask);
        // A zero delay runs the first request on the next pass of the main thread's message queue,
        // not inside onResume.
        handler.postDelayed(reloadTask, 0);
    }

    public void pauseAds() {
        Log.e("Ads", "Ends");
        // Removing reloadTask first stops an offline retry loop from requesting ads while the
        // screen is paused.
        handler.removeCallbacks(reloadTask);
        adView.pause();
    }

    public void destroyAds() {
        Log.e("Ads", "Destroy");
        adView.destroy();
        // Cleared after destroy. By this point pauseAds has already removed reloadTask during
        // onPause.
        adView = null;
    }

    private void attachAdListener() {
        // Load results override the connectivity-based visibility: a failure hides the banner and
        // a success shows it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("Ads", "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d("Ads", "onAdFailedToLoad: " + getAdErrorMessage(errorCode));
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                Log.d("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdOpened() {
                Log.d("Ads", "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                Log.d("Ads", "onAdLoaded");
                adView.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Maps the four AdRequest error codes to text for logging; any other code yields an empty
     * string.
     */
    private String getAdErrorMessage(int errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorMessage = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorMessage = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorMessage = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorMessage = "No fill";
                break;
        }
        return errorMessage;
    }
}
