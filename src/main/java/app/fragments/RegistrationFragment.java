/*
 * Shows the registration form, with email, name, and a phone number split into a country-code
 * spinner and a local part, and hands validated input to the hosting activity. That activity must
 * be a UserActivity, because each action casts to it. onCreateView wires the fields and prefills
 * the name from the first passenger of the passed selection. onClick validates and submits, while
 * both the note text and the sign-in menu item return to the user info screen.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import app.booking2.Session;
import app.booking2.UserSelection;
import app.passenger.Passenger;
import app.util.DensityUtils;

import ua.com.telbevio.R;
import ua.com.telbevio.ui.UserActivity;

public class RegistrationFragment extends BaseFragment implements View.OnClickListener {
  public FormEditText emailField;
  public FormEditText nameField;
  public FormEditText phoneField;
  /**
   * These fields are validated together on submit. They are only filled in onCreateView, so
   * onClick relies on the view having been created.
   */
  public FormEditText[] formFields;
  public Spinner phoneCodeSpinner;

  public static RegistrationFragment newInstance(
      Session session,
      UserSelection userSelection,
      Intent forwardTo
  ) {
    RegistrationFragment result = new RegistrationFragment();
    Bundle args = new Bundle();
    args.putParcelable("session", session);
    args.putParcelable("user_selection", userSelection);
    args.putParcelable("forward_to", forwardTo);
    result.setArguments(args);
    return result;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.txt_registration_note_4 -> {
        UserActivity owner = (UserActivity) getActivity();
        owner.returnToUserInfo();
        break;
      }
      case R.id.btn_register -> {
        boolean valid = true;
        // Using &= instead of && calls testValidity on every field, even after one has already
        // failed.
        for (FormEditText formEditText : formFields) {
          valid &= formEditText.testValidity();
        }
        if (valid) {
          String email = emailField.getText().toString();
          String name = nameField.getText().toString();
          // The code and the local part are joined with no separator, so a selected "+380" and a
          // typed "501234567" give "+380501234567".
          String phone = phoneCodeSpinner.getSelectedItem() + phoneField.getText().toString();

          UserActivity owner = (UserActivity) getActivity();
          owner.register(email, name, phone);
        }
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_fragment_register, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_user_registration, container, false);

    emailField = (FormEditText) root.findViewById(R.id.edt_email);
    phoneField = (FormEditText) root.findViewById(R.id.edt_phone);
    nameField = (FormEditText) root.findViewById(R.id.edt_name);

    Bundle args = getArguments();
    UserSelection userSelection = args.getParcelable("user_selection");
    // A missing selection or an empty passenger list leaves the name blank. Otherwise the first
    // passenger's formatted label is used.
    nameField.setText((userSelection == null || userSelection.getPassengers().isEmpty())
        ? "" : TicketFormatter.formatLabel((Passenger) userSelection.getPassengers().iterator().next()));

    formFields = new FormEditText[]{emailField, nameField, phoneField};

    View button = root.findViewById(R.id.btn_register);
    button.setOnClickListener(this);

    View cancel = root.findViewById(R.id.txt_registration_note_4);
    DensityUtils.setClickListener((TextView) cancel, this);

    Context ctx = inflater.getContext();
    String[] codesData = ctx.getResources().getStringArray(R.array.country_codes);
    ArrayAdapter<String> codesAdapter = new ArrayAdapter<String>(ctx, R.layout.phonecode_spinner_item, codesData);
    codesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    // getPosition returns -1 when the default code is not in the array.
    int uaCodeIndex = codesAdapter.getPosition(ctx.getString(R.string.default_country_code));

    phoneCodeSpinner = (Spinner) root.findViewById(R.id.spin_phone_code);
    phoneCodeSpinner.setAdapter(codesAdapter);
    phoneCodeSpinner.setSelection(uaCodeIndex);

    // Without this, onCreateOptionsMenu is not called and the sign-in item never appears.
    setHasOptionsMenu(true);

    // Assumes an AppCompatActivity whose action bar uses a custom view containing
    // txt_actionbar_title.
    TextView title = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView()
        .findViewById(R.id.txt_actionbar_title);
    title.setText(R.string.title_registration);

    return root;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Consumed here. Any other item falls through to the default handling.
      case R.id.btn_signin -> {
        UserActivity owner = (UserActivity) getActivity();
        owner.returnToUserInfo();
        return true;
      }
      default -> {
        return super.onOptionsItemSelected(item);
      }
    }
  }
}
