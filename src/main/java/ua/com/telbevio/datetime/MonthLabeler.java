/*
 * Labeler that steps by month. add(long, int) moves a time by offset months in CalendarUtils.ZONE.
 * buildMonthLabel then returns a label from the first millisecond of that month to its last, with
 * text from the stored format.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import app.time.CalendarUtils;
import app.time.DateUtils;

import java.util.Calendar;

public class MonthLabeler extends Labeler {

    public final String dateFormat;

    public MonthLabeler(String dateFormat) {
        super(180, 60);
        this.dateFormat = dateFormat;
    }

    @Override
    public TimeView createView(Context context, boolean includeTime) {
        return super.createView(context, includeTime);
    }

    /** Builds the label spanning the whole month of the given calendar. */
    public final TimeObject buildMonthLabel(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // Day 1 is set before the maximum is read, so getActualMaximum gives this month's length.
        // For February 2024 that is 29, so the label ends at 29 February 23:59:59.999.
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTimeMillis = calendar.getTimeInMillis();

        int lastDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        calendar.set(year, month, lastDayOfMonth, 23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long endTimeMillis = calendar.getTimeInMillis();

        String text = DateUtils.format(calendar, dateFormat);
        return new TimeObject(text, startTimeMillis, endTimeMillis);
    }

    @Override
    public TimeObject add(long time, int offset) {
        Calendar cal = CalendarUtils.fromMillis(time);
        Calendar date = Calendar.getInstance();
        date.setTimeZone(CalendarUtils.ZONE);
        date.setTimeInMillis(cal.getTimeInMillis());
        // Calendar.add clamps the day, so 31 January plus one month lands on the last day of
        // February. The label still covers the whole month.
        date.add(Calendar.MONTH, offset);
        return timeObjectfromCalendar(date);
    }

    @Override
    public TimeObject timeObjectfromCalendar(Calendar calendar) {
        return buildMonthLabel(calendar);
    }
}
