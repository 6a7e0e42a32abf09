/*
 * Replacement of the DateSlider library's DayTimeLayoutView: the two-line cell of a day.
 */
package com.googlecode.android.widgets.DateSlider.timeview;

import android.content.Context;

public class DayTimeLayoutView extends TimeLayoutView {
    public DayTimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight) {
        super(context, isCenterView, topTextSize, bottomTextSize, lineHeight);
    }
}
