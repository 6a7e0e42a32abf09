/*
 * Shows and edits a train search (origin, destination and departure date) backed by a
 * UserSelection passed in the fragment arguments. onCreate reads the arguments. onCreateView then
 * binds the views and fills a missing date or stations from the "user_selection" preferences, or
 * writes present ones back. Clicks open station pickers and a date dialog whose results return
 * through onActivityResult with request codes 0, 1 and 2, swap the stations, or start a search
 * that records the route among recent routes. The headless variant hides the search controls, and
 * saveSelection false turns off writes to the "user_selection" preferences.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.acra.ACRA;

import app.booking2.Station;
import app.booking2.TravelInfo;
import app.booking2.UserSelection;
import app.time.CalendarUtils;
import app.ui.text.date.ParcelableDate;
import app.util.DensityUtils;
import com.google.common.base.Joiner;
import app.route.RecentRoutesStore;
import app.route.SavedRoute;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.CitySelectionActivity;
import ua.com.telbevio.ui.QuickRoutesActivity;
import ua.com.telbevio.ui.TrainsListActivity;

public class SearchSelectionFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Fallback stations used by onCreateView when neither the selection nor the preferences supply
	 * a departure or arrival.
	 */
	public static final Station	defaultFrom = new Station(2200000);
	public static final Station	defaultTo = new Station(2218999);

	public TextView			fromView;
	public TextView			toView;
	public TextView			dateView;
	public TextView			searchView;
	public ImageButton		replaceCitiesView;
	public TextView			quickRoutesView;

	/**
	 * Creates a fragment with full controls; headless and saveSelection are not put in the
	 * arguments, so onCreate reads them as false and true.
	 */
	public static SearchSelectionFragment newInstance(UserSelection selection)
	{
		final SearchSelectionFragment fragment = new SearchSelectionFragment();

		final Bundle args = new Bundle();
		args.putParcelable("user_selection", selection);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Creates a fragment that hides the search, quick-routes, logo and caption views;
	 * saveSelection decides whether edits persist to preferences.
	 */
	public static SearchSelectionFragment newHeadlessInstance(UserSelection selection, boolean saveSelection)
	{
		final SearchSelectionFragment fragment = new SearchSelectionFragment();

		final Bundle args = new Bundle();
		args.putParcelable("user_selection", selection);
		args.putBoolean("headless", true);
		args.putBoolean("saveSelection", saveSelection);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Current search state; onActivityResult can replace it wholesale, so labels must be refreshed
	 * after each change.
	 */
	public UserSelection	selection;
	public boolean			headless;
	public boolean			saveSelection;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments are read without a null check, so the fragment must be created through one of
		// the factory methods.
		Bundle args = getArguments();

		selection = args.getParcelable("user_selection");
		headless = args.getBoolean("headless", false);
		saveSelection = args.getBoolean("saveSelection", true);
	}

	/**
	 * Update title of the selected origin and destination
	 */
	public final void updateLabels()
	{
		// A null station shows the placeholder prompt string instead of a name.
		Station from = selection.getDeparture();
		Station to = selection.getArrival();

		fromView.setText(from == null ? getString(R.string.txt_from) : from.getName());
		toView.setText(to == null ? getString(R.string.txt_to) : to.getName());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_search_selection, container, false);

		fromView = (TextView)root.findViewById(R.id.btn_from);
		toView = (TextView)root.findViewById(R.id.btn_to);
		dateView = (TextView)root.findViewById(R.id.btn_departure_date);
		searchView = (TextView)root.findViewById(R.id.btn_search);
		quickRoutesView = (TextView)root.findViewById(R.id.txt_quickroutes);

		fromView.setOnClickListener(this);
		toView.setOnClickListener(this);
		dateView.setOnClickListener(this);

		ParcelableDate departureDate = selection.getDate();
		dateView.setText(TicketFormatter.formatDeparture(getActivity(), departureDate, true));

		searchView.setOnClickListener(this);

		replaceCitiesView = (ImageButton)root.findViewById(R.id.btn_replace_cities);
		replaceCitiesView.setOnClickListener(this);

		DensityUtils.setClickListener(quickRoutesView, this);

		// Headless mode only hides views; the click listeners attached above stay in place.
		if (headless)
		{
			// hide elements
			searchView.setVisibility(View.GONE);
			quickRoutesView.setVisibility(View.GONE);
			root.findViewById(R.id.img_telbevio_logo).setVisibility(View.GONE);

			root.findViewById(R.id.txt_where).setVisibility(View.GONE);
			root.findViewById(R.id.txt_when).setVisibility(View.GONE);
		}

		// A departure time equal to UserSelection.NO_DATE means no date was chosen yet, so the
		// stored date is used instead; any other date is written back to preferences.
		if (departureDate.equals(UserSelection.NO_DATE))
		{
			// we are just starting to use UserSelection, fetch the values from Shared Preferences
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_selection", Context.MODE_PRIVATE);
			// A stored 0 means no date was saved, and tomorrow is used then.
			long millis = sharedPreferences.getLong("departure_date", 0L);

			Date date = millis == 0L ? CalendarUtils.tomorrow() : new Date(millis);

			// check date and adjust, if necessary
			Calendar today = CalendarUtils.nowCalendar();
			// Clamps to the same window the date dialog offers: a stored date 3 days ago becomes
			// now, one 75 days ahead becomes today plus 60 days; both checks test the original
			// tentativeDate.
			Calendar maxDate = CalendarUtils.addDays(today, 60);
			Calendar tentativeDate = CalendarUtils.toCalendar(date);

			if (tentativeDate.before(today))
			{
				date = new ParcelableDate(today.getTimeInMillis());
			}

			if (tentativeDate.after(maxDate))
			{
				date = CalendarUtils.toDateTime(maxDate);
			}

			// put date into the UserSelection
			TravelInfo travelInfo = selection.travelInfo;
			// TravelInfo is rebuilt with the same stations and only the date replaced.
			selection.travelInfo = new TravelInfo(travelInfo.departureStation, travelInfo.arrivalStation, date);

			updateDateLabel();
		}
		else
		{
			// A date already in the selection becomes the stored default for the next start.
			saveDepartureDate(departureDate);
			updateDateLabel();
		}

		// A missing departure triggers a reload of both station ids from preferences.
		if (selection.getDeparture() == null)
		{
			// we are just starting to use UserSelection, fetch the values from Shared Preferences
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_selection", Context.MODE_PRIVATE);

			// An id of 0 means nothing stored; the save methods write 0 for a null station, so a
			// cleared station also ends up here.
			int departureStationId = sharedPreferences.getInt("departure_id", 0);
			int arrivalStationId = sharedPreferences.getInt("arrival_id", 0);

			Station departure = departureStationId == 0 ? selection.getDeparture() : Station.findById(departureStationId);
			Station arrival = arrivalStationId == 0 ? selection.getArrival() : Station.findById(arrivalStationId);

			// Any station still null at this point falls back to the default stations.
			departure = departure == null ? defaultFrom : departure;
			arrival = arrival == null ? defaultTo : arrival;

			selection.setRoute(departure, arrival);
			updateLabels();
		}
		else
		{
			saveDepartureId(selection.getDeparture());
			saveArrivalId(selection.getArrival());

			updateLabels();
		}

		return root;
	}

	public final void updateDateLabel()
	{
		dateView.setText(TicketFormatter.formatDeparture(getActivity(), selection.getDate(), true));
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only RESULT_OK is handled; any other result code leaves the selection and labels
		// unchanged.
		switch (resultCode)
		{
			case Activity.RESULT_OK:

				// When the result carries no UserSelection, the current one is kept and still read
				// below.
				UserSelection tentative = data.getParcelableExtra("UserSelection");

				if (tentative != null)
				{
					selection = tentative;
				}

				// Request codes match those passed to startActivityForResult and setTargetFragment
				// in onClick.
				switch (requestCode)
				{
					case 0: // from
						fromView.setText(selection.getDeparture().getName());
						saveDepartureId(selection.getDeparture());
						break;

					case 1: // to
						toView.setText(selection.getArrival().getName());
						saveArrivalId(selection.getArrival());
						break;

					case 2: // date
						// Without a "date" extra the current date is reused; forTrip then builds a
						// fresh selection from the current stations and that date.
						long time = data.getLongExtra("date", selection.getDate().millis);
						Date date = new Date(time);
						selection = UserSelection.forTrip(selection.getDeparture(), selection.getArrival(), date);
						saveDepartureDate(date);
						updateDateLabel();
						break;
				}

				break;
		}
	}

	/**
	 * Stores the station id under "departure_id", or 0 for null, with a synchronous commit; does
	 * nothing when saveSelection is false.
	 */
	public final void saveDepartureId(Station station)
	{
		if (!saveSelection)
		{
			return;
		}

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_selection", Context.MODE_PRIVATE);

		sharedPreferences.edit().putInt("departure_id", station==null ? 0 : station.id).commit();

	}

	/**
	 * Same as saveDepartureId, but under "arrival_id".
	 */
	public final void saveArrivalId(Station station)
	{
		if (!saveSelection)
		{
			return;
		}

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_selection", Context.MODE_PRIVATE);

		sharedPreferences.edit().putInt("arrival_id", station==null ? 0 : station.id).commit();
	}

	/**
	 * Stores the date as epoch milliseconds, which onCreateView reads back and clamps.
	 */
	public final void saveDepartureDate(Date date)
	{
		if (!saveSelection)
		{
			return;
		}

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("user_selection", Context.MODE_PRIVATE);

		sharedPreferences.edit().putLong("departure_date", date.getTime()).commit();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch (id)
		{
			case R.id.txt_quickroutes:
			{
				FragmentActivity activity = getActivity();

				Intent intent = new Intent(activity, QuickRoutesActivity.class);
				startActivity(intent);
				break;
			}

			case R.id.btn_from:
			{
				FragmentActivity activity = getActivity();

				Intent intent = new Intent(activity, CitySelectionActivity.class);
				intent.putExtra("UserSelection", selection);
				// StationType 0 and 1 pair with request codes 0 and 1, which decide which label
				// and preference key onActivityResult updates.
				intent.putExtra("StationType", 0);

				startActivityForResult(intent, 0);
				break;
			}

			case R.id.btn_to:
			{
				FragmentActivity activity = getActivity();

				Intent intent = new Intent(activity, CitySelectionActivity.class);
				intent.putExtra("UserSelection", selection);
				intent.putExtra("StationType", 1);

				startActivityForResult(intent, 1);
				break;
			}

			case R.id.btn_replace_cities:
			{
				// swap departure and arrival, keeping the date
				selection.travelInfo = new TravelInfo(selection.getArrival(), selection.getDeparture(), selection.travelInfo.departureTime);

				// Both ids are written in one edit so the stored pair is swapped together.
				if (saveSelection)
				{
					SharedPreferences sharedPreferences = getActivity()
						.getSharedPreferences("user_selection", Context.MODE_PRIVATE);

					Station departure = selection.getDeparture();
					Station arrival = selection.getArrival();

					int departureId = departure == null ? 0 : departure.id;
					int arrivalId = arrival == null ? 0 : arrival.id;

					sharedPreferences.edit().putInt("departure_id", departureId).putInt("arrival_id", arrivalId).commit();
				}

				updateLabels();
			}
			break;

			case R.id.btn_departure_date:
			{
				ParcelableDate departureDate = selection.getDate();

				// The dialog allows now through today plus 60 days, the same window onCreateView
				// clamps stored dates to.
				Calendar minDate = CalendarUtils.nowCalendar();
				Calendar maxDate = CalendarUtils.addDays(minDate, 60);

				DateDialogFragment fragment = DateDialogFragment.newInstance(
					R.string.title_departure_date,
					departureDate,
					minDate,
					maxDate);

				// Request code 2 routes the picked date to the date case of onActivityResult.
				fragment.setTargetFragment(this, 2);
				fragment.show(getActivity().getSupportFragmentManager(), "date");
			}

				break;

			case R.id.btn_search:
			{
				Station departure = selection.getDeparture();
				Station arrival = selection.getArrival();

				// No search runs for a missing station or for identical departure and arrival.
				if (departure == null || arrival == null || departure.equals(arrival))
				{
					return;
				}

				FragmentActivity activity = getActivity();

				// add current route to list of recent routes

				RecentRoutesStore store = new RecentRoutesStore(activity);

				SavedRoute currentRoute = new SavedRoute(0, departure.id, arrival.id);

				// Duplicates are matched with SavedRoute.equals, so the loop below removes every
				// earlier copy before the route goes to the front.
				List<SavedRoute> recentRoutes = store.loadRecentRoutes();

				// remove all instances of current route

				while (recentRoutes.contains(currentRoute))
				{
					recentRoutes.remove(currentRoute);
				}

				// now add it to the beginning

				recentRoutes.add(0, currentRoute);

				// save recent routes

				SharedPreferences.Editor editor = store.context.getSharedPreferences("recent_routes", Context.MODE_PRIVATE).edit();

				for (int i = 0; i < 20; i++)
				{
					if (i < recentRoutes.size())
					{
						editor.putString(
							String.valueOf(i + 1),
							Joiner
								.on(',')
								.join(recentRoutes.get(i).departure, recentRoutes.get(i).arrival));
					}
					else
					{
						editor.remove(String.valueOf(i + 1));
					}
				}

				editor.commit();

				// making the request for trains

				FragmentActivity parent = getActivity();

				final UserSelection userSelection = selection;

				// Attaches the selection's string form to ACRA crash reports before the trains
				// list opens.
				ACRA.getErrorReporter().putCustomData("userSelection", String.valueOf(userSelection));

				Intent intent = new Intent(parent, TrainsListActivity.class);
				intent.putExtra("UserSelection", userSelection);
				startActivity(intent);
			}
				break;

			default:

				// Unknown view ids are only logged.
				Log.e("UI", "Can't find onClick() handler for " + v);
		}

	}

}
