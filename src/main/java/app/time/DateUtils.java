/*
 * Parses text with SimpleDateFormat in ZONE and formats dates through a shared DateFormatter that
 * uses ZONE and localized names. A parse failure is rethrown as DateParseException with the
 * original as its cause.
 */
package app.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import app.ui.text.date.DateFormatter;
import app.ui.text.date.ParcelableDate;
import ua.com.telbevio.app.TelbevioApplication;

public class DateUtils {

    public static final TimeZone ZONE = KyivTimeZone.KYIV_ZONE;
    /**
     * Built when the class is first used, so the application instance must already be set by then.
     */
    public static final DateFormatter formatter = new DateFormatter(ZONE, new LocalizedDateNames(TelbevioApplication.instance));

    public static ParcelableDate parse(String text, String pattern) {
        // A new formatter on each call, with Locale.US so that digits and pattern letters do not
        // depend on the device locale.
        final SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
        fmt.setTimeZone(ZONE);
        try {
            Date d = fmt.parse(text);
            return ParcelableDate.fromDate(d);
        } catch (ParseException e) {
            throw new DateParseException(e);
        }
    }

    public static ParcelableDate parseDefault(String text) {
        // Two-digit day, month, four-digit year, then 24-hour hours and minutes, separated by
        // dashes, a space and a colon.
        return parse(text, "dd-MM-yyyy HH:mm");
    }

    public static String format(Date date, String format) {
        // Converts the Date through createCalendar, so the fields are read in the formatter's
        // zone.
        return formatter.format(format, createCalendar(date.getTime())).toString();
    }

    public static String format(Calendar calendar, String format) {
        return formatter.format(format, calendar).toString();
    }

    public static String formatOrEmpty(Date date, String pattern) {
        // A null date gives an empty string instead of failing.
        if (date == null) return "";
        return format(date, pattern);
    }

    private static GregorianCalendar createCalendar(long millis) {
        final GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(DateUtils.formatter.timeZone);
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
