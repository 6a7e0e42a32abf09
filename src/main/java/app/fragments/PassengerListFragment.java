/*
 * Shows a list of passengers from which the user must pick exactly requiredCount, and offers an
 * edit mode for editing or removing entries. newInstance packs the count and both lists into
 * arguments, onCreate reads them into the fields, and onCreateView builds one row per passenger
 * through populatePassengers. Every later change, whether a removal or a mode switch from the
 * options menu, rebuilds all rows through refreshPassengers. Row clicks change selectedPassengers
 * directly and report to the host activity, which onAttach requires to implement
 * PassengerListener.
 */
package app.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.passenger.Passenger;
import app.util.DensityUtils;
import com.google.common.collect.Lists;
import ua.com.telbevio.R;

public class PassengerListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Host activity, set in onAttach and cleared in onDetach; every callback checks it for null,
	 * so clicks arriving while detached are dropped.
	 */
	public PassengerListener listener;

	/**
	 * Exact selection size that Done requires, and the cap that row clicks enforce.
	 */
	public int requiredCount;
	/**
	 * Rows carry these objects as view tags, so removal uses List.remove(Object) and matches by
	 * equals.
	 */
	public List<Passenger> passengers;
	/**
	 * Row clicks never push its size past requiredCount.
	 */
	public List<Passenger> selectedPassengers;

	/**
	 * False shows checkbox rows for selecting; true shows the edit layout, where the name opens
	 * editing and the checkbox removes. Toggled from the options menu.
	 */
	public boolean editMode;

	public interface PassengerListener {

		void onPassengerEdit(Passenger passenger);

		void onPassengerRemoved(Passenger passenger);

		void onAddPassenger();

		void onSelectionChanged(Collection<Passenger> selectedPassengers);

	}

	/**
	 * Values go into the arguments Bundle so they survive fragment recreation; onCreate reads them
	 * back under the same keys.
	 */
	public static PassengerListFragment newInstance(int requiredCount, Collection<Passenger> passengers,
												final Collection<Passenger> selected) {
		PassengerListFragment fragment = new PassengerListFragment();
		Bundle args = new Bundle();

		args.putInt("required_count", requiredCount);
		args.putParcelableArrayList("passengers", Lists.newArrayList(passengers));
		args.putParcelableArrayList("selected", Lists.newArrayList(selected));

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_done: {
				// With requiredCount 3 and two selected, an info dialog with the plural text for 3
				// tickets appears and the screen stays open.
				if (selectedPassengers.size() != requiredCount) {
					final Resources r = getResources();
					final String message = getString(R.string.txt_named_ticket_alert,
							r.getQuantityString(R.plurals.txt_ticket, requiredCount, requiredCount));
					// getDimension returns pixels, matching MessageDialogFragment, which applies
					// the size with COMPLEX_UNIT_PX.
					final float textSize = getResources().getDimension(R.dimen.text_size_medium);

					MessageDialogFragment fragment = MessageDialogFragment.newInstance(
							message, MessageDialogFragment.DialogStyle.INFO);
					// These setters write into the dialog's arguments, so they must follow
					// newInstance, which creates them.
					fragment.setGravity(Gravity.CENTER_HORIZONTAL);
					fragment.setFontSize(textSize);
					// commitAllowingStateLoss lets the dialog be added even after the activity
					// saved its state.
					getFragmentManager().beginTransaction()
							.add(fragment, "alert").commitAllowingStateLoss();
				} else {
					getActivity().onBackPressed();
				}
			}

			break;
		}
	}

	/**
	 * Edit mode checkbox handler: drops the passenger from both lists, rebuilds the rows so its
	 * row disappears, then tells the host.
	 */
	class RemovePassengerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Passenger passenger = (Passenger) view.getTag();

			passengers.remove(passenger);
			selectedPassengers.remove(passenger);

			refreshPassengers();

			if (listener != null) {
				listener.onPassengerRemoved(passenger);
			}
		}

	}

	class EditPassengerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Passenger passenger = (Passenger) view.getTag();

			if (listener != null) {
				listener.onPassengerEdit(passenger);
			}
		}

	}

	/**
	 * Select mode handler, attached to both the whole row and its checkbox, each tagged with the
	 * same passenger.
	 */
	class SelectPassengerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// findViewById also matches the view itself, so a direct checkbox click yields the
			// checkbox, which has already toggled itself; only a row click needs a manual toggle,
			// or the user's click would be undone.
			Checkable checkbox = (Checkable) view.findViewById(R.id.chk_passenger);
			if (view != checkbox) {
				checkbox.toggle();
			}

			Passenger passenger = (Passenger) view.getTag();

			if (checkbox.isChecked()) {
				// With requiredCount 2 and two chosen, checking a third row unchecks it again and
				// returns without changing the list or notifying the host.
				if (selectedPassengers.size() >= requiredCount) {
					checkbox.setChecked(false);
					return;
				}
				selectedPassengers.add(passenger);
			} else {
				selectedPassengers.remove(passenger);
			}

			if (listener != null) {
				listener.onSelectionChanged(Lists.newArrayList(selectedPassengers));
			}
		}

	}

	class AddPassengerClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			PassengerListener listener = PassengerListFragment.this.listener;
			if (listener != null) {
				listener.onAddPassenger();
			}
		}

	}

	/**
	 * Appends rows without clearing parent, so callers must clear it first, as refreshPassengers
	 * does. One listener of each kind serves all rows, since each reads its passenger from the
	 * clicked view's tag.
	 */
	public final void populatePassengers(LayoutInflater inflater, ViewGroup parent) {
		SelectPassengerClickListener selectPassengerClickListener =
				new PassengerListFragment.SelectPassengerClickListener();
		EditPassengerClickListener editPassengerClickListener =
				new PassengerListFragment.EditPassengerClickListener();
		RemovePassengerClickListener removePassengerClickListener =
				new PassengerListFragment.RemovePassengerClickListener();

		for (Passenger currentPassenger: passengers) {
			View root = inflater.inflate(editMode ?
				R.layout.passenger_checkbox_edit : R.layout.passenger_checkbox, parent, false);
			TextView passengerNameTv = (TextView) root.findViewById(R.id.txt_passenger);
			View checkBox = root.findViewById(R.id.chk_passenger);

			if (editMode) {
				passengerNameTv.setOnClickListener(editPassengerClickListener);
				passengerNameTv.setTag(currentPassenger);
			} else {
				root.setOnClickListener(selectPassengerClickListener);
				root.setTag(currentPassenger);
			}

			// In edit mode the checkbox acts as a remove button, so its checked state is left
			// alone.
			if (!editMode) {
				((Checkable) checkBox).setChecked(selectedPassengers.contains(currentPassenger));
			}

			passengerNameTv.setText(TicketFormatter.formatLabel(currentPassenger));
			// The checkbox gets its own tag because a direct click hands the checkbox, not the
			// row, to the handler.
			checkBox.setOnClickListener(editMode ? removePassengerClickListener : selectPassengerClickListener);
			checkBox.setTag(currentPassenger);
			parent.addView(root);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time when the host cannot receive callbacks.
		if (!(activity instanceof PassengerListener)) {
			final String message = activity.getClass().getName() + " must implement "
					+ PassengerListener.class.getName();
			throw new IllegalStateException(message);
		}

		listener = (PassengerListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requiredCount = getArguments().getInt("required_count");

		List<Passenger> p = getArguments().getParcelableArrayList("passengers");
		List<Passenger> sp = getArguments().getParcelableArrayList("selected");

		passengers = p == null ? Collections.<Passenger>emptyList() : p;
		selectedPassengers = sp == null ? new ArrayList<Passenger>() : sp;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_passengers, container, false);
		final AddPassengerClickListener addPassengerClickListener = new AddPassengerClickListener();
		TextView addPassengerTv = (TextView) root.findViewById(R.id.txt_add_passenger);
		DensityUtils.setClickListener(addPassengerTv, addPassengerClickListener);
		populatePassengers(inflater, (ViewGroup) root.findViewById(R.id.lay_passengers));

		// The edit/select menu is offered only when at least one passenger exists.
		setHasOptionsMenu(!passengers.isEmpty());

		View doneButton = root.findViewById(R.id.btn_done);
		doneButton.setOnClickListener(this);

		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (editMode) {
			inflater.inflate(R.menu.menu_fragment_passenger_edit, menu);
		} else {
			inflater.inflate(R.menu.menu_fragment_passenger_select, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both items switch editMode and rebuild every row, since each row's layout and listeners
		// depend on the mode.
		switch (item.getItemId()) {
			case R.id.btn_edit:
				editMode = true;
				getActivity().supportInvalidateOptionsMenu();
				refreshPassengers();
				return true;
			case R.id.btn_done:
				editMode = false;
				getActivity().invalidateOptionsMenu();
				refreshPassengers();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	/**
	 * Needs the view from onCreateView, as getView() is dereferenced directly.
	 */
	public final void refreshPassengers() {
		View root = getView();
		ViewGroup parent = (ViewGroup) root.findViewById(R.id.lay_passengers);
		parent.removeAllViews();
		populatePassengers(getActivity().getLayoutInflater(), parent);
	}

}
