/*
 * Pins the output of TimeFormatter: durations as m:ss, or h:mm:ss once hours appear, and percent
 * conversions that work in whole seconds.
 */
package com.allevik.download;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    private final TimeFormatter formatter = new TimeFormatter();

    @Test
    public void secondsAreAlwaysPaddedAndMinutesOnlyAfterHours() {
        assertEquals("0:00", formatter.formatDuration(0));
        assertEquals("1:05", formatter.formatDuration(65000));
        assertEquals("1:02:03", formatter.formatDuration(3723000));
    }

    @Test
    public void percentagesWorkInWholeSeconds() {
        // 1999 ms counts as 1 s of 4 s, which gives 25 rather than about 50.
        assertEquals(25, formatter.calculatePercent(1999, 4000));
        // 125500 ms is taken as 125 s; half of that, truncated, is 62 s, or 62000 ms.
        assertEquals(62000, formatter.percentToMillis(50, 125500));
        assertEquals(0, formatter.percentToMillis(0, 125500));
    }
}
