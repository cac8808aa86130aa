/*
 * A single callback whose boolean tells whether the extraction succeeded.
 */
package com.allevik.listeners;

/**
 * Told by UnzipTask when extracting the naat collection has ended.
 */
public interface UnzipListener {
    void onUnzipComplete(boolean success);
}
