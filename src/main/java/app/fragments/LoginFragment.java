/*
 * A login form with email and password fields, whose actions are carried out by the hosting
 * UserActivity. Sign-in runs field.testValidity() on every field and calls login only if all of
 * them return true. The register note and the register menu item both call showUserInfo, the registration
 * form, and the remind-password link passes the typed email to askEmail. newInstance packs session, user
 * selection and a forward intent into the arguments.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import app.booking2.Session;
import app.booking2.UserSelection;
import app.util.DensityUtils;
import android.support.v7.app.AppCompatActivity;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.UserActivity;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public FormEditText emailField;
    public FormEditText passwordField;

    public FormEditText[] formFields;

    public static LoginFragment newInstance(Session session, UserSelection usel, Intent forwardTo) {
        LoginFragment fragment = new LoginFragment();

        Bundle args = new Bundle();
        args.putParcelable("session", session);
        args.putParcelable("user_selection", usel);
        args.putParcelable("forward_to", forwardTo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signin:
                boolean valid = true;

                // testValidity() is placed before &&, so it runs for every field even after one returns
                // false. Swapping the operands would skip the remaining fields.
                for (FormEditText field : formFields) {
                    valid = field.testValidity() && valid;
                }

                // Reached only when every field returned true.
                if (valid) {
                    String email = emailField.getText().toString();
                    String password = passwordField.getText().toString();

                    // The host must be a UserActivity, or this cast throws.
                    UserActivity activity = (UserActivity) getActivity();
                    activity.login(email, password);
                }

                break;
            // The register note and the register menu item both lead to the registration form.
            case R.id.txt_login_note_2:
                ((UserActivity) getActivity()).showUserInfo();

                break;
            case R.id.txt_remind_password:
                // Sends the email text as typed, without running the field checks, so it may be
                // empty.
                String email = emailField.getText().toString();

                ((UserActivity) getActivity()).askEmail(email);

                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_login, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_login, container, false);

        emailField = (FormEditText) view.findViewById(R.id.edt_email);
        passwordField = (FormEditText) view.findViewById(R.id.edt_password);

        formFields = new FormEditText[]{
            emailField, passwordField
        };

        view.findViewById(R.id.btn_signin).setOnClickListener(this);

        TextView registerNote = (TextView) view.findViewById(R.id.txt_login_note_2);
        TextView remindPassword = (TextView) view.findViewById(R.id.txt_remind_password);

        DensityUtils.setClickListener(registerNote, this);

        DensityUtils.setClickListener(remindPassword, this);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // The hosting activity must be an l, or this cast throws ClassCastException.
        TextView title = (TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.txt_actionbar_title);
        title.setText(R.string.title_login);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_register:
                UserActivity activity = (UserActivity) getActivity();
                activity.showUserInfo();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
