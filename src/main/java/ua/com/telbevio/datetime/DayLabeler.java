/*
 * Labeler that steps by day. add(long, int) turns a time into a Calendar and moves it by offset days
 * through CalendarUtils. buildDayLabel then gives a label from that day's first millisecond to its
 * last, with text from the stored format.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import app.time.CalendarUtils;
import app.time.DateUtils;

import java.util.Calendar;

public class DayLabeler extends Labeler {

    public final String dateFormat;

    public DayLabeler(String dateFormat) {
        super(180, 60);
        this.dateFormat = dateFormat;
    }

    @Override
    public TimeView createView(Context context, boolean includeTime) {
        return super.createView(context, includeTime);
    }

    /** Builds the label spanning the whole day of the given calendar. */
    public final TimeObject buildDayLabel(Calendar day) {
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
        return new TimeObject(text, startTime, endTime);
    }

    @Override
    public TimeObject add(long time, int offset) {
        return timeObjectfromCalendar(CalendarUtils.addDays(CalendarUtils.fromMillis(time), offset));
    }

    @Override
    public TimeObject timeObjectfromCalendar(Calendar calendar) {
        return buildDayLabel(calendar);
    }
}
