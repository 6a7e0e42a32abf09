/*
 * Runs one server request named by the intent, shown in a RequestFragment that fills the screen.
 * The endpoint, parameters, Session and UserSelection come from intent extras. When a UserToken
 * extra is given, its value is the parameter name under which the stored auth key is added. The
 * fragment is built only when none was restored, so re-creation reuses the existing one.
 */
package ua.com.telbevio.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.request.ApiRequest.ApiEndpoint;
import app.fragments.BaseActivity;
import app.fragments.RequestFragment;

import app.util.AppContainer;

import ua.com.telbevio.R;

public class ServerRequestActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_only);

		FragmentManager fm = getSupportFragmentManager();

		RequestFragment request = (RequestFragment) fm.findFragmentById(R.id.frg_content);
		if (request == null) {
			Session session = getIntent().getParcelableExtra("Session");
			UserSelection userSelection = getIntent().getParcelableExtra("UserSelection");
			Bundle params = getIntent().getBundleExtra("RequestParams");
			ApiEndpoint call = getIntent().getParcelableExtra("RequestAction");
			String userTokenKey = getIntent().getStringExtra("UserToken");

			if (userTokenKey != null) {
				ProfileStorage profileStorage = (ProfileStorage) AppContainer.getProfileStorage();
				UserProfile userProfile = profileStorage.load();
				String authKey = userProfile.authKey;
				// RequestParams must be present when UserToken is set, since the key is written
				// into that bundle; a UserToken of "auth_key" adds the profile's key under
				// "auth_key".
				params.putString(userTokenKey, authKey);
			}

			request = RequestFragment.newInstance(session, userSelection, call, params,
					R.string.txt_loading);
			fm.beginTransaction()
					.add(R.id.frg_content, request)
					.commit();
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		Drawable bg = getResources().getDrawable(R.drawable.bg_action_bar);
		actionBar.setBackgroundDrawable(bg);
		// The title view is inflated but given no text, so the bar shows an empty custom title.
		TextView customTitle = (TextView) LayoutInflater.from(this)
				.inflate(R.layout.actionbar_title_centered, null);
		actionBar.setCustomView(customTitle,
				new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
