/*
 * Shows saved routes passed in the arguments under "routes". Tapping a route builds a
 * UserSelection for that departure and arrival with no date, records it as custom data in the ACRA
 * error reporter, and opens HomeActivity with it.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.acra.ACRA;

import app.booking2.Station;
import app.booking2.UserSelection;
import app.route.SavedRoute;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.HomeActivity;

public class RoutesFragment extends BaseListFragment {

    @SuppressWarnings("LawOfDemeter")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        final View view = inflater.inflate(R.layout.fragment_my_routes, container, false);
        final Context context = inflater.getContext();
        // The list must be present in the arguments under "routes".
        final ArrayList<SavedRoute> routes = getArguments().getParcelableArrayList("routes");

        setListAdapter(new RouteListAdapter(context, routes));

        return view;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final SavedRoute route = (SavedRoute) getListAdapter().getItem(position);

        // Stations are rebuilt from the saved route's fields for the new selection.
        final Station departure = new Station(route.departure);
        final Station arrival = new Station(route.arrival);
        // NO_DATE leaves the travel date unchosen for the user to pick.
        final UserSelection userSelection = UserSelection.forTrip(
                departure, arrival, UserSelection.NO_DATE
        );

        FragmentActivity activity = getActivity();
        String msg = String.valueOf(userSelection);
        // Attached to later crash reports, so a failure after this tap shows which selection was
        // made.
        ACRA.getErrorReporter().putCustomData("userSelection", msg);

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("UserSelection", userSelection);
        // CLEAR_TOP removes activities above an existing HomeActivity, and SINGLE_TOP hands it the
        // intent instead of creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
