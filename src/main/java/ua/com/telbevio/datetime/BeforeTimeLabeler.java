/*
 * Calendar slot provider titled with the date_before string resource. It returns null for its
 * subtitle, where AfterTimeLabeler supplies one.
 */
package ua.com.telbevio.datetime;

import android.content.Context;

import app.ui.calendar.SlotProvider;

import ua.com.telbevio.R;

public class BeforeTimeLabeler extends SlotProvider {

    public BeforeTimeLabeler(String id) {
        super(id);
    }

    @Override
    public String loadTitle(Context context) {
        return context.getString(R.string.date_before);
    }

    @Override
    public String loadSubtitle(Context context) {
        return null;
    }
}
