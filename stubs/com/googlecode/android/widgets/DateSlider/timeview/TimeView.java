/*
 * Replacement of the DateSlider library's TimeView: a view that shows one slider cell.
 */
package com.googlecode.android.widgets.DateSlider.timeview;

import com.googlecode.android.widgets.DateSlider.TimeObject;

public interface TimeView {
    void setVals(TimeObject timeObject);

    void setVals(TimeView other);

    String getTimeText();

    long getStartTime();

    long getEndTime();
}
