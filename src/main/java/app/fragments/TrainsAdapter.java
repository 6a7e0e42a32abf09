/*
 * Binds TrainSegment items to item_train_info rows showing train line, departure and arrival
 * date-time, trip duration, per-class seat counts with bold numbers, and a QR icon. All text goes
 * through TicketFormatter, partly through its nested formatter objects, which are created once in
 * the constructor and reused for every row. Each row's icon reflects whether any class of that
 * train offers TicketType.ETICKET, and a tap reports that flag to the ToggleListener given by the
 * host.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Collection;
import java.util.List;

import app.booking2.ClassInfo;
import app.booking2.Train;
import app.booking2.TrainSegment;
import app.booking2.TravelInfo;
import app.booking2.TicketType;
import ua.com.telbevio.R;

public class TrainsAdapter extends ArrayAdapter<TrainSegment> implements ListAdapter {
    public final LayoutInflater inflater;

    public final TicketFormatter.TripFunction tripFormatter;
    public final TicketFormatter.DurationFunction durationFormatter;
    public final TicketFormatter.ClassSpansFunction classFormatter;

    public final ToggleListener listener;

    static final class ViewHolder {
        public TextView trainName;
        public TextView departure;
        public TextView arrival;
        public TextView tripTime;
        public TextView seats;
        public ImageView qrCode;
    }

    public TrainsAdapter(Context context, List<TrainSegment> trainsInfos, ToggleListener listener) {
        // A layout resource of 0 is passed because getView inflates its own layout.
        super(context, 0, 0, trainsInfos);

        inflater = LayoutInflater.from(context);

        tripFormatter = new TicketFormatter.TripFunction(context);
        durationFormatter = new TicketFormatter.DurationFunction(context);
        classFormatter = new TicketFormatter.ClassSpansFunction(context);

        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Views are inflated and looked up only for new rows. A recycled row already carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_train_info, parent, false);

            holder.trainName = (TextView) convertView.findViewById(R.id.txt_train_name);
            holder.departure = (TextView) convertView.findViewById(R.id.txt_departure);
            holder.arrival = (TextView) convertView.findViewById(R.id.txt_arrival);
            holder.tripTime = (TextView) convertView.findViewById(R.id.txt_trip_time);
            holder.seats = (TextView) convertView.findViewById(R.id.txt_seats);
            holder.qrCode = (ImageView) convertView.findViewById(R.id.img_qr_code);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        TrainSegment item = getItem(position);
        Train train = item.train;
        TravelInfo travelInfo = item.travelInfo;
        Collection<ClassInfo> trainTickets = item.getTrainTickets();

        holder.trainName.setText(tripFormatter.apply(train));

        holder.departure.setText(TicketFormatter.formatDateTime(travelInfo.departureTime));
        holder.arrival.setText(TicketFormatter.formatDateTime(travelInfo.arrivalTime));
        holder.tripTime.setText(durationFormatter.apply(travelInfo));

        holder.seats.setText(classFormatter.formatClasses(trainTickets));

        // Set only when at least one class lists ETICKET. An empty ticket collection leaves it
        // false.
        boolean eticketAvailable = false;

        for (ClassInfo classInfo : trainTickets) {
            if (classInfo.ticketTypes.contains(TicketType.ETICKET)) {
                eticketAvailable = true;
                break;
            }
        }

        if (eticketAvailable) {
            holder.qrCode.setImageResource(R.drawable.img_qr_code);
        } else {
            holder.qrCode.setImageResource(R.drawable.img_no_qr_code);
        }

        // A new listener is made on every bind, so a recycled row reports the flag of the train it
        // now shows rather than one it showed earlier.
        holder.qrCode.setOnClickListener(new QrClickListener(eticketAvailable));

        return convertView;
    }

    private class QrClickListener implements View.OnClickListener {
        public final boolean hasEticket;

        public QrClickListener(boolean eticketAvailable) {
            hasEticket = eticketAvailable;
        }

        @Override
        public void onClick(View view) {
            // With a null listener, a tap does nothing.
            if (listener != null) {
                listener.onToggled(hasEticket);
            }
        }
    }

}
