/*
 * Date helpers that take "now" from AppContainer.serverTimeMillis instead of the device clock and
 * do calendar arithmetic in ZONE. Each Calendar method builds a new instance in ZONE from the
 * input's millis and leaves the input unchanged. The ParcelableDate variants add fixed millisecond
 * spans instead of calendar units.
 */
package app.time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.util.AppContainer;
import app.ui.text.date.ParcelableDate;

public class CalendarUtils {

    // initializes ParcelableDate before the zone is read
    static {
        new ParcelableDate(0L);
    }

    public static final TimeZone ZONE = KyivTimeZone.KYIV_ZONE;

    public static ParcelableDate now() {
        return new ParcelableDate(currentTimeMillis());
    }

    public static long currentTimeMillis() {
        return AppContainer.serverTimeMillis();
    }

    public static Calendar nowCalendar() {
        // Calendar.getInstance starts in the default zone; setting ZONE afterwards keeps the
        // instant and recomputes the fields in ZONE.
        final Calendar n = Calendar.getInstance();
        n.setTimeInMillis(currentTimeMillis());
        n.setTimeZone(ZONE);
        // Gives midnight of the current server day in ZONE.
        return truncateToDay(n);
    }

    public static ParcelableDate addSeconds(ParcelableDate dateTime, int sec) {
        // Multiplying by 1000L promotes to long, so large second counts do not overflow int.
        return new ParcelableDate(dateTime.millis + sec * 1000L);
    }

    public static ParcelableDate addDays(ParcelableDate dateTime, int dd) {
        // Adds exact 24-hour spans; for example, dd = 2 adds 172800000 ms. Across a
        // daylight-saving change the result lands an hour off local midnight, unlike the Calendar
        // overload.
        return new ParcelableDate(dateTime.millis + dd * (24 * 60 * 60 * 1000L));
    }

    public static Calendar addDays(Calendar date, int dd) {
        final Calendar n = Calendar.getInstance();
        n.setTimeZone(ZONE);
        n.setTimeInMillis(date.getTimeInMillis());
        // Calendar.add moves by calendar days in ZONE, so the local time of day is kept across
        // daylight-saving changes.
        n.add(Calendar.DAY_OF_MONTH, dd);

        return n;
    }

    public static Calendar addYears(Calendar date, int dd) {
        final Calendar n = Calendar.getInstance();
        n.setTimeZone(ZONE);
        n.setTimeInMillis(date.getTimeInMillis());
        n.add(Calendar.YEAR, dd);

        return n;
    }

    public static ParcelableDate tomorrow() {
        // Midnight at the start of the next day in ZONE, by server time.
        final Calendar nowCalendar = nowCalendar();
        final Calendar tomorrow = addDays(nowCalendar, 1);
        return toDateTime(tomorrow);
    }

    public static boolean isPast(Date date) {
        return date.getTime() < currentTimeMillis();
    }

    public static boolean isFuture(Date date) {
        return date.getTime() > currentTimeMillis();
    }

    public static ParcelableDate toDateTime(Calendar c) {
        long millis = c.getTimeInMillis();
        final ParcelableDate dateTime = new ParcelableDate(millis);
        return dateTime;
    }

    public static Calendar toCalendar(Date date) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(ZONE);
        calendar.setTime(date);

        return calendar;
    }

    public static Calendar fromMillis(long millis) {
        final Calendar result = Calendar.getInstance();
        result.setTimeZone(ZONE);
        result.setTimeInMillis(millis);
        return result;
    }

    /**
     * Reset am-pm/hour/minutes/seconds/milliseconds fields
     */
    public static Calendar truncateToDay(Calendar c) {
        return clearFields(c, Calendar.AM_PM, Calendar.MILLISECOND);
    }

    /**
     * Works on a copy in ZONE, so the caller's Calendar is left unchanged.
     */
    public static Calendar clearFields(Calendar c, int from, int to) {
        final Calendar n = Calendar.getInstance();
        n.setTimeZone(ZONE);
        n.setTimeInMillis(c.getTimeInMillis());
        // Sets every field constant from `from` through `to` inclusive to zero, relying on their
        // numeric order; AM_PM through MILLISECOND covers AM_PM, HOUR, HOUR_OF_DAY, MINUTE, SECOND
        // and MILLISECOND, so 15:42:07.123 becomes 00:00:00.000.
        for (int i = from; i <=to; i++) {
            n.set(i, 0);
        }
        return n;
    }
}
