/*
 * Shows a web page in a WebViewFragment with the navigation tabs below it. The address comes from
 * the intent's data, and the offline address, background colour and title resource come from its
 * extras. The back key and the action bar's up button both go to the shared NavigationManager
 * instead of the default back stack. When a new intent reaches a running instance, onNewIntent
 * swaps in a fresh WebViewFragment built from that intent.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import app.util.LogTag;

import app.fragments.BaseActivity;
import app.fragments.NavigationManager;
import app.fragments.WebViewFragment;

import ua.com.telbevio.R;

public class WebActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        NavigationManager.INSTANCE.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);

        // Registers this activity with NavigationManager and keeps whichever tab is already
        // active.
        NavigationManager.INSTANCE.setActivity(this, NavigationManager.INSTANCE.activeTab, true);

        FragmentManager frgMgr = getSupportFragmentManager();

        WebViewFragment wv = (WebViewFragment) frgMgr.findFragmentById(R.id.frg_content);

        // The fragment manager restores both fragments after a configuration change, so they are
        // added only on a first start; adding them again would stack duplicates in the containers.
        if (wv == null) {
            Uri offlineUri = getIntent().getParcelableExtra("OfflineUri");
            // Black is used when the caller sets no BgColor.
            int bgColor = getIntent().getIntExtra("BgColor", Color.BLACK);
            wv = WebViewFragment.newInstance(getIntent().getData(), offlineUri, bgColor);

            frgMgr.beginTransaction()
                    .add(R.id.frg_content, wv)
                    .add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment())
                    .commit();
        }

        // The "Title" extra carries a string resource id, not the text itself.
        String title = getString(getIntent().getIntExtra("Title", 0));

        ActionBar actionBar = getSupportActionBar();
        // These flags replace all current display options, so the standard title flag is cleared
        // and only the centred custom view below shows the title.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));

        LayoutInflater li = LayoutInflater.from(this);
        TextView textView = (TextView) li.inflate(R.layout.actionbar_title_centered, null);
        textView.setText(title);

        actionBar.setCustomView(textView, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));

        LogTag.start("onCreate ").append(WebActivity.class.getSimpleName()).toString();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        LogTag.start("onNewIntent ").append(WebActivity.class.getSimpleName()).toString();

        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);

        Uri offlineUri = intent.getParcelableExtra("OfflineUri");
        int bgColor = intent.getIntExtra("BgColor", Color.BLACK);

        FragmentManager frgMgr = getSupportFragmentManager();
        WebViewFragment wv = WebViewFragment.newInstance(intent.getData(), offlineUri, bgColor);

        WebViewFragment oldFragment = (WebViewFragment) frgMgr
                .findFragmentById(R.id.frg_content);
        // add is used when no content fragment exists yet and replace otherwise, so the container
        // always ends up holding only the new page.
        if (oldFragment == null) {
            frgMgr.beginTransaction()
                    .add(R.id.frg_content, wv)
                    .commit();
        } else {
            frgMgr.beginTransaction()
                    .replace(R.id.frg_content, wv)
                    .commit();
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button behaves exactly like the back key and is consumed here.
        if ( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
