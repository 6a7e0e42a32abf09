/*
 * Labeler that steps by day. a(long, int) turns a time into a Calendar and moves it by offset days
 * through CalendarUtils. buildDayLabel then gives a label from that day's first millisecond to its
 * last, with text from the stored format.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import c.d.a.a.a.c_2;
import c.d.a.a.a.d.a_2;
import c.d.a.a.a.e.d_2;

import app.time.CalendarUtils;
import app.time.DateUtils;

import java.util.Calendar;

public class DayLabeler extends a_2 {

    public final String dateFormat;

    public DayLabeler(String dateFormat) {
        super(180, 60);
        this.dateFormat = dateFormat;
    }

    @Override
    public d_2 a(Context context, boolean includeTime) {
        return super.a(context, includeTime);
    }

    /** Builds the label spanning the whole day of the given calendar. */
    public final c_2 buildDayLabel(Calendar day) {
        int year = day.get(Calendar.YEAR);
        int month = day.get(Calendar.MONTH);
        int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);

        // The Calendar passed in is changed in place and ends at 23:59:59.999. The text is
        // formatted from that state, which still shows the same date.
        day.set(year, month, dayOfMonth, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long startTime = day.getTimeInMillis();

        day.set(year, month, dayOfMonth, 23, 59, 59);
        day.set(Calendar.MILLISECOND, 999);
        long endTime = day.getTimeInMillis();

        String text = DateUtils.format(day, dateFormat);
        return new c_2(text, startTime, endTime);
    }

    @Override
    public c_2 a(long time, int offset) {
        return a(CalendarUtils.addDays(CalendarUtils.fromMillis(time), offset));
    }

    @Override
    public c_2 a(Calendar calendar) {
        return buildDayLabel(calendar);
    }
}
