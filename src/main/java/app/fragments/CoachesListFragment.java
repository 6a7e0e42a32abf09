/*
 * Lists the coaches passed in the "list" argument, with a footer link to the agent edit screen.
 * Choosing a coach fills the UserSelection from arguments with coach, class, price and ticket
 * mode. It then starts ServerRequestActivity for the CAR_SEATS endpoint, passing the car id and,
 * when a real session exists, its id. The "list", "session" and "user_selection" arguments must
 * all be present.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.acra.ACRA;

import app.booking2.ClassInfo;
import app.booking2.Coach;
import app.booking2.CoachClass;
import app.booking2.CoachSelection;
import app.booking2.Session;
import app.booking2.TicketType;
import app.booking2.UserSelection;
import app.request.ApiRequest;
import app.util.AppContainer;
import app.util.DensityUtils;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.ServerRequestActivity;

public class CoachesListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /** Starts the server request screen for the chosen coach */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        CoachSelection selection = (CoachSelection) adapter.getItemAtPosition(position);

        // A footer tap yields null item data and is ignored.
        if (selection == null) {
            return;
        }

        Session session = getArguments().getParcelable("session");
        UserSelection usel = getArguments().getParcelable("user_selection");

        usel.coach = selection.coach;

        ClassInfo classInfo = selection.details;

        usel.coachClass = classInfo.coachClass;
        usel.price = classInfo.price;

        // Picks e-ticket mode when the chosen class allows it, and plain purchase otherwise.
        if (classInfo.ticketTypes.contains(TicketType.ETICKET)) {
            usel.mode = TicketType.ETICKET;
        } else {
            usel.mode = TicketType.BUY;
        }

        FragmentActivity activity = getActivity();

        ACRA.getErrorReporter().putCustomData("userSelection", String.valueOf(usel));

        Coach coach = usel.coach;
        CoachClass coachClass = usel.coachClass;

        Bundle bundle = new Bundle();
        // The coach's id becomes the request's car_id parameter.
        bundle.putInt("car_id", coach.id);

        ApiRequest.ApiEndpoint endpoint = ApiRequest.ApiEndpoint.CAR_SEATS;

        Intent intent = new Intent(activity, ServerRequestActivity.class);

        // Adds session_id only for a real session, one that is neither null nor Session.EMPTY.
        // Otherwise the parameters carry car_id alone.
        if (session != Session.EMPTY && session != null) {
            bundle.putString("session_id", session.value);
        }

        intent.putExtra("UserSelection", usel);
        intent.putExtra("RequestParams", bundle);
        // The cast selects putExtra(String, Parcelable), so the endpoint must be Parcelable at
        // runtime.
        intent.putExtra("RequestAction", (Parcelable) endpoint);
        // If a ServerRequestActivity is already in the task, the activities above it are closed
        // and that instance receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coaches_list, container, false);

        ListView list = (ListView) view.findViewById(R.id.lst_coaches);

        ArrayList<CoachSelection> coaches = getArguments().getParcelableArrayList("list");

        View footerView = inflater.inflate(R.layout.item_trains_footer, null);

        TextView agentLink = (TextView) footerView.findViewById(R.id.txt_agent_link);
        DensityUtils.setClickListener(agentLink, new BookingClickListener());

        list.addFooterView(footerView);

        CoachesAdapter adapter = new CoachesAdapter(getActivity(), coaches);

        list.setAdapter(adapter);

        list.setOnItemClickListener(this);

        return view;
    }

    /**
     * Opens the agent edit screen, just as TrainsListFragment does for its footer.
     */
    private class BookingClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent agentEditIntent = AppContainer.newAgentEditIntent(getActivity());
            startActivity(agentEditIntent);
        }
    }
}
