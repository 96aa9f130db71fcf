/*
 * Formats and parses with the Italian locale: formatting uses the calendar's own time zone, while
 * parsing reads the text as Rome time and returns a Rome calendar.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates "yyyy-MM-dd" and times "HH:mm" of the trip notifications, in Italian time.
 */
public abstract class DateUtils {

    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Rome");

    private static String format(String pattern, Calendar calendar) {
        if (calendar == null)
            return null;
        // A fresh formatter per call, since SimpleDateFormat isn't thread-safe and these methods
        // are static.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ITALY);
        formatter.setTimeZone(calendar.getTimeZone());
        return formatter.format(calendar.getTime());
    }

    public static String formatTime(Calendar calendar) {
        return format("HH:mm", calendar);
    }

    public static String formatDate(Calendar calendar) {
        return format("yyyy-MM-dd", calendar);
    }

    /**
     * Returns null when date or time cannot be read.
     */
    public static Calendar parseDateTime(String date, String time) {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ITALY);
        parser.setTimeZone(TIME_ZONE);
        try {
            Calendar calendar = Calendar.getInstance(TIME_ZONE, Locale.ITALY);
            // The parser is lenient by default, so an out-of-range time such as "25:00" rolls into
            // the next day; only unreadable text returns null.
            calendar.setTime(parser.parse(date + " " + time));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
}
