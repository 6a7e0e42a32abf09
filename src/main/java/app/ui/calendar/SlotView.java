/*
 * DateSlider cell that shows a caption above the slot's time label. At midnight it shows a
 * separate midnight caption alone instead. The setVals overloads copy the label and bounds from
 * another view or from a TimeObject, then redraw through setText.
 */
package app.ui.calendar;

import android.content.Context;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.timeview.TimeLayoutView;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import app.time.CalendarUtils;

import java.util.Calendar;

public class SlotView extends TimeLayoutView {
    public final String text;
    public final int textSize;

    public final String midnightText;
    public final int midnightTextSize;

    public SlotView(Context context, boolean weekend, String text, String midnightText,
                    int textSize, int dateSize, int midnightTextSize, float aspectRatio) {

        super(context, weekend, textSize, dateSize, aspectRatio);
        this.text = text;
        this.midnightText = midnightText;
        this.textSize = textSize;
        this.midnightTextSize = midnightTextSize;
    }

    @Override
    public void setText() {
        Calendar tm = Calendar.getInstance(CalendarUtils.ZONE);
        tm.setTimeInMillis(startTime);
        // Midnight is checked in CalendarUtils.ZONE. Example: a slot starting 00:00 with
        // midnightText set shows only that text. A slot at 01:00, or any slot when midnightText is
        // null, shows text above the time label.
        if (midnightText != null && (tm.get(Calendar.HOUR_OF_DAY) == 00) && (tm.get(Calendar.MINUTE) == 00)) {
            topView.setText(midnightText);
            topView.setTextSize(midnightTextSize);
            topView.setPadding(0, 15, 0, 0);
            // The bottom line is emptied explicitly, since otherwise the label from an earlier
            // setVals would remain.
            bottomView.setText("");
        } else {
            // Size and padding are reset on every call because the midnight branch changes them.
            topView.setTextSize(textSize);
            topView.setText(text);
            topView.setPadding(0, 5, 0, 0);
            bottomView.setText(super.text);
        }
    }
    @Override
    public void setVals(TimeView event) {
        // Fields are filled before setText() because setText() reads startTime and the text.
        super.text = event.getTimeText().toString();
        startTime = event.getStartTime();
        endTime = event.getEndTime();
        setText();
    }
    @Override
    public void setVals(TimeObject slot) {
        // Same order as the overload above: label and bounds first, then setText, which reads
        // them.
        super.text = slot.text.toString();
        startTime = slot.startTime;
        endTime = slot.endTime;
        setText();
    }
}
