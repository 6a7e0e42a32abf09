/*
 * Lets the user pick a departure or arrival city and returns the choice to the caller. The
 * StationType extra picks the role: the title shows departure for 0 and arrival for anything else.
 * onCitySelected takes the UserSelection extra from the starting intent, replaces the matching
 * station in its TravelInfo, and sets it as RESULT_OK data before navigating back through
 * NavigationManager.
 */
package ua.com.telbevio.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import app.booking2.Station;
import app.booking2.TravelInfo;
import app.booking2.UserSelection;
import app.fragments.BaseActivity;
import app.fragments.CitySelectionFragment;
import app.fragments.NavigationManager;

import ua.com.telbevio.R;

public class CitySelectionActivity extends BaseActivity
implements CitySelectionFragment.CitySelectionListener
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_with_navbar);
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment());
    CitySelectionFragment csFragment = new CitySelectionFragment();
    // Set before the commit so the fragment's selections reach onCitySelected.
    csFragment.mSelectionListener = this;
    transaction.replace(R.id.frg_content, csFragment)
        .commit();
    NavigationManager.INSTANCE.setActivity(this, NavigationManager.INSTANCE.activeTab, false);
    Intent intent = getIntent();
    // Defaults to 0 when the extra is absent, which selects the departure title.
    int station = intent.getIntExtra("StationType", 0);
    String title = getString(station == 0? R.string.title_departure_city: R.string.title_arrival_city);
    // Title
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_CUSTOM
        | ActionBar.DISPLAY_HOME_AS_UP
        | ActionBar.DISPLAY_SHOW_HOME);
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
    LayoutInflater inflater = LayoutInflater.from(this);
    TextView titleView = (TextView) inflater.inflate(R.layout.actionbar_title_centered, null);
    titleView.setText(title);
    actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.LEFT));
    String message = "onCreate " + CitySelectionActivity.class.getSimpleName();
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    String message = "onNewIntent " + CitySelectionActivity.class.getSimpleName();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    // The up arrow enabled by DISPLAY_HOME_AS_UP goes back the same way as the back key.
    case android.R.id.home:
      NavigationManager.INSTANCE.goBack(this);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }
  
// CitySelectionListener
  public void onCitySelected(Station station)
  {
    Intent data = getIntent();
    UserSelection ticketInfo = (UserSelection) data.getParcelableExtra("UserSelection");
    int anotherStation = data.getIntExtra("StationType", 0);
    // 0 replaces the departure station and 1 the arrival; any other value returns the selection
    // unchanged.
    if (anotherStation == 0) {
      TravelInfo travel = ticketInfo.travelInfo;
      // TravelInfo is rebuilt, keeping the other station and the departure time.
      ticketInfo.travelInfo = new TravelInfo(station, travel.arrivalStation, travel.departureTime);
    } else if (anotherStation == 1) {
      TravelInfo travel = ticketInfo.travelInfo;
      ticketInfo.travelInfo = new TravelInfo(travel.departureStation, station, travel.departureTime);
    }
    Intent travelInfo = new Intent();
    travelInfo.putExtra("UserSelection", ticketInfo);
    // The caller reads the updated selection from the UserSelection extra of this result.
    setResult(Activity.RESULT_OK, travelInfo);
    NavigationManager.INSTANCE.goBack(this);
  }
  
  @Override
  public void onBackPressed()
  {
    NavigationManager.INSTANCE.goBack(this);
  }
}
