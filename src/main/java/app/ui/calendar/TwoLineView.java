package app.ui.calendar;

import android.content.Context;

import com.google.common.base.Splitter;
import com.googlecode.android.widgets.DateSlider.timeview.DayTimeLayoutView;

import java.util.Iterator;

public class TwoLineView extends DayTimeLayoutView {
    public static final Splitter splitter = Splitter.on('|');
    public TwoLineView(Context context, boolean weekend, int i, int j, float f) {

        super(context, weekend, i, j, f);
    }
    @Override
    public void setText() {
        // Splits the text on '|'; the first part goes to the top line, and the bottom one is only set when a second part
        // exists.
        Iterator<String> iter = splitter.split(text).iterator();
        topView.setText(iter.next());
        if (iter.hasNext())
            bottomView.setText(iter.next());
    }
}
