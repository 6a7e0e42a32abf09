/*
 * Shows the list of bookings passed in the arguments under "list", together with a Bundle of
 * deadlines under "times". The deadlines are copied into a map for BookingListAdapter, which looks
 * them up by reservation id. Tapping a row opens BookingSummaryActivity with that booking.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import app.ui.text.date.ParcelableDate;
import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;
import ua.com.telbevio.ui.BookingSummaryActivity;

public class BookingsListFragment extends BaseListFragment {

    @SuppressWarnings({"LawOfDemeter", "unchecked"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bookings_list, container, false);
        final ArrayList<BookingInfo> bookingInfos = getArguments().getParcelableArrayList("list");
        // Both argument entries must be present; timers is iterated without a null check.
        final Bundle timers = getArguments().getBundle("times");
        final Map<String, ParcelableDate> timersMap = com.google.common.collect.Maps.newHashMap();
        // Each key is copied as is, and countdowns appear only for keys equal to a booking's
        // reservation id.
        for (String key : timers.keySet()) {
            timersMap.put(key, timers.getParcelable(key));
        }

        setListAdapter(new BookingListAdapter(getActivity(), bookingInfos, timersMap));

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The adapter holds BookingInfo items, so the item can be cast directly.
        final BookingInfo bookingInfo = (BookingInfo) getListAdapter().getItem(position);

        FragmentActivity activity = getActivity();
        Intent intent = new Intent(activity, BookingSummaryActivity.class);
        // Passed under "BookingInfo", the same extra key that payment uses.
        intent.putExtra("BookingInfo", bookingInfo);
        startActivity(intent);
    }

}
