/*
 * Replacement of the DateSlider library's Labeler: turns times into the cells of a slider and
 * steps from one cell to the next.
 */
package com.googlecode.android.widgets.DateSlider.labeler;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.timeview.TimeLayoutView;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import java.util.Calendar;

public abstract class Labeler {
    /** A cell's size in dp. */
    public final int viewWidth;
    public final int viewHeight;

    public Labeler(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public TimeView createView(Context context, boolean isCenterView) {
        return new TimeLayoutView(context, isCenterView, 25, 8, 0.8f);
    }

    /** The cell that lies val cells after the one holding time. */
    public abstract TimeObject add(long time, int val);

    /** The cell that holds time. */
    public TimeObject getElem(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return timeObjectfromCalendar(calendar);
    }

    protected abstract TimeObject timeObjectfromCalendar(Calendar calendar);
}
