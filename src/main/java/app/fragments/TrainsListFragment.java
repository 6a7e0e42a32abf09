/*
 * Shows the trains passed in the "list" argument, with a footer link to the agent edit screen. A
 * tap on a row's QR icon comes back through onToggled and opens an info dialog. Choosing a train
 * writes it and its travel info into the "user_selection" argument, then starts the coaches screen
 * with the "session" argument. All three arguments must be present.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.booking2.TrainSegment;
import app.booking2.TravelInfo;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.util.AppContainer;
import app.util.DensityUtils;
import ua.com.telbevio.R;

public class TrainsListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, ToggleListener {
    @Override
    public void onToggled(boolean eticketAvailable) {
        // The message depends on whether the tapped train offers an e-ticket.
        int msg = eticketAvailable ? R.string.alert_eticket_possible : R.string.alert_eticket_not_available;
        MessageDialogFragment f = MessageDialogFragment.newInstance(msg, MessageDialogFragment.DialogStyle.INFO);
        f.setGravity(Gravity.CENTER_HORIZONTAL);
        // The dialog is shown with an empty tag.
        f.show(getFragmentManager(), "");
    }

    @Override
    public void onClick(View view) {
        // Reached through this fragment's View.OnClickListener role, which onCreateView passes to
        // DensityUtils.setClickListener together with the footer link.
        Intent agentEditIntent = AppContainer.newAgentEditIntent(getActivity());
        startActivity(agentEditIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trains_list, container, false);

        ListView list = (ListView) view.findViewById(R.id.lst_trains);

        View footerView = inflater.inflate(R.layout.item_trains_footer, null);

        TextView agentLink = (TextView) footerView.findViewById(R.id.txt_agent_link);
        DensityUtils.setClickListener(agentLink, this);

        // The footer is added before setAdapter, which ListView requires on older platform
        // versions.
        list.addFooterView(footerView);

        Bundle arguments = getArguments();
        // Fails with NullPointerException if the fragment was created without arguments.
        ArrayList<TrainSegment> trainsInfos = arguments.getParcelableArrayList("list");

        TrainsAdapter adapter = new TrainsAdapter(getActivity(), trainsInfos, this);

        list.setAdapter(adapter);

        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        TrainSegment segment = (TrainSegment) adapter.getItemAtPosition(position);

        // The footer was added with addFooterView(View), whose item data is null, so taps on it
        // stop here.
        if (segment == null) {
            return;
        }

        TravelInfo travelInfo = segment.travelInfo;

        // The selection from arguments is filled in place before it goes into the intent.
        UserSelection usel = getArguments().getParcelable("user_selection");
        usel.train = segment.train;
        usel.travelInfo = travelInfo;

        Session session = getArguments().getParcelable("session");

        Intent coachesIntent = AppContainer.coachesIntent(getActivity(), session, usel);

        startActivity(coachesIntent);
    }

}
