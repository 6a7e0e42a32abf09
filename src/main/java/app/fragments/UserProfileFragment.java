/*
 * Displays the stored account's email, name and phone, and routes its two buttons to the hosting
 * activity, which must be a UserActivity. The profile is loaded from storage each time the view is
 * created. The session, selection and forward intent given to newInstance are kept in the
 * arguments under their own keys.
 */
package app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Intent;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.util.AppContainer;
import app.booking2.Session;
import app.booking2.UserSelection;

import ua.com.telbevio.R;
import ua.com.telbevio.ui.UserActivity;

public class UserProfileFragment extends Fragment implements View.OnClickListener {
  public static UserProfileFragment newInstance(Session session, UserSelection userSelection, Intent forward) {
    UserProfileFragment fragment = new UserProfileFragment();
    Bundle args = new Bundle();
    // These keys are capitalized names, unlike the lowercase keys RegistrationFragment uses, so
    // any reader must use these exact strings.
    args.putParcelable("Session", session);
    args.putParcelable("UserSelection", userSelection);
    args.putParcelable("ForwardIntent", forward);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_signout -> {
        UserActivity owner = (UserActivity) getActivity();
        // Sign-out here only asks the activity to show a confirmation; nothing is cleared in this
        // fragment.
        owner.showLogoutConfirm();
        break;
      }
      case R.id.btn_change_password -> {
        UserActivity owner = (UserActivity) getActivity();
        owner.showPasswordFragment();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_user_profile, container, false);

    // The cast requires the container to supply a ProfileStorage.
    ProfileStorage profileStorage = (ProfileStorage) AppContainer.getProfileStorage();
    UserProfile profile = profileStorage.load();

    TextView emailView = (TextView) root.findViewById(R.id.txt_profile_email);
    TextView nameView = (TextView) root.findViewById(R.id.txt_profile_name);
    TextView phoneView = (TextView) root.findViewById(R.id.txt_profile_phone);
    emailView.setText(profile.email);
    nameView.setText(profile.name);
    phoneView.setText(profile.phone);

    View btnSignout = root.findViewById(R.id.btn_signout);
    btnSignout.setOnClickListener(this);

    View btnChangePassword = root.findViewById(R.id.btn_change_password);
    btnChangePassword.setOnClickListener(this);

    return root;
  }
}
