/*
 * Shows a dialog with a day slider and a time-of-day slider, and hands the chosen moment back to
 * the target fragment as milliseconds under the "date" extra of onActivityResult. newInstance
 * packs the title and the initial, minimum and maximum times into the arguments. onCreateDialog
 * builds and positions the sliders from those arguments, and the Done button's onClick reads both
 * sliders and combines them. Every lifecycle callback records its name and the current dialog into
 * one static log shared by all instances, tagged with the instance id, so a report can show the
 * order of calls when the dialog turns out to be missing.
 */
package app.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.android.widgets.DateSlider.ScrollLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.ErrorReporter;

import app.exception.WrappedException;
import app.report.LogBuffer;
import app.time.CalendarUtils;
import app.util.LogTag;

import ua.com.telbevio.R;

public class DateDialogFragment extends DialogFragment implements View.OnClickListener, ScrollLayout.OnScrollListener {
  /**
   * Shared by every instance. Its contents go with the silent error report that onClick sends when
   * it finds no dialog.
   */
  public static final LogBuffer LOG = new LogBuffer(50);
  public static final AtomicInteger instanceCounter = new AtomicInteger();
  /**
   * Tags this instance's entries in the shared log, so entries from different instances can be
   * told apart.
   */
  public final int instanceId = instanceCounter.incrementAndGet();

  /**
   * date, minDate and maxDate must be non-null, and all three are stored as epoch milliseconds.
   * Retaining the instance keeps the same fragment across configuration changes, and onDestroyView
   * depends on that.
   */
  public static DateDialogFragment newInstance(int titleId, Date date, Calendar minDate, Calendar maxDate) {
    DateDialogFragment f = new DateDialogFragment();
    Bundle args = new Bundle();
    args.putInt("title_id", titleId);
    args.putLong("date", date.getTime());
    args.putLong("min_date", minDate.getTimeInMillis());
    args.putLong("max_date", maxDate.getTimeInMillis());
    f.setRetainInstance(true);
    f.setArguments(args);
    return f;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onActivityCreated"), getDialog());
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onCancel"), getDialog());
    super.onCancel(dialog);
  }

  @Override
  public void onClick(View v) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onClick"), getDialog());

    // With no dialog there are no sliders to read. The shared log is sent with a non-fatal report,
    // and the fragment is dismissed without delivering a result.
    Dialog dialog = getDialog();
    if (dialog == null) {
      ErrorReporter reporter = ACRA.getErrorReporter();
      reporter.putCustomData("debug.dateDialogLog", LOG.toString());
      reporter.handleSilentException(new WrappedException(new NullPointerException("dialog == null")));

      dismiss();
      return;
    }

    ScrollLayout dsDate = (ScrollLayout) dialog.findViewById(R.id.ds_date);
    ScrollLayout dsTime = (ScrollLayout) dialog.findViewById(R.id.ds_time);

    Calendar date = CalendarUtils.fromMillis(dsDate.getTime());
    Calendar time = CalendarUtils.clearFields(CalendarUtils.fromMillis(dsTime.getTime()),
        Calendar.MINUTE, Calendar.MILLISECOND);

    Calendar result = Calendar.getInstance(CalendarUtils.ZONE);
    // Day comes from the date slider and time of day from the time slider, combined in Kyiv time
    // as both sliders read them.
    result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH),
        time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
    // Milliseconds are set separately because the six-argument set leaves this field as
    // getInstance filled it, from the current time.
    result.set(Calendar.MILLISECOND, time.get(Calendar.MILLISECOND));

    String s = "Time: " + result.getTime();

    Intent data = new Intent();
    data.putExtra("date", result.getTimeInMillis());
    // A caller must have set a target fragment. The result is delivered synchronously, before the
    // dialog is dismissed.
    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);

    dismiss();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onConfigurationChanged"), getDialog());
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onCreate"), getDialog());
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onCreateDialog"), getDialog());
    Bundle args = getArguments();

    Context context = getActivity();
    Dialog dialog = new Dialog(context, R.style.Telbevio_Theme_Dialog);
    LayoutInflater inflater = dialog.getLayoutInflater();
    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.dialog_date, null);

    // Bundle.getBoolean yields false when the key is absent. When the flag is true, the time
    // slider is swapped in place for another layout that keeps its index and layout params; that
    // layout must itself contain a view with id ds_time, because it is looked up again below.
    if (args.getBoolean("before_prefix")) {
      View time = root.findViewById(R.id.ds_time);
      ViewGroup.LayoutParams lp = time.getLayoutParams();
      int index = root.indexOfChild(time);
      root.removeViewAt(index);

      View timeLabel = inflater.inflate(R.layout.dateslider_time_before, root, false);
      root.addView(timeLabel, index, lp);
    }

    // must set content *before* looking for the scroll layouts
    dialog.setContentView(root);

    ScrollLayout dsDate = (ScrollLayout) dialog.findViewById(R.id.ds_date);
    ScrollLayout dsTime = (ScrollLayout) dialog.findViewById(R.id.ds_time);

    // Reads the initial time in the device's default zone, whereas onClick combines the fields in
    // CalendarUtils.ZONE.
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(args.getLong("date"));

    long t = CalendarUtils.truncateToDay(date).getTimeInMillis();

    // offsets: 43200000 ms = 12 h, 1800000 ms = 30 min, 86400000 ms = 24 h
    dsDate.setMinTime(args.getLong("min_date") + 43200000L);
    dsDate.setMaxTime(args.getLong("max_date") - 43200000L);
    // The day slider sits at noon, half a day inside each bound. With t at midnight it shows t +
    // 12 h, and its allowed range shrinks by 12 h at both ends.
    dsDate.setTime(t + 43200000L);

    // With t at midnight, the time slider spans 00:30 to 23:30 of that day and starts 30 minutes
    // after the given time, so an initial 14:10 shows 14:40.
    dsTime.setMinTime(t + 1800000L);
    dsTime.setMaxTime(t + 86400000L - 1800000L);
    dsTime.setTime(date.getTimeInMillis() + 1800000L);

    int titleId = args.getInt("title_id");
    // A title id of 0 means the dialog has no title.
    if (titleId != 0) {
      dialog.setTitle(getString(titleId));
    }

    // Only the Done button produces a result. Scroll events from both sliders go to onScroll,
    // which does nothing.
    dialog.findViewById(R.id.btn_date_done).setOnClickListener(this);

    dsDate.setOnScrollListener(this);
    dsTime.setOnScrollListener(this);

    return dialog;
  }

  @Override
  public void onDestroy() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onDestroy"), getDialog());
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onDestroyView"), getDialog());
    // DialogFragment registers itself as the dialog's dismiss listener. For a retained fragment,
    // super.onDestroyView dismisses the dialog, and clearing the listener first keeps that
    // dismissal from reaching onDismiss and removing the fragment.
    if ((getDialog() != null) && getRetainInstance()) {
      getDialog().setOnDismissListener(null);
    }

    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onDismiss"), getDialog());
    super.onDismiss(dialog);
  }

  @Override
  public void onPause() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onPause"), getDialog());
    super.onPause();
  }

  @Override
  public void onResume() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onResume"), getDialog());
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onSaveInstanceState"), getDialog());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onStart"), getDialog());
    super.onStart();
  }

  @Override
  public void onStop() {
    LOG.logValue(LogTag.format(new StringBuilder(), instanceId, ":onStop"), getDialog());
    super.onStop();
  }

  @Override
  public void onScroll(long time) {
  }
}
