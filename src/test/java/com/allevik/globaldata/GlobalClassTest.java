/*
 * Checks that updateApiUrls picks the server base from the default time zone's UTC offset and
 * always builds zipUrl from that base. The default zone is process-wide, so it is restored after
 * each test.
 */
package com.allevik.globaldata;

import static org.junit.Assert.assertEquals;

import com.sellerex.naats.AppTestBase;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class GlobalClassTest extends AppTestBase {
    /**
     * Captured when the test instance is built, before any test changes the zone.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(saved);
    }

    /**
     * Sets the default zone and recomputes the URLs, then returns the base, so each assertion
     * reads as an offset paired with its server.
     */
    private String serverAt(String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        app.updateApiUrls();
        assertEquals(AppConstants.apiBaseUrl + "naat_collection.zip", AppConstants.zipUrl);
        return AppConstants.apiBaseUrl;
    }

    @Test
    public void theServerFollowsTheUtcOffset() {
        // Whole-hour offsets of 4 and 13 hours on either side of zero are covered; +14:00 lands on
        // the same server as the quarter- and half-hour offsets, not the one used for +4 and +13.
        assertEquals("https://files-as.example/islamicapps/naat/", serverAt("GMT+04:00"));
        assertEquals("https://files-as.example/islamicapps/naat/", serverAt("GMT+13:00"));
        assertEquals("https://files.example/islamicapps/naat/", serverAt("GMT-04:00"));
        assertEquals("https://files.example/islamicapps/naat/", serverAt("GMT-13:00"));
        assertEquals("https://files-eu.example/islamicapps/naat/", serverAt("GMT+03:45"));
        assertEquals("https://files-eu.example/islamicapps/naat/", serverAt("GMT-03:30"));
        assertEquals("https://files-eu.example/islamicapps/naat/", serverAt("GMT+14:00"));
    }
}
