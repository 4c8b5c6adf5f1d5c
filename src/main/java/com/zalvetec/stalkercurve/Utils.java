package com.zalvetec.stalkercurve;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates of the movie and series lists: the portal's "added" date as d/M/yyyy, and whole days
 * between two such dates.
 */
public class Utils {

    static final String DATE_FORMAT = "d/M/yyyy";

    /** The portal's added date (yyyy-MM-dd HH:mm:ss) as d/M/yyyy; the text as it is when it isn't one. */
    public String getPublishDate(String added) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(added);
            return new SimpleDateFormat(DATE_FORMAT).format(date);
        } catch (ParseException e) {
            return added;
        }
    }

    /** Whole calendar days from from to to (both d/M/yyyy); -1 when either can't be read. */
    public long getDaysBetweenDates(String from, String to) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setLenient(false);
            return daysSinceEpoch(format.parse(to)) - daysSinceEpoch(format.parse(from));
        } catch (ParseException e) {
            return -1;
        }
    }

    /** The local calendar day of date, counted from 1970, whatever the day's length. */
    private static long daysSinceEpoch(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        return Math.floorDiv(date.getTime() + offset, 86400000L);
    }
}
