/*
 * Turns millisecond positions into clock strings and converts between positions and whole-number
 * percentages of a duration.
 */
package com.allevik.download;

public class TimeFormatter
{

    /**
     * Minutes are zero-padded only after hours: 3,723,000 ms gives "1:02:03" and 65,000 ms gives
     * "1:05".
     */
    public String formatDuration(long timeInMillis)
    {
        int hrs = (int) (timeInMillis / (1000 * 60 * 60));
        int mins = (int) (timeInMillis % (1000 * 60 * 60)) / (1000 * 60);
        int secs = (int) ((timeInMillis % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        String newHrs = hrs > 0 ? hrs + ":" : "";
        String newMins = hrs > 0 && mins < 10 ? "0"+mins : mins+"";
        String newSecs = secs < 10 ? "0"+secs : secs+"";

        return newHrs + newMins + ":" + newSecs;
    }

    /**
     * Both durations are truncated to whole seconds first: 90,500 ms of 181,000 ms gives 90/181,
     * about 49.7%, returned as 49.
     */
    public int calculatePercent(long currentDuration, long totalDuration)
    {
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        double percentage = ((double) currentSeconds / totalSeconds) * 100;

        return (int) percentage;
    }

    /**
     * dur is cut to whole seconds before scaling: progress 50 with 181,500 ms gives 181 × 0.5 =
     * 90.5, truncated to 90 and returned as 90,000.
     */
    public int percentToMillis(int progress, int dur)
    {
        int progressInSeconds = (int) (dur / 1000 * (progress / 100.0));

        return progressInSeconds * 1000;
    }
}
