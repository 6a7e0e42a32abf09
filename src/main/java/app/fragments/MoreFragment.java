/*
 * Shows a fixed menu of account, FAQ, language and about entries and opens the matching screen
 * when one is tapped. onCreateView lists every MoreItem through MoreAdapter. onListItemClick
 * starts an activity or the language dialog. onActivityResult gets that dialog's answer under
 * request code 0. When the language has changed, every tab stack in NavigationManager is emptied and
 * saved, and then the home screen is restarted.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import app.account.ProfileStorage;
import app.util.AppContainer;
import ua.com.telbevio.R;
import ua.com.telbevio.ui.UserActivity;
import ua.com.telbevio.ui.WebActivity;

public class MoreFragment extends BaseListFragment {
	
	/**
	 * The declaration order is the order shown in the list, and stringRes is the label the adapter
	 * displays.
	 */
	enum MoreItem {
		MY_ACCOUNT(R.string.txt_my_account),
		FAQ(R.string.txt_faq),
		LANGUAGE(R.string.txt_language),
		ABOUT(R.string.txt_about);
		
		public final int stringRes;
		
		private MoreItem(int stringRes) {
			this.stringRes = stringRes;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				// A missing "changed" extra counts as no change, so nothing restarts.
				boolean langChanged = data.getBooleanExtra("changed", false);
				if (langChanged) {
					NavigationManager navigator = NavigationManager.INSTANCE;
					// Stacks are cleared in place rather than removed, so every tab key stays
					// present.
					for (NavigationManager.Tab tab : navigator.backstacks.keySet()) {
						navigator.backstacks.get(tab).clear();
					}
					Intent startMain = AppContainer.homeIntent(getActivity());
					// CLEAR_TOP together with finish() drops this activity, so the screens are
					// rebuilt with the new language.
					startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(startMain);
					getActivity().finish();
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_more, container, false);
		
		setListAdapter(new MoreAdapter(getActivity(), Arrays.asList(MoreItem.values())));
		
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Context context = getActivity();
		MoreItem item = (MoreItem) l.getItemAtPosition(position);
		
		switch (item) {
		case MY_ACCOUNT:
			Intent activityIntent = new Intent(context, UserActivity.class);
			activityIntent.putExtra("UserScreen", (Parcelable) UserScreen.PROFILE);

			// A user who is not logged in gets the register screen instead, with the profile
			// intent carried under "ForwardIntent".
			ProfileStorage storage = (ProfileStorage) AppContainer.getProfileStorage();
			if (!storage.isLoggedIn()) {
				Intent loginIntent = new Intent(context, UserActivity.class);
				loginIntent.putExtra("UserScreen", (Parcelable) UserScreen.REGISTER);
				loginIntent.putExtra("ForwardIntent", activityIntent);
				
				activityIntent = loginIntent;
			}

			startActivity(activityIntent);
			break;
		case ABOUT:
			String aboutUrl = context.getString(R.string.url_about);
			Intent intent = new Intent(context, WebActivity.class);
			intent.setData(Uri.parse(aboutUrl));
			// The online address goes in as data, with an offline address and a title resource as
			// extras; FAQ below builds the same intent.
			intent.putExtra("OfflineUri", Uri.parse(context.getString(R.string.url_offline_about)));
			intent.putExtra("Title", R.string.title_about);
			startActivity(intent);
			break;
		case FAQ:
			String faqUrl = context.getString(R.string.url_faq);
			intent = new Intent(context, WebActivity.class);
			intent.setData(Uri.parse(faqUrl));
			intent.putExtra("OfflineUri", Uri.parse(context.getString(R.string.url_offline_faq)));
			intent.putExtra("Title", R.string.title_faq);
			startActivity(intent);
			break;
		case LANGUAGE:
			getActivity();
			LanguageDialogFragment dialog = LanguageDialogFragment.newInstance();
			// Request code 0 routes the dialog's result to onActivityResult above.
			dialog.setTargetFragment(this, 0);
			dialog.show(getActivity().getSupportFragmentManager(), "lang");
			break;
		}
	}
}
