/*
 * Turns a Calendar into a label that covers that whole day and supplies a TwoLineView to show it.
 * The label text comes from the format string given to the constructor.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import app.time.DateUtils;
import app.ui.calendar.TwoLineView;

import java.util.Calendar;

public class DateLabeler extends com.googlecode.android.widgets.DateSlider.labeler.DayLabeler {

    public final String dateFormat;

    public DateLabeler(String dateFormat) {
        super(dateFormat);
        this.dateFormat = dateFormat;
    }

    @Override
    public TimeView createView(Context context, boolean includeTime) {
        return new TwoLineView(context, includeTime, 30, 8, 1.0F);
    }

    @Override
    public TimeObject timeObjectfromCalendar(Calendar day) {
        int year = day.get(Calendar.YEAR);
        int month = day.get(Calendar.MONTH);
        int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);

        // Changes the caller's Calendar: it is left at 23:59:59.999 of the same day. The range
        // runs inclusively from 00:00:00.000 to that last millisecond.
        day.set(year, month, dayOfMonth, 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        long startTime = day.getTimeInMillis();

        day.set(year, month, dayOfMonth, 23, 59, 59);
        day.set(Calendar.MILLISECOND, 999);
        long endTime = day.getTimeInMillis();

        String text = DateUtils.format(day, dateFormat);
        return new TimeObject(text, startTime, endTime);
    }
}
