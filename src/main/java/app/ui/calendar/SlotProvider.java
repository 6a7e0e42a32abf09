/*
 * DateSlider labeler that splits time into hour-long slots in CalendarUtils.ZONE. getElem rounds a
 * time down to the start of its hour, and add steps by whole hours. timeObjectForSlot turns a
 * calendar into a slot with a start, an end at the slot's last millisecond, and a label formatted
 * with pattern. Title and subtitle come from subclasses and are loaded on the first view created.
 */
package app.ui.calendar;

import android.content.Context;

import app.time.CalendarUtils;
import app.time.DateUtils;

import com.googlecode.android.widgets.DateSlider.TimeObject;
import com.googlecode.android.widgets.DateSlider.labeler.Labeler;
import com.googlecode.android.widgets.DateSlider.timeview.TimeView;

import java.util.Calendar;

public abstract class SlotProvider extends Labeler {
    public final String pattern;
    public String title;
    public String subtitle;

    public abstract String loadTitle(Context ctx);
    public abstract String loadSubtitle(Context ctx);

    public SlotProvider(String pattern) {
        super(80, 60);
        this.pattern = pattern;
    }
    @Override
    public TimeView createView(Context ctx, boolean hilight) {
        // Loaded once and then reused. If loadTitle returns null, both are loaded again for the
        // next view.
        if (title == null) {
            title = loadTitle(ctx);
            subtitle = loadSubtitle(ctx);
        }

        // The highlight flag goes to SlotView's weekend slot; title becomes the slot text and
        // subtitle the midnight text.
        return new SlotView(ctx, hilight, title, subtitle,12, 25, 15, 1.f);
    }
    @Override
    public TimeObject add(long time, int slotSize) {
        Calendar tm = Calendar.getInstance(CalendarUtils.ZONE);
        tm.setTimeInMillis(time);
        // slotSize counts hours here, so 2 moves the time by 120 minutes.
        tm.add(Calendar.MINUTE, slotSize * 60);
        return timeObjectfromCalendar(tm);
    }
    @Override
    public TimeObject getElem(long time) {

        Calendar tm = Calendar.getInstance(CalendarUtils.ZONE);
        tm.setTimeInMillis(time);
        // Integer division floors the minutes, so 10:47 becomes 10:00. Seconds are cleared later
        // in timeObjectForSlot.
        tm.set(Calendar.MINUTE, tm.get(Calendar.MINUTE) / 60 * 60);
        return timeObjectfromCalendar(tm);
    }
    @Override
    public TimeObject timeObjectfromCalendar(Calendar tm) {
        return timeObjectForSlot(tm, 60);
    }
    public final TimeObject timeObjectForSlot(Calendar tm, int slotSize) {
        int y = tm.get(Calendar.YEAR);
        int m = tm.get(Calendar.MONTH);
        int d = tm.get(Calendar.DAY_OF_MONTH);
        int hr = tm.get(Calendar.HOUR_OF_DAY);
        // Floors the minutes to the slot size. Example: 10:47 with size 60 gives 0, with size 15
        // gives 45.
        int min = tm.get(Calendar.MINUTE) / slotSize * slotSize;
        // The end is set first and the start last, so the calendar is left at the slot start. The
        // label and the caller's calendar both use that start. Example: 10:47 with size 60 gives
        // start 10:00:00.000 and end 10:59:59.999.
        tm.set(y, m, d, hr, min + slotSize - 1, 59);
        tm.set(Calendar.MILLISECOND, 999);
        long ets = tm.getTimeInMillis();
        tm.set(y, m, d, hr, min, 0);
        tm.set(Calendar.MILLISECOND, 0);
        long sts = tm.getTimeInMillis();
        String text = DateUtils.format(tm, pattern);

        return new TimeObject(text, sts, ets);

    }
}
