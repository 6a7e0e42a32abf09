/*
 * Shows saved routes in a list, one TextView row per route, with the text built by
 * TicketFormatter.formatRange.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.route.SavedRoute;
import ua.com.telbevio.R;

public class RouteListAdapter extends ArrayAdapter<SavedRoute> {

    public final LayoutInflater inflater;

    public RouteListAdapter(Context context, List<SavedRoute> routes) {
        super(context, 0, routes);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Inflates a row only when none can be recycled.
        if (view == null) {
            view = inflater.inflate(R.layout.item_saved_route, parent, false);
        }

        // The cast assumes the root of the item_saved_route layout is itself a TextView.
        final TextView textView = (TextView) view;
        SavedRoute route = getItem(position);
        final Context context = getContext();
        textView.setText(
                TicketFormatter.formatRange(route)
        );

        return view;
    }
}
