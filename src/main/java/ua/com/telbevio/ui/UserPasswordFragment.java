/*
 * Lets the user either change the password by entering the old one, or set a new one with a
 * restore key, and then passes the entered values to the hosting UserActivity. onCreateView picks
 * the mode from the "password_restore" argument, hides the field that mode does not use and builds
 * passwordInputs. onClick then validates that array before reading the fields. The field
 * references and passwordRestore are only set once onCreateView has run, so onClick depends on
 * that order.
 */
package ua.com.telbevio.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.Validator;

import com.andreabaccega.widget.FormEditText;

import app.util.AppContainer;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.booking2.Session;
import app.booking2.UserSelection;

import ua.com.telbevio.R;

public class UserPasswordFragment extends Fragment implements View.OnClickListener{
    public FormEditText oldPasswordInput;
    public FormEditText newPasswordInput;
    public FormEditText repeatPasswordInput;
    public FormEditText restoreKeyInput;
    /**
     * Holds the three fields for the current mode; onClick validates only these, so the hidden
     * field is never checked.
     */
    public FormEditText[] passwordInputs;
    public boolean passwordRestore;

    public UserPasswordFragment(){}

    /**
     * Stores the session, selection and close intent as arguments so they survive re-creation of
     * the fragment. It sets neither "email" nor "password_restore", so a fragment built here shows
     * the stored profile's email and opens in change mode, because a missing boolean reads as
     * false.
     */
    public static UserPasswordFragment newInstance(Session session, UserSelection userSelection, Intent onClose) {
        UserPasswordFragment frg = new UserPasswordFragment();

        Bundle args = new Bundle();
        args.putParcelable("session", session);
        args.putParcelable("user_selection", userSelection);
        args.putParcelable("forward_to", onClose);

        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                boolean allValid = true;
                for (FormEditText vet : passwordInputs) {
                    // testValidity comes before the && so every field runs its check and shows its
                    // own error even after an earlier field failed; with the operands swapped, the
                    // fields after the first failure would be skipped.
                    allValid = vet.testValidity() && allValid;
                }
                if (allValid) {
                    String newPassword = newPasswordInput.getText().toString();
                    // This ties the fragment to UserActivity as its host; under any other activity
                    // the save button throws ClassCastException.
                    UserActivity act = (UserActivity) getActivity();
                    if (passwordRestore) {
                        String restoreKey = restoreKeyInput.getText().toString();
                        act.restorePassword(restoreKey, newPassword);
                    } else {
                        String oldPassword = oldPasswordInput.getText().toString();
                        act.changePassword(oldPassword, newPassword);
                    }
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_password, container, false);

        v.findViewById(R.id.btn_save).setOnClickListener(this);

        TextView txtAccount = (TextView) v.findViewById(R.id.txt_account);
        inflater.getContext();
        Bundle args = getArguments();
        String email = args.getString("email");
        // Falls back to the saved profile when no email argument was given; if no profile is
        // stored either, the account label is set to null and shows as empty.
        if (email == null) {
            ProfileStorage profileStorage = (ProfileStorage) AppContainer.getProfileStorage();
            UserProfile pp = profileStorage.load();
            email = pp == null ? null : pp.email;
        }
        txtAccount.setText(email);

        oldPasswordInput = (FormEditText) v.findViewById(R.id.edt_old_password);
        restoreKeyInput  = (FormEditText) v.findViewById(R.id.edt_restore_key);
        newPasswordInput = (FormEditText) v.findViewById(R.id.edt_new_password);
        repeatPasswordInput = (FormEditText) v.findViewById(R.id.edt_repeat_password);

        passwordRestore = getArguments().getBoolean("password_restore");
        if (passwordRestore) {
            // restore password with a restore key
            passwordInputs = new FormEditText[] { restoreKeyInput, newPasswordInput, repeatPasswordInput };
            // INVISIBLE rather than GONE keeps the hidden field's space, so the remaining rows
            // stay where the layout puts them.
            oldPasswordInput.setVisibility(View.INVISIBLE);
            v.findViewById(R.id.txt_old_password).setVisibility(View.INVISIBLE);
        } else {
            // change password
            passwordInputs = new FormEditText[] { oldPasswordInput, newPasswordInput, repeatPasswordInput };
            restoreKeyInput.setVisibility(View.INVISIBLE);
            v.findViewById(R.id.txt_restore_key).setVisibility(View.INVISIBLE);
        }

        return v;
    }

    /**
     * Compares the repeat field with the new password field found under the same parent view, so
     * both fields must sit in one container in the layout. The match is exact and case-sensitive,
     * and two empty fields count as equal.
     */
    public static class RepeatValidator extends Validator {

        public RepeatValidator(String customErrorMessage) {
            super(customErrorMessage);
        }

        @Override
        public boolean isValid(EditText et) {
            View parent = (View) et.getParent();
            EditText newPasswordInput = (EditText) parent.findViewById(R.id.edt_new_password);
            String newPassword = newPasswordInput.getText().toString();
            String currentPassword = et.getText().toString();
            return currentPassword.equals(newPassword);
        }
    }
}
