package app.ui.calendar;

import android.content.Context;

import c.d.a.a.a.c_2;
import c.d.a.a.a.e.b_2;
import c.d.a.a.a.e.d_2;

import java.util.Calendar;

public class SlotView extends b_2 {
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
    public void b() {
        Calendar tm = Calendar.getInstance();
        tm.setTimeInMillis(c_4);
        // At exactly 00:00 the subtitle replaces the main text and the second line is cleared.
        if (midnightText != null && (tm.get(Calendar.HOUR_OF_DAY) == 00) && (tm.get(Calendar.MINUTE) == 00)) {
            g.setText(midnightText);
            g.setTextSize(midnightTextSize);
            g.setPadding(0, 15, 0, 0);
            h.setText("");
        } else {
            g.setTextSize(textSize);
            g.setText(text);
            g.setPadding(0, 5, 0, 0);
            h.setText(d);
        }
    }
    @Override
    public void setVals(d_2 event) {
        // Fields are filled before b() because b() reads c_4 and d.
        d = event.getTimeText().toString();
        c_4 = event.getStartTime();
        b = event.getEndTime();
        b();
    }
    @Override
    public void setVals(c_2 slot) {
        d = slot.a.toString();
        c_4 = slot.b;
        b = slot.c;
        b();
    }
}
