/*
 * Replacement of the DateSlider library's ScrollLayout: a row of cells made by the labeler that the
 * layout names (attributes labelerClass and labelerFormat), centered on the chosen time. A
 * horizontal drag moves the time by one cell per cell width, kept between the minimum and maximum
 * time, and tells the listener.
 */
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

public class ScrollLayout extends LinearLayout {
    /** Cells shown on each side of the center one. */
    private static final int SIDE_CELLS = 1;

    public interface OnScrollListener {
        void onScroll(long time);
    }

    private final Labeler labeler;
    private final int cellWidth;
    private long time;
    private long minTime = Long.MIN_VALUE;
    private long maxTime = Long.MAX_VALUE;
    private OnScrollListener listener;
    private float downX;

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        String labelerClass = attribute(context, attrs, "labelerClass");
        try {
            labeler = (Labeler) Class.forName(labelerClass).getConstructor(String.class)
                    .newInstance(attribute(context, attrs, "labelerFormat"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No labeler " + labelerClass, e);
        }
        float density = getResources().getDisplayMetrics().density;
        cellWidth = Math.round(labeler.viewWidth * density);
        int cellHeight = Math.round(labeler.viewHeight * density);
        for (int i = -SIDE_CELLS; i <= SIDE_CELLS; i++) {
            addView((View) labeler.createView(context, i == 0), new LayoutParams(cellWidth, cellHeight));
        }
        setTime(System.currentTimeMillis());
    }

    private static String attribute(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {id});
        try {
            return values.getString(0);
        } finally {
            values.recycle();
        }
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.max(minTime, Math.min(maxTime, time));
        for (int i = 0; i < getChildCount(); i++) {
            TimeObject cell = labeler.add(this.time, i - SIDE_CELLS);
            ((TimeView) getChildAt(i)).setVals(cell);
            boolean inRange = cell.endTime >= minTime && cell.startTime <= maxTime;
            getChildAt(i).setVisibility(inRange ? VISIBLE : INVISIBLE);
        }
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
        setTime(time);
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
        setTime(time);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.listener = listener;
    }

    /** Moves by cells, keeping the time's place within its cell. */
    private void scrollCells(int cells) {
        TimeObject current = labeler.getElem(time);
        TimeObject target = labeler.add(time, cells);
        setTime(target.startTime + (time - current.startTime));
        if (listener != null) {
            listener.onScroll(time);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the points where the finger went down and where it lifted count in this stub, so
        // the cells don't follow a drag and a swipe gives no fling, unlike the DateSlider
        // library's ScrollLayout, which scrolls along during the drag and flings on release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int cells = Math.round((downX - event.getX()) / cellWidth);
            if (cells != 0) {
                scrollCells(cells);
            }
        }
        return true;
    }
}
