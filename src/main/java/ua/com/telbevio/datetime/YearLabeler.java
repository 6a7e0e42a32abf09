/*
 * Labeler that steps by year. add(long, int) shifts a time by offset years through CalendarUtils.
 * buildYearLabel then returns a label from 1 January 00:00:00.000 to the last millisecond of that
 * year, formatted with the stored pattern.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import app.time.CalendarUtils;
import app.time.DateUtils;

import java.util.Calendar;

public class YearLabeler extends Labeler {

    public final String dateFormat;

    public YearLabeler(String dateFormat) {
        super(180, 60);
        this.dateFormat = dateFormat;
    }

    @Override
    public TimeView createView(Context context, boolean includeTime) {
        return super.createView(context, includeTime);
    }

    /** Builds the label spanning the whole year of the given calendar. */
    public final TimeObject buildYearLabel(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);

        calendar.set(year, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTimeMillis = calendar.getTimeInMillis();

        // Both maxima are read while the calendar is on 1 January. For a Gregorian calendar MONTH
        // gives 11, and DAY_OF_MONTH gives January's 31, which is also December's length.
        int lastMonthOfYear = calendar.getActualMaximum(Calendar.MONTH);
        int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(year, lastMonthOfYear, lastDayOfMonth, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long endTimeMillis = calendar.getTimeInMillis();

        String text = DateUtils.format(calendar, dateFormat);
        return new TimeObject(text, startTimeMillis, endTimeMillis);
    }

    @Override
    public TimeObject add(long time, int offset) {
        return timeObjectfromCalendar(CalendarUtils.addYears(CalendarUtils.fromMillis(time), offset));
    }

    @Override
    public TimeObject timeObjectfromCalendar(Calendar calendar) {
        return buildYearLabel(calendar);
    }
}
