package app.ui.calendar;

import android.content.Context;

import c.c.a.a.l;
import c.d.a.a.a.e.a_2;

import java.util.Iterator;

public class TwoLineView extends a_2 {
    public static final l splitter = l.a('|');
    public TwoLineView(Context context, boolean weekend, int i, int j, float f) {

        super(context, weekend, i, j, f);
    }
    @Override
    public void b() {
        // Splits the text on '|'; the first part goes to g, and h is only set when a second part
        // exists.
        Iterator<String> iter = splitter.a(d).iterator();
        g.setText(iter.next());
        if (iter.hasNext())
            h.setText(iter.next());
    }
}
