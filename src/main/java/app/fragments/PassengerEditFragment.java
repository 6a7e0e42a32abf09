/*
 * Shows a form for a passenger's first and last name plus an optional child-ticket birthday, and
 * hands the result to the hosting activity. Arguments from newInstance supply the departure time
 * and, when editing, the passenger; without one the shared EMPTY_PASSENGER fills the form. The
 * birthday lives in a field that the date dialog, the child checkbox and the save button all read
 * or change, and updateBirthdayView redraws it. Saving validates the name fields, builds a new
 * Passenger and calls the activity's PassengerEditListener with the old passenger when editing, or
 * null when adding.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import java.util.Calendar;
import java.util.Date;

import app.passenger.Passenger;
import app.time.CalendarUtils;
import app.ui.text.date.ParcelableDate;
import ua.com.telbevio.R;

/**
 * Фрагмент для добавления нового пассажира или редактирования учетных данных существующего.
 */
public class PassengerEditFragment extends BaseFragment {
    /** Обработчик событий фрагмента. */
    public PassengerEditListener listener;
    /** Редактируемый пассажир или пустой пассажир для добавления нового. */
    public Passenger passenger;

    /** Поле ввода имени. */
    public FormEditText firstNameField;
    /** Поле ввода фамилии. */
    public FormEditText lastNameField;
    /** Переключатель детского билета. */
    public CheckBox childCheckBox;
    /** Разделитель поля дня рождения. */
    public View divider;
    /** Дата дня рождения пассажира. */
    public ParcelableDate birthday;
    /** Поле отображения даты дня рождения. */
    public TextView birthdayView;
    /** Кнопка добавления пассажира в список. */
    public Button addButton;
    /** Дата отправки. */
    public ParcelableDate departureDate;
    /** Список корректируемых полей формы. */
    public FormEditText[] formFields;
    /** Признак редактирования пассажира. */
    public boolean editing;

    /** Пустой пассажир для показа формы. */
    public static final Passenger EMPTY_PASSENGER = new Passenger("", "", "",
            Passenger.EMPTY_BIRTHDAY);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // show the selected bithday
        if (resultCode != Activity.RESULT_OK) {
            // Any result other than RESULT_OK leaves the birthday unchanged; requestCode is not
            // consulted.
            return;
        }

        // Without a "date" extra the current birthday is kept, so the view is only redrawn.
        long date = data.getLongExtra("date", birthday.millis);

        birthday = new ParcelableDate(date);
        // A returned date means the child section must stay visible, hence true.
        updateBirthdayView(getActivity(), true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement PassengerEditListener; any other activity fails at
        // attach time with IllegalStateException.
        if (activity instanceof PassengerEditListener) {
            listener = (PassengerEditListener) activity;
        } else {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement " + PassengerEditListener.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle params = getArguments();
        // Arguments must come from newInstance; the departure is stored as epoch milliseconds and
        // wrapped for the age checks.
        long departure = params.getLong("departure");
        departureDate = new ParcelableDate(departure);

        passenger = params.getParcelable("passenger");

        // A null passenger means adding: the form starts from EMPTY_PASSENGER and a save reports
        // no edited passenger.
        if (passenger == null) {
            editing = false;
            passenger = EMPTY_PASSENGER;
        } else {
            editing = true;
        }

        birthday = passenger.birthday;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passengers_edit, container,
                false);

        lastNameField = (FormEditText) view.findViewById(R.id.edt_last_name);
        firstNameField = (FormEditText) view.findViewById(R.id.edt_first_name);

        childCheckBox = (CheckBox) view.findViewById(R.id.chk_child_ticket);
        divider = view.findViewById(R.id.divider);
        birthdayView = (TextView) view.findViewById(R.id.txt_birthday);

        addButton = (Button) view.findViewById(R.id.btn_add_passenger);

        birthdayView.setOnClickListener(new BirthdayClickListener());
        childCheckBox.setOnClickListener(new ChildTicketClickListener());
        addButton.setOnClickListener(new SaveClickListener());

        // Only the two name fields are validated on save; the birthday is not part of this array.
        formFields = new FormEditText[] {
                lastNameField,
                firstNameField
        };

        lastNameField.setText(passenger.lastName);
        firstNameField.setText(passenger.firstName);

        // The child box starts checked only when the stored birthday makes the passenger eligible
        // for the departure date, which in turn decides whether the birthday row is shown.
        childCheckBox.setChecked(
                Passenger.isEligible(departureDate, passenger.birthday));

        addButton.setText(editing ? R.string.btn_edit_passenger_save
                : R.string.btn_add_passenger_save);

        // The birthday row's visibility follows the checkbox state just set.
        updateBirthdayView(inflater.getContext(), childCheckBox.isChecked());

        return view;
    }

