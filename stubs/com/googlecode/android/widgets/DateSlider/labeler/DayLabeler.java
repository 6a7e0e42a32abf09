/*
 * Replacement of the DateSlider library's DayLabeler: one cell a day, its text the day formatted
 * with the format given (java.util.Formatter, e.g. "%ta %te").
 */
package com.googlecode.android.widgets.DateSlider.labeler;

import com.googlecode.android.widgets.DateSlider.TimeObject;

import java.util.Calendar;

public class DayLabeler extends Labeler {
    public final String formatString;

    public DayLabeler(String formatString) {
        super(150, 60);
        this.formatString = formatString;
    }

    @Override
    public TimeObject add(long time, int val) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.add(Calendar.DAY_OF_MONTH, val);
        return timeObjectfromCalendar(calendar);
    }

    @Override
    protected TimeObject timeObjectfromCalendar(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return new TimeObject(String.format(formatString, calendar), start, day.getTimeInMillis() - 1);
    }
}
