/*
 * Replacement of the DateSlider library's TimeLayoutView: a cell of two lines, the top one showing
 * the text; the center cell is drawn bold.
 */
package com.googlecode.android.widgets.DateSlider.timeview;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.android.widgets.DateSlider.TimeObject;

public class TimeLayoutView extends LinearLayout implements TimeView {
    protected long endTime;
    protected long startTime;
    protected String text;
    protected final boolean isCenter;
    protected final TextView topView;
    protected final TextView bottomView;

    public TimeLayoutView(Context context, boolean isCenterView, int topTextSize, int bottomTextSize, float lineHeight) {
        super(context);
        isCenter = isCenterView;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        topView = new TextView(context);
        topView.setTextSize(topTextSize);
        bottomView = new TextView(context);
        bottomView.setTextSize(bottomTextSize);
        for (TextView line : new TextView[] {topView, bottomView}) {
            line.setGravity(Gravity.CENTER);
            line.setLineSpacing(0, lineHeight);
            if (isCenterView) {
                line.setTypeface(Typeface.DEFAULT_BOLD);
            }
            addView(line);
        }
    }

    /**
     * The whole text goes to the top line here, and the bottom one stays empty; the library's
     * TimeLayoutView splits the text at a space, its second part going to the bottom line.
     */
    protected void setText() {
        topView.setText(text);
    }

    @Override
    public void setVals(TimeObject timeObject) {
        text = timeObject.text.toString();
        startTime = timeObject.startTime;
        endTime = timeObject.endTime;
        setText();
    }

    @Override
    public void setVals(TimeView other) {
        text = other.getTimeText();
        startTime = other.getStartTime();
        endTime = other.getEndTime();
        setText();
    }

    @Override
    public String getTimeText() {
        return text;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }
}