    @Override
    public void onDetach() {
        // Dropping the listener on detach turns a late save click into a no-op instead of reaching
        // the old activity.
        listener = null;
        super.onDetach();
    }

    /**
     * Создание фрагмента редактирования пассажира.
     * 
     * @param passengerToEdit пассажир из списка или {@code null}, если это создание нового
     * @param departureDateTime дата отправления
     * @return новый фрагмент для создания пассажира
     */
    public static Fragment newInstance(Passenger passengerToEdit, Date departureDateTime) {
        Fragment fragment = new PassengerEditFragment();

        Bundle args = new Bundle();
        args.putParcelable("passenger", passengerToEdit);
        // departureDateTime must be non-null; only its millisecond time is stored.
        args.putLong("departure", departureDateTime.getTime());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Оновление представления поля дня рождения.
     * 
     * @param context контекст для форматирования
     * @param showBirthday отображать блок дня рожднения
     */
    public final void updateBirthdayView(Context context, boolean showBirthday) {
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when the
        // child box toggles.
        int dividerVisiblity = showBirthday ? View.VISIBLE : View.INVISIBLE;
        divider.setVisibility(dividerVisiblity);
        birthdayView.setVisibility(dividerVisiblity);

        // The formatted date appears only for an eligible birthday; any other birthday shows the
        // txt_edit_birthday prompt instead.
        if (Passenger.isEligible(departureDate, birthday)) {
            birthdayView.setText(getString(R.string.txt_birthday,
                    TicketFormatter.formatBirthday(context, birthday)));
        } else {
            birthdayView.setText(getString(R.string.txt_birthday,
                    getString(R.string.txt_edit_birthday)));
        }
    }

    /**
     * Обработчик нажатия на корректировку даты дня рождения пассажира.
     */
    class BirthdayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The picker range is derived from the departure date D: the earliest allowed birthday
            // is D minus 14 years plus one day, the latest is D minus 6 years.
            Date now = departureDate;
            Calendar date = CalendarUtils.toCalendar(now);
            Calendar minDate = CalendarUtils.addYears(date, -14);
            minDate = CalendarUtils.addDays(minDate, 1);
            Calendar maxDate = CalendarUtils.addYears(date, -6);

            BaseFragment fragment = PassengerEditFragment.this;
            Date oldDate = birthday;
            DateDialogFragment dialog = new DateDialogFragment();
            Bundle args = new Bundle();
            // The dialog opens at the current birthday and bounds the choice with the two limits
            // above, in epoch milliseconds.
            args.putLong("date", oldDate.getTime());
            args.putLong("min_date", minDate.getTimeInMillis());
            args.putLong("max_date", maxDate.getTimeInMillis());
            dialog.setArguments(args);
            dialog.setTargetFragment(fragment, 2);
            dialog.show(getActivity().getSupportFragmentManager(), "date");
        }
    }

    /**
     * Обработчик нажатия на кнопку добавления.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean isValid = true;
            for (FormEditText field : formFields) {
                // The validity call comes first so every field is tested and shows its error, even
                // after an earlier field has failed.
                isValid = field.testValidity() && isValid;
            }

            if (isValid) {
                String firstNameValue = firstNameField.getText().toString();
                String lastNameValue = lastNameField.getText().toString();

                // The new Passenger keeps the edited one's patronymic (a new one has none) and
                // gets the current birthday, which is EMPTY_BIRTHDAY if the child box was cleared.
                Passenger added = new Passenger(
                        firstNameValue,
                        lastNameValue,
                        editing ? passenger.patronymic : "",
                        birthday
                );

                if (listener != null) {
                    // When editing, the passenger given in the arguments is passed as the second
                    // argument; when adding, null.
                    listener.onPassengerSaved(added, editing ? passenger : null);
                }
            }
        }
    }

    /**
     * Обработчик событий нажатия на чекбокс детского билета.
     */
    class ChildTicketClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A click on the checkbox itself has already toggled it; a click from any other view
            // toggles it here, so both paths end in the same state.
            if (view != childCheckBox) {
                childCheckBox.toggle();
            }

            if (!childCheckBox.isChecked()) {
                // Unchecking discards the chosen birthday, so a later save carries EMPTY_BIRTHDAY.
                birthday = Passenger.EMPTY_BIRTHDAY;
            }

            updateBirthdayView(getActivity(), childCheckBox.isChecked());
        }
    }

    /**
     * Обработчик событий фрагмента.
     */
    public interface PassengerEditListener {
        /**
         * Вызывается при сохранении пассажира.
         * 
         * @param added добавленный пассажир
         * @param edited отредактированный пассажир или {@code null}
         */
        void onPassengerSaved(Passenger added, Passenger edited);
    }
}
