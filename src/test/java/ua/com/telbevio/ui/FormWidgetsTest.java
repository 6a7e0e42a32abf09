package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.andreabaccega.widget.FormEditText;
import com.googlecode.android.widgets.DateSlider.ScrollLayout;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.telbevio.R;

/** The date slider and the validated fields as the app's layouts set them up. */
@RunWith(RobolectricTestRunner.class)
public class FormWidgetsTest {
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    private static void drag(View view, float from, float to) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void dateSliderMovesByDaysAndHours() {
        View dialog = inflater.inflate(R.layout.dialog_date, null);
        ScrollLayout days = (ScrollLayout) dialog.findViewById(R.id.ds_date);
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("Europe/Kiev"));
        noon.set(2026, Calendar.DECEMBER, 20, 12, 0, 0);
        noon.set(Calendar.MILLISECOND, 0);
        long start = noon.getTimeInMillis();
        days.setMinTime(start - 10 * 86400000L);
        days.setMaxTime(start + 86400000L);
        days.setTime(start);
        final long[] reported = {0};
        days.setOnScrollListener(time -> reported[0] = time);
        float cell = 180 * dialog.getResources().getDisplayMetrics().density;

        drag(days, 2 * cell, cell);
        assertEquals(start + 86400000L, days.getTime());
        assertEquals(days.getTime(), reported[0]);
        drag(days, 0, 2 * cell);
        assertEquals("kept at the earliest allowed time", start - 86400000L, days.getTime());
        drag(days, 2 * cell, -10 * cell);
        assertEquals("kept at the latest allowed time", start + 86400000L, days.getTime());

        ScrollLayout hours = (ScrollLayout) dialog.findViewById(R.id.ds_time);
        hours.setTime(start + 1800000L);
        drag(hours, 80 * dialog.getResources().getDisplayMetrics().density, 0);
        assertEquals(start + 1800000L + 3600000L, hours.getTime());
    }

    @Test
    public void repeatedPasswordMustMatch() {
        View form = inflater.inflate(R.layout.fragment_user_password, null);
        FormEditText newPassword = (FormEditText) form.findViewById(R.id.edt_new_password);
        FormEditText repeat = (FormEditText) form.findViewById(R.id.edt_repeat_password);
        FormEditText old = (FormEditText) form.findViewById(R.id.edt_old_password);

        newPassword.setText("secret1");
        repeat.setText("secret2");
        assertFalse(repeat.testValidity());
        assertEquals(form.getResources().getString(R.string.err_passwords_differ), repeat.getError().toString());
        repeat.setText("secret1");
        assertTrue(repeat.testValidity());
        assertEquals(null, repeat.getError());
        assertFalse("an empty required field fails", old.testValidity());
        assertNotNull(old.getError());
    }
}
