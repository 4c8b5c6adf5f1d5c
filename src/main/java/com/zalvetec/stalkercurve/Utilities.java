package com.zalvetec.stalkercurve;

/**
 * Helpers of the players' programme progress.
 */
public class Utilities {

    /** How far currentDuration is into totalDuration (both in milliseconds), from 0 to 100. */
    public int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0)
            return 0;
        return (int) Math.max(0, Math.min(100, currentDuration * 100 / totalDuration));
    }
}
