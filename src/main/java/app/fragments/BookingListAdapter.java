/*
 * Turns a list of bookings into list rows, each showing the trip line, the departure date and
 * time, the status text and, while a reservation's deadline is still ahead, a countdown. The
 * constructor copies the caller's deadlines, keyed by reservation id, into the adapter's own map.
 * getView compares each deadline with the current time from AppContainer.serverTimeMillis. Each
 * row keeps its four text views in a ViewHolder on its tag, so recycled rows skip the view
 * lookups.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import app.ui.text.date.ParcelableDate;
import app.util.AppContainer;
import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;

public class BookingListAdapter extends ArrayAdapter<BookingInfo> {
    
    public final LayoutInflater inflater;
    
    /**
     * Deadlines keyed by reservation id; a booking with no entry here never shows a countdown.
     */
    public final Map<String, ParcelableDate> timers = com.google.common.collect.Maps.newHashMap();
    
    public BookingListAdapter(Context context, List<BookingInfo> bookingInfos,
            Map<String, ParcelableDate> timers) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, bookingInfos);
        
        inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        // Only the entries are copied, so later changes to the caller's map do not reach this
        // adapter.
        this.timers.putAll(timers);
    }

    @SuppressWarnings("LawOfDemeter")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means no row can be recycled, so one is inflated and its holder stored in
        // the tag; otherwise the holder is read back from the tag.
        if(view == null) {
            view = inflater.inflate(R.layout.item_booking_info, parent, false);
            holder = new ViewHolder();
            holder.trainView = (TextView)view.findViewById(R.id.txt_booking_train);
            holder.departureView = (TextView)view.findViewById(R.id.txt_booking_departure);
            holder.statusView = (TextView)view.findViewById(R.id.txt_booking_status);
            holder.timerView = (TextView)view.findViewById(R.id.txt_timer);
            view.setTag(holder);

        } else {
            holder = (ViewHolder)view.getTag();
        }
        
        Context context = getContext();
        BookingInfo bookingInfo = getItem(position);
        String train = TicketFormatter.formatTripLine(
                bookingInfo.getTrainNumber(), bookingInfo.getDepartureStation().getName(),
                bookingInfo.getArrivalStation().getName()
        );
        String departureDate = TicketFormatter.formatDateTime(bookingInfo.getDepartureDate());
        holder.trainView.setText(train);
        holder.departureView.setText(departureDate);
        holder.statusView.setText(bookingInfo.getStatus().getTextResId());
        
        // The countdown is computed only when a row is bound, so the shown value changes only when
        // the row is rebound.
        long currentTime = AppContainer.serverTimeMillis();
        String bookingNumber = bookingInfo.getReservationId();
        ParcelableDate expiration = timers.get(bookingNumber);
        // For a deadline at 10:15:00 and a current time of 10:12:30, millis is 150000 and is
        // formatted by formatTimer; a missing or passed deadline hides the timer.
        if (expiration != null  &&  expiration.isAfter(currentTime)) {
            long millis = expiration.millis - currentTime;
            if (millis >= 0) {
                holder.timerView.setVisibility(View.VISIBLE);
                holder.timerView.setText(TicketFormatter.formatTimer(millis));
            } else {
                holder.timerView.setVisibility(View.GONE);
            }
        } else {
            holder.timerView.setVisibility(View.GONE);
        }

        return view;
    }
    
    static final class ViewHolder {

        public TextView trainView;
        public TextView departureView;
        public TextView statusView;
        public TextView timerView;
    }
}
