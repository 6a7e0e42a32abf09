/*
 * Shows train search results for the journey passed in the launching intent. showTrainSearch turns
 * the intent's UserSelection into request arguments and puts a train search RequestFragment in the
 * content area; that fragment reports back through onResult or handleErrors. onResult parses the
 * returned XML and swaps in a TrainsListFragment plus navigation tabs. A parse failure or a
 * service error leaves the request fragment in place, and a known error also gets an agent link
 * footer. userSelection is set by each search and read when its results arrive.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppContainer;
import app.booking2.ApiError;
import app.booking2.Session;
import app.booking2.Station;
import app.booking2.TrainListParser;
import app.booking2.TrainSearchResult;
import app.booking2.UserSelection;
import app.fragments.BaseActivity;
import app.fragments.RequestFragment;
import app.fragments.NavigationManager;
import app.fragments.TrainsListFragment;
import app.request.ApiRequest;
import app.request.StringResult;
import app.ui.text.date.ParcelableDate;
import app.time.DateUtils;
import app.util.DensityUtils;
import app.xml.XmlParseException;

import java.util.ArrayList;
import java.util.Collection;

import org.acra.ACRA;

import ua.com.telbevio.R;

public class TrainsListActivity extends BaseActivity
    implements RequestFragment.ResultListener, RequestFragment.ErrorHandler {

  /**
   * String resources whose text, compared with the service error text, marks an error as known in
   * handleErrors.
   */
  public static final int[] errorMessages =
  { R.string.err_no_tickets_available
  , R.string.err_no_required_compartment
  , R.string.err_no_lower_seats
  , R.string.err_online_booking_barred
  };

  public UserSelection userSelection;
  public final TrainListParser trainsParser = new TrainListParser();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_with_navbar);
    NavigationManager.INSTANCE.setActivity(this, NavigationManager.Tab.BUY_TICKETS, true);
    Intent intent = getIntent();
    showTrainSearch(intent);
    String logMessage = "onCreate " + TrainsListActivity.class.getSimpleName();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // A new intent only restarts the search when it carries the SessionReset flag; otherwise the
    // current results stay. A restarting intent is kept, so onResult reads its flag.
    if (intent.getBooleanExtra("SessionReset", false)) {
      setIntent(intent);
      showTrainSearch(intent);
    }
    String logMessage = "onNewIntent " + TrainsListActivity.class.getSimpleName();
  }

  @Override
  public void onBackPressed() {
    // Back and the home button both go through NavigationManager, so the tab back stacks decide
    // where to go.
    NavigationManager.INSTANCE.goBack(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      NavigationManager.INSTANCE.goBack(this);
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

  @Override
  public void onResult(ApiRequest.ApiEndpoint endpoint, StringResult requestResult) {
    String xml = requestResult.data;
    TrainSearchResult parseResult = null;
    XmlParseException exception = null;
    try {
      // The parser's result is cast to TrainSearchResult; a parse error is reported silently and
      // kept in exception so the branch below can show it.
      parseResult = (TrainSearchResult) trainsParser.parse(xml);
      parseResult.toString();
    } catch (XmlParseException e) {
      exception = e;
      ACRA.getErrorReporter().handleSilentException(
          new XmlParseException("Failed to parse Trains XML", e));
    }
    if (exception == null) {

      Intent intent = getIntent();
      // A session-reset search re-registers this activity with the navigator on its current tab
      // once; clearing the extra stops later results from doing it again.
      if (intent.getBooleanExtra("SessionReset", false)) {
        intent.putExtra("SessionReset", false);
        NavigationManager navigator = NavigationManager.INSTANCE;
        navigator.setActivity(this, navigator.activeTab, true);
      }
      setActionBarTitle(getString(R.string.title_trains_found));
      FragmentManager fm = getSupportFragmentManager();
      Session session = parseResult.getSession();
      UserSelection userSelection = this.userSelection;
      Collection trains = parseResult.getItems();
      Fragment fragment = new TrainsListFragment();
      Bundle arguments = new Bundle();
      arguments.putParcelable("session", session);
      arguments.putParcelable("user_selection", userSelection);
      // The collection is copied into an ArrayList because a Bundle only takes parcelable lists as
      // ArrayList.
      arguments.putParcelableArrayList("list", new ArrayList<>(trains));
      fragment.setArguments(arguments);
      // commitAllowingStateLoss lets the swap go ahead even when the result arrives after the
      // activity has saved its state.
      fm.beginTransaction().
          replace(R.id.frg_content, fragment).
          replace(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment()).
          commitAllowingStateLoss();
    } else {
      // On a parse failure the title is blanked and the exception is shown by the request fragment
      // still in the content area.
      setActionBarTitle("");
      RequestFragment contentFragment =
          (RequestFragment) getSupportFragmentManager().findFragmentById(R.id.frg_content);
      contentFragment.showException(exception);
    }
  }

  @Override
  public boolean handleErrors(ApiRequest.ApiEndpoint endpoint, Collection<ApiError> errors) {
    setActionBarTitle("");
    // An empty error collection counts as known; otherwise the text AppContainer.errorText builds
    // must equal one of errorMessages exactly, e.g. text equal to err_no_lower_seats is known
    // while any other wording is not.
    boolean known = errors.isEmpty();

    if (!errors.isEmpty()) {
      String errorMsg = AppContainer.errorText(this, errors).toString();
      for (int messageRes : errorMessages) {
        if (errorMsg.equals(getString(messageRes))) {
          known = true;
          break;
        }
      }
    }
    // For a known error an agent link footer is added to the lay_hint frame of the content
    // fragment's view; tapping it opens the agent edit screen.
    if (known) {
      RequestFragment contentFragment =
          (RequestFragment) getSupportFragmentManager().findFragmentById(R.id.frg_content);
      LayoutInflater inflater = LayoutInflater.from(this);
      View agentLinkView = inflater.inflate(R.layout.item_trains_footer, null);
      TextView link = (TextView) agentLinkView.findViewById(R.id.txt_agent_link);
      DensityUtils.setClickListener(link, new AgentLinkListener());
      FrameLayout container = (FrameLayout) contentFragment.getView().findViewById(
          R.id.lay_hint);
      container.addView(agentLinkView);
    }
    // false is returned in every case, known error or not.
    return false;
  }

  /**
   * Puts a centered custom title view on the action bar with home-as-up, and shows the bar again
   * after showTrainSearch hid it.
   */
  public final void setActionBarTitle(String title) {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
            | ActionBar.DISPLAY_SHOW_HOME);
    actionBar.setBackgroundDrawable(
        getResources().getDrawable(R.drawable.bg_action_bar));
    LayoutInflater inflater = LayoutInflater.from(this);
    TextView text = (TextView) inflater.inflate(R.layout.actionbar_title_centered, null);
    text.setText(title);
    actionBar.setCustomView(text, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
    actionBar.show();
  }

  public final void showTrainSearch(Intent intent) {
    userSelection = intent.getParcelableExtra("UserSelection");
    Station from = userSelection.getDeparture();
    Station to = userSelection.getArrival();
    ParcelableDate date = userSelection.getDate();

    Bundle arguments = new Bundle();
    arguments.putInt("from", from.id);
    arguments.putInt("to", to.id);
    // Date and time come from the same ParcelableDate: e.g. 14:30 gives time_from "14:30", while
    // exactly midnight leaves time_from out of the request.
    arguments.putString("date", DateUtils.format(date, "dd-MM-yyyy"));
    String timeFrom = DateUtils.format(date, "HH:mm");
    if (!timeFrom.equals("00:00"))
      arguments.putString("time_from", timeFrom);

    FragmentManager fm = getSupportFragmentManager();
    // Any navigation tab fragment is removed while the search runs; onResult puts a new one back.
    Fragment tabframe = fm.findFragmentById(R.id.frg_navigation);
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.frg_content,
        RequestFragment.newInstance(ApiRequest.ApiEndpoint.SEARCH_TRAINS, arguments));
    if (tabframe != null)
      ft.remove(tabframe);
    ft.commit();

    // The action bar stays hidden until onResult or handleErrors sets a title.
    getSupportActionBar().hide();
  }

  /**
   * Click handler for the agent link footer added in handleErrors.
   */
  private class AgentLinkListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      Intent intent = AppContainer.newAgentEditIntent(TrainsListActivity.this);
      TrainsListActivity.this.startActivity(intent);
    }
  }
}
