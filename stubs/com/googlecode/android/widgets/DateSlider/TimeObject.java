/*
 * Replacement of the DateSlider library's TimeObject (no registry serves the library): one cell of a
 * date slider, its text and the time range it stands for.
 */
package com.googlecode.android.widgets.DateSlider;

public class TimeObject {
    public final CharSequence text;
    public final long startTime;
    public final long endTime;

    public TimeObject(CharSequence text, long startTime, long endTime) {
        this.text = text;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
