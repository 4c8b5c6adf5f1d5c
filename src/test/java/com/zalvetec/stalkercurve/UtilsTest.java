/*
 * Checks getDaysBetweenDates under a fixed time zone: calendar days across a 23-hour day, a
 * getPublishDate result, and -1 for text that isn't a date.
 */
package com.zalvetec.stalkercurve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.TimeZone;

public class UtilsTest {

    @Test
    public void daysBetweenCountCalendarDaysAcrossDaylightSavingAndRefuseOtherText() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Utils utils = new Utils();
            // 29 March 2026 has 23 hours in Berlin.
            assertEquals(1, utils.getDaysBetweenDates("29/3/2026", "30/3/2026"));
            assertEquals(7, utils.getDaysBetweenDates(utils.getPublishDate("2026-03-24 23:30:00"), "31/3/2026"));
            assertEquals(-1, utils.getDaysBetweenDates("null", "31/3/2026"));
        } finally {
            // Keeps the Berlin zone from leaking into other tests.
            TimeZone.setDefault(saved);
        }
    }
}
