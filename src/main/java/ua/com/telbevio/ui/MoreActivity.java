package ua.com.telbevio.ui;

import a.b.e.a.a_2;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.fragments.BaseActivity;
import app.client.core.ui.MoreFragment;
import app.fragments.TabNavigator;

import ua.com.telbevio.R;

/**
 * The More tab screen, with its content and nav bar added only on first creation.
 */
public class MoreActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        TabNavigator.instance.goBack(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_with_navbar);
        TabNavigator tabNavigator = TabNavigator.instance;
        tabNavigator.setActivity(this, tabNavigator.activeTab, true);

        MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentById(R.id.frg_content);

        // After a restore the fragments already exist, so adding them again would duplicate them.
        if (moreFragment == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frg_content, new MoreFragment())
                    .add(R.id.frg_navigation, tabNavigator.new NavBarFragment())
                    .commit();
        }

        CharSequence title = getString(R.string.title_more);

        a_2 actionBar = j();
        // Display-option flags passed to the action bar; the other screens use 22.
        actionBar.a(18);
        actionBar.a(getResources().getDrawable(R.drawable.bg_action_bar));

        TextView titleView = (TextView) LayoutInflater.from(MoreActivity.this).inflate(
                R.layout.actionbar_title_centered, null);
        titleView.setText(title);
        actionBar.a(titleView, new a_2.a_3(19));

        String logMessage = "onCreate " + MoreActivity.class.getSimpleName();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String logMessage = "onNewIntent " + MoreActivity.class.getSimpleName();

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
