/*
 * A single-method callback with no arguments, so a lambda can implement it.
 */
package com.allevik.ads;

/**
 * Told by AdController when an interstitial closes, or at once when none was loaded to show.
 */
public interface AdClosedListener {
    void onAdClosed();
}
