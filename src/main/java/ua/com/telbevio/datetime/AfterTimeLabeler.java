/*
 * Calendar slot provider titled with the date_after string and subtitled with date_whole_day. Both
 * are read from resources on each load.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import app.ui.calendar.SlotProvider;

import ua.com.telbevio.R;

public class AfterTimeLabeler extends SlotProvider {

    public AfterTimeLabeler(String id) {
        super(id);
    }

    @Override
    public String loadTitle(Context context) {
        return context.getString(R.string.date_after);
    }

    @Override
    public String loadSubtitle(Context context) {
        return context.getString(R.string.date_whole_day);
    }
}
