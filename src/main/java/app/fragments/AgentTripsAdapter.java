/*
 * Backs a list that shows one seat-summary row followed by one row per train segment. The
 * constructor adds up the total seats of each coach class across every segment's tickets and sorts
 * the totals once, so later changes to the segment list do not update the summary. getCount adds
 * one row for the summary, getItemViewType marks position 0 as type 1, and getView maps each
 * position from 1 onward to the segment at position minus one. The summary row's refresh button
 * forwards to the RefreshListener given at construction.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.booking2.ClassInfo;
import app.booking2.CoachClass;
import app.booking2.TrainSegment;
import app.booking2.TravelInfo;
import app.util.AppContainer;
import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;

public class AgentTripsAdapter extends ArrayAdapter<TrainSegment> {

    /**
     * Declares no methods, so it only marks an object as the refresh target.
     */
    public static interface RefreshListener {
    }

    /**
     * Per-class seat totals, one ClassInfo for each distinct coach class, built once in the
     * constructor.
     */
    public final List<ClassInfo> summaries;
    public final LayoutInflater inflater;
    public final RefreshListener listener;

    public AgentTripsAdapter(
            Context context, List<TrainSegment> trainSegments, RefreshListener listener) {
        super(context, 0, trainSegments);
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        // total seats per coach class over all segments
        Map<CoachClass, AtomicInteger> map = new HashMap<>();
        for (TrainSegment trainSegment : trainSegments) {
            for (ClassInfo coachInfo : trainSegment.getTrainTickets()) {
                // The AtomicInteger is a mutable counter, so it is put into the map once and then
                // increased in place. Example: segment A with 10 seats in a class and segment B
                // with 5 seats in the same class give a total of 15.
                AtomicInteger count = map.get(coachInfo.coachClass);
                if (count == null) {
                    count = new AtomicInteger();
                    map.put(coachInfo.coachClass, count);
                }
                count.addAndGet(coachInfo.seats.total);
            }
        }
        List<ClassInfo> coachInfo = new ArrayList<>();
        for (CoachClass coachClass : map.keySet()) {
            AtomicInteger count = map.get(coachClass);
            coachInfo.add(new ClassInfo(coachClass, count.get()));
        }
        // HashMap key order is unspecified, so sorting by coachClass gives a fixed display order.
        Collections.sort(coachInfo, BY_NAME_COMPARATOR);
        this.summaries = coachInfo;
    }

    @Override
    public int getCount() {
        // The extra row is the summary at position 0.
        return super.getCount() + 1;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Type 1 uses the summary layout and type 0 the train-row layout; because getViewTypeCount
        // returns 2, a recycled view is only reused for a row of its own type.
        int layoutRes = type == 1 ? R.layout.item_agent_tickets_info : R.layout.item_agent_train_info;
        convertView = AppContainer.inflateCached(this.inflater, convertView, parent, layoutRes);
        // The inflated view's tag is read as a ViewCache, and findView on it looks up the row's
        // children.
        ViewCache cache = (ViewCache) convertView.getTag();
        if (type == 1) {
            TextView ticketsInfo = (TextView) cache.findView(android.R.id.text1);
            ImageButton btnRefresh = (ImageButton) cache.findView(R.id.btn_refresh);
            List<ClassInfo> classes = this.summaries;
            StringBuilder classString = new StringBuilder();
            TicketFormatter.appendClassSpans(classes, classString, null);
            ticketsInfo.setText(classString.toString());
            btnRefresh.setOnClickListener(refreshClickListener);
        } else if (type == 0) {
            // Shifts by one because position 0 is the summary row.
            TrainSegment segment = getItem(position - 1);

            TextView trainName = (TextView) cache.findView(R.id.txt_train_name);
            TextView ticketsInfo = (TextView) cache.findView(R.id.txt_tickets_info);
            TextView travelInfo = (TextView) cache.findView(R.id.txt_travel_info);

            getContext();
            trainName.setText(TicketFormatter.formatTrip(segment.train));
            ticketsInfo.setText(TicketFormatter.buildBoldClasses(segment.getTrainTickets()));

            TravelInfo travel = segment.travelInfo;
            TelbevioApplication app = TelbevioApplication.instance;
            // Shows the trip as "<departure> >> <arrival> (<duration>)".
            travelInfo.setText(String.format(
                    "%s >> %s (%s)",
                    TicketFormatter.formatDateTime(
                            travel.departureTime),
                    TicketFormatter.formatDateTime(
                            travel.arrivalTime),
                    TicketFormatter.formatDuration(travel)
            ));
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public final View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RefreshListener listener = AgentTripsAdapter.this.listener;
            // The listener is cast to AgentDetailsFragment, so any other RefreshListener
            // implementation would throw here.
            if (listener != null) {
                ((AgentDetailsFragment) listener).refreshAgent();
            }
        }
    };

    /**
     * Orders by CoachClass.compareTo, not by any text name.
     */
    public static final Comparator<ClassInfo> BY_NAME_COMPARATOR = new Comparator<ClassInfo>() {
        @Override
        public int compare(ClassInfo lhs, ClassInfo rhs) {
            return lhs.coachClass.compareTo(rhs.coachClass);
        }
    };
}
