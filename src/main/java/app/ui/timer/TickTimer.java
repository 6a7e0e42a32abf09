/*
 * Counts down to a deadline on an Android Handler, ticking once per countDownInterval until the
 * time is up, then calling onFinish. start sets the deadline from the elapsed-realtime clock and
 * posts the first message. Each handled message either finishes, waits out the remainder, or runs
 * one update of the expiration view through the owning activity and then schedules the next tick.
 * cancel removes pending messages and sets cancelled, which stops any further rescheduling.
 */
package app.ui.timer;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import ua.com.telbevio.ui.BookingSummaryActivity;

public abstract class TickTimer {

    public final long millisInFuture;
    public final long countDownInterval;
    /**
     * Elapsed-realtime instant at which the countdown ends; only start sets it.
     */
    public long deadline;
    public boolean cancelled = false;
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (TickTimer.this) {

                long diff = deadline - SystemClock.elapsedRealtime();

                if (diff <= 0) {

                    onFinish();

                } else if (diff < countDownInterval) { // Если осталось мало, то не тратим время на обновление

                    sendMessageDelayed(obtainMessage(MSG), diff);

                } else {
                    long last = SystemClock.elapsedRealtime();

                    BookingSummaryActivity.ExpirationTimer caller = (BookingSummaryActivity.ExpirationTimer) TickTimer.this;
                    {
                        View view = caller.activity.getSummaryView();
                        if (!caller.activity.updateExpirationTimer(view)) {
                            // An update that reports false stops the ticking and refreshes the
                            // ticket view.
                            caller.cancel();
                            caller.activity.updateTicketView();
                        }
                    }

                    // Вычислить задержку до следующего интервала, округляя к следующему интервалу.
                    long offset = last + countDownInterval - SystemClock.elapsedRealtime();
                    while (offset < 0) offset += countDownInterval;

                    // offset rounds up to the next boundary: with an interval of 1000, last at
                    // 5000 and an update ending at 7500, it goes from -1500 to -500 to 500. A
                    // cancel during the update prevents rescheduling here.
                    if (!TickTimer.this.cancelled) {
                        sendMessageDelayed(obtainMessage(MSG), offset);
                    }
                }
            }
        }
    };

    public TickTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    /**
     * Отмените таймер обратного отсчета.
     */
    public final void cancel() {
        handler.removeMessages(MSG);
        cancelled =true;
    }

    public abstract void onFinish();

    /**
     * Запустить таймер отсчета.
     */
    public final synchronized TickTimer start() {
        // A non-positive duration finishes at once without posting any message.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        deadline = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
        cancelled = false;
        return this;
    }

    private static final int MSG = 1;
}
