/*
 * Edits the optional filters of the AgentQuery passed in the arguments: train numbers to search or
 * to exclude, an exclude flag that is the inverse of isIncludeHyundai, a search-by-arrival date
 * and a notification email. onCreateView copies the query into the checkboxes and fields and only
 * then attaches the listeners. The arrival date is kept only in arrivalText's tag, and
 * getArrivalDate reads it. Every checkbox change and every date picked in the dialog ends in
 * updateViews, which shows or hides the email and arrival rows from the checkbox states. The
 * public fields expose the edited state, and prepareQuery writes it back into agentQuery.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import java.util.Calendar;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.time.CalendarUtils;
import app.ui.text.StringUtils;
import app.ui.text.date.ParcelableDate;
import app.util.AppContainer;
import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentQuery;

public class AgentAdvancedOptionsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	public CheckBox trainsToSearchCheck, trainsToExcludeCheck;
	public EditText trainsToSearchField, trainsToExcludeField;
	public CheckBox excludeIntercityPlusCheck;
	public CheckBox searchByArrivalCheck;
	public TextView arrivalText;
	public CheckBox sendEmailCheck;
	public FormEditText emailField;
	public View emailLayout;
	
	public AgentQuery agentQuery;
	
	/**
	 * Returns null until the query, the checkbox handler or the date dialog puts a date in the
	 * tag.
	 */
	public final ParcelableDate getArrivalDate() {
		return (ParcelableDate) arrivalText.getTag();
	}
	
	/**
	 * An email is needed only when notification by email is chosen.
	 */
	public boolean validateNotifyBy() {
		return !sendEmailCheck.isChecked() || emailField.testValidity();
	}

	/**
	 * Writes the options as shown into the query; an option left unchecked is cleared.
	 */
	public AgentQuery prepareQuery() {
		agentQuery.setTrains(trainsToSearchCheck.isChecked() ? trainsToSearchField.getText().toString() : null);
		agentQuery.setExcludeTrains(trainsToExcludeCheck.isChecked() ? trainsToExcludeField.getText().toString() : null);
		agentQuery.setIncludeHyundai(!excludeIntercityPlusCheck.isChecked());
		agentQuery.setDateBy(searchByArrivalCheck.isChecked() ? getArrivalDate() : null);
		agentQuery.setEmail(sendEmailCheck.isChecked() ? emailField.getText().toString() : null);
		return agentQuery;
	}

	public final void updateViews() {
		emailLayout.setVisibility(sendEmailCheck.isChecked() ? View.VISIBLE : View.GONE);
		arrivalText.setVisibility(searchByArrivalCheck.isChecked() ? View.VISIBLE : View.GONE);
		arrivalText.setText(TicketFormatter.formatDepartureTime(getActivity(), getArrivalDate(), false, false));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The date comes back as epoch milliseconds under "date". A value of 0 or a result other
		// than RESULT_OK leaves the current date unchanged.
		long dateLong = data.getLongExtra("date", 0);
		if (resultCode == Activity.RESULT_OK && dateLong != 0) {
			ParcelableDate date = new ParcelableDate(dateLong);
			arrivalText.setTag(ParcelableDate.fromDate(date));
			updateViews();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		// The search and exclude lists exclude each other. Checking one unchecks the other, which
		// calls this method again for that box with isChecked false, and that call only refreshes
		// the views.
		switch (buttonView.getId()) {
		case R.id.chk_trains_to_exclude:
			if (isChecked) {
				trainsToExcludeField.requestFocus();
				trainsToSearchCheck.setChecked(false);
			}
			break;
		case R.id.chk_trains_to_search:
			if (isChecked) {
				trainsToSearchField.requestFocus();
				trainsToExcludeCheck.setChecked(false);
			}
			break;
		// The first toggle with no date yet, on or off, seeds one: the query's departure date, or
		// now if it has none, plus one day. A departure on the 10th starts the arrival at the
		// 11th.
		case R.id.chk_search_by_arrival_time:
			if (getArrivalDate() == null) {
				ParcelableDate departure = agentQuery.getDate();
				if (departure == null) {
					departure = CalendarUtils.toDateTime(CalendarUtils.nowCalendar());
				}
				ParcelableDate date = CalendarUtils.addDays(departure, 1);
				arrivalText.setTag(ParcelableDate.fromDate(date));
			}
			break;
		case R.id.chk_send_email_notification:
			if (isChecked) {
				// Only an empty field is prefilled, from a logged-in user's stored profile, so an
				// address that was typed is never overwritten.
				if (emailField.getText().length() == 0) {
					ProfileStorage profileStorage = (ProfileStorage) AppContainer.getProfileStorage();
					if (profileStorage.isLoggedIn()) {
						UserProfile profile = profileStorage.load();
						if (profile != null) {
							emailField.setText(profile.email);
						}
					}
				}
				emailField.requestFocus();
			}
			break;
		}
		
		// Runs for every box, including excludeIntercityPlusCheck, which has no case of its own.
		updateViews();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.txt_arrival:
			ParcelableDate date = getArrivalDate();
			
			Calendar today = CalendarUtils.nowCalendar();
			// The picker starts at the current arrival date and allows today through 61 days
			// ahead. Request code 2 sends the pick to onActivityResult.
			DateDialogFragment dateDialog = DateDialogFragment.newInstance(R.string.title_arrival_date, date, today, CalendarUtils.addDays(today, 61));
			dateDialog.getArguments().putBoolean("before_prefix", true);
			dateDialog.setTargetFragment(this, 2);
			dateDialog.show(getActivity().getSupportFragmentManager(), "date");
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_agent_advanced_options, container, false);
		
		trainsToSearchCheck = (CheckBox) rootView.findViewById(R.id.chk_trains_to_search);
		trainsToExcludeCheck = (CheckBox) rootView.findViewById(R.id.chk_trains_to_exclude);
		trainsToSearchField = (EditText) rootView.findViewById(R.id.edt_trains_to_search);
		trainsToExcludeField = (EditText) rootView.findViewById(R.id.edt_trains_to_exclude);
		excludeIntercityPlusCheck = (CheckBox) rootView.findViewById(R.id.chk_exclude_intercity_plus);
		searchByArrivalCheck = (CheckBox) rootView.findViewById(R.id.chk_search_by_arrival_time);
		arrivalText = (TextView) rootView.findViewById(R.id.txt_arrival);
		
		sendEmailCheck = (CheckBox) rootView.findViewById(R.id.chk_send_email_notification);
		emailField = (FormEditText) rootView.findViewById(R.id.edt_email);
		emailLayout = rootView.findViewById(R.id.lay_email);
		
		// The query must be in the arguments. The views are filled from it before any listener is
		// attached, so these setChecked calls do not trigger onCheckedChanged.
		agentQuery = (AgentQuery) getArguments().getSerializable("AgentQuery");
		
		// Each checkbox is on exactly when its value is non-empty according to StringUtils.
		trainsToSearchCheck.setChecked(StringUtils.isNotEmpty(agentQuery.getTrains()));
		trainsToSearchField.setText(agentQuery.getTrains());
		
		trainsToExcludeCheck.setChecked(StringUtils.isNotEmpty(agentQuery.getExcludeTrains()));
		trainsToExcludeField.setText(agentQuery.getExcludeTrains());
		
		excludeIntercityPlusCheck.setChecked(!agentQuery.isIncludeHyundai());
		searchByArrivalCheck.setChecked(agentQuery.getDateBy() != null);
		
		sendEmailCheck.setChecked(StringUtils.isNotEmpty(agentQuery.getEmail()));
		emailField.setText(agentQuery.getEmail());
		
		trainsToExcludeCheck.setOnCheckedChangeListener(this);
		trainsToSearchCheck.setOnCheckedChangeListener(this);
		excludeIntercityPlusCheck.setOnCheckedChangeListener(this);
		searchByArrivalCheck.setOnCheckedChangeListener(this);
		sendEmailCheck.setOnCheckedChangeListener(this);
		
		arrivalText.setOnClickListener(this);
		
		// Each watcher turns typed dots into commas and keeps its checkbox in step with whether
		// the field has text.
		trainsToExcludeField.addTextChangedListener(new DecimalCommaWatcher(trainsToExcludeField, trainsToExcludeCheck));
		trainsToSearchField.addTextChangedListener(new DecimalCommaWatcher(trainsToSearchField, trainsToSearchCheck));
		
		// The tag is set before updateViews, which reads it to format the arrival text.
		arrivalText.setTag(agentQuery.getDateBy());
		
		updateViews();
		
		return rootView;
	}
	
	/**
	 * Rewrites '.' to ',' only in newly inserted text. onTextChanged marks the inserted range with
	 * the marker span, and afterTextChanged walks that range, so typing "12.3" leaves "12,3".
	 */
	class DecimalCommaWatcher implements TextWatcher {
		public final Object marker = new Object();
		public final EditText editText;
		public final CheckBox checkBox;
		
		public DecimalCommaWatcher(EditText editText, CheckBox checkBox) {
			this.editText = editText;
			this.checkBox = checkBox;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int start = s.getSpanStart(marker);
			int end = s.getSpanEnd(marker);

			// The watcher is removed while editing because replace() would otherwise call it
			// again.
			editText.removeTextChangedListener(this);
			
			// If no marker span is found, no inserted range was recorded, so the whole text is
			// scanned.
			if (start < 0) {
				start = 0;
				end = s.length();
			}
			
			for (int i = start; i < end; i++) {
				if (s.charAt(i) == '.') {
					s.replace(i, i + 1, ",");
				}
			}
			s.removeSpan(marker);
			
			editText.addTextChangedListener(this);
			
			// Typing checks the box and clearing the field unchecks it. Either change also runs
			// onCheckedChanged, which can uncheck the paired box.
			if (s.length() > 0) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Marks the count characters just inserted at start. A deletion has count 0, giving an
			// empty range, so nothing is rewritten.
			if (s instanceof Spannable) {
				((Spannable) s).setSpan(marker, start, start + count, 0);
			}
		}
		
	}
}
