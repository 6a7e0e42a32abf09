/*
 * Supplies AM/PM, month and weekday names to the date formatter from string-array resources. Each
 * call reads its array from the resources again, so the names follow the current configuration.
 */
package app.time;

import android.annotation.SuppressLint;
import android.content.Context;

import app.ui.text.date.DateNames;
import ua.com.telbevio.R;

@SuppressWarnings("ConstantConditions")
public class LocalizedDateNames implements DateNames {

    public final Context context;

    public LocalizedDateNames(Context context) {
        // Keeps the application context rather than the context passed in.
        this.context = context.getApplicationContext();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getCapitalAmPmText(int index) {
        return getAmPmText(index).toUpperCase();
    }

    @Override
    public String getAmPmText(int index) {
        final String[] res = context.getResources().getStringArray(R.array.date_time_ampm);
        return res[index];
    }

    @Override
    public String getMonthName(int month, TextWidth width) {
        int monthesId = width == TextWidth.LONG ? R.array.date_monthes_long : R.array.date_monthes_short;
        final String[] resources = context.getResources().getStringArray(monthesId);
        // The month is used directly as a zero-based index, matching Calendar.MONTH.
        return resources[month + 0];
    }

    @Override
    public String getDayOfWeek(int dayOfWeek, TextWidth width) {
        int daysId = width == TextWidth.LONG ? R.array.date_week_days_long : R.array.date_week_days_short;
        final String[] resources = context.getResources().getStringArray(daysId);
        // Calendar.DAY_OF_WEEK starts at 1 for Sunday, so the resource arrays must start with
        // Sunday; for example, Monday (2) reads index 1.
        return resources[dayOfWeek - 1];
    }

}
