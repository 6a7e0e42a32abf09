/*
 * Shows the user's bookings: onCreate displays the locally stored ones at once, then requests the
 * list from the server through a headless RequestFragment tagged api_request. onResult compares
 * the response with the stored bookings and starts per-booking summary loaders for new,
 * unpurchased or changed entries; the loaders save details and expiration times. The shared
 * expirationTimes map, keyed by reservation id, feeds the list adapter. A countdown timer, running
 * between onResume and onPause, copies that map into the adapter every second, drops expired
 * entries and re-requests the list when any expired. If the request fails, stored bookings are
 * shown instead of the error unless there are none.
 */
package ua.com.telbevio.ui;

import static app.request.ApiRequest.ApiEndpoint.LIST_BOOKINGS;
import static app.request.ApiRequest.ApiEndpoint.SHOW_BOOKING;
import static ua.com.telbevio.data.BookingInfo.BookingStatus.NOT_PURCHASED;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import app.account.UserProfile;
import app.booking.BookingManager;
import app.booking2.BookingListParser;
import app.booking2.BookingParser;
import app.booking2.ApiError;
import app.fragments.BaseActivity;
import app.fragments.BookingListAdapter;
import app.fragments.BookingsListFragment;
import app.fragments.RequestFragment;
import app.fragments.NavigationManager;
import app.locale.Language;
import app.request.ApiRequest;
import app.request.ApiRequest.ApiEndpoint;
import app.request.StringResult;
import app.settings.AppSettings;
import app.settings.PreferencesSettings;
import app.settings.Settings;
import app.time.CalendarUtils;
import app.time.DateUtils;
import app.util.AppContainer;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParseException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;

import ua.com.telbevio.R;
import ua.com.telbevio.data.BookingInfo;
import ua.com.telbevio.data.BookingInfo.BookingStatus;

public class BookingsListActivity extends BaseActivity
implements RequestFragment.ResultListener, RequestFragment.ErrorHandler, OnMenuItemClickListener
{
  /**
   * A single parser shared by all instances of the activity; it turns the LIST_BOOKINGS response
   * body into a list of bookings.
   */
  public static final BookingListParser xmlParser = new BookingListParser();
  
// State
  public static AtomicInteger requestCounter = new AtomicInteger();
  /**
   * True from requestBookings until stopLoading; it drives the window progress indicator and
   * whether onCreateOptionsMenu adds the refresh button.
   */
  public boolean loading;
  /**
   * Future expiration times of unpurchased bookings, keyed by reservation id; filled by
   * saveExpirations, onResult and the summary loader callbacks, and pruned by RefreshTimer.onTick.
   */
  public final Map<String, ParcelableDate> expirationTimes = Maps.newHashMap();
  /**
   * Stored bookings indexed by reservation id, built once in onCreate and used by onResult to
   * detect new bookings and status changes; Maps.uniqueIndex throws on duplicate ids and returns
   * an immutable map.
   */
  public Map<String, BookingInfo> bookingsById;
  /**
   * Null between onPause and onResume; a fresh timer replaces it each time one finishes.
   */
  public RefreshTimer refreshTimer;
  
// Init
  @Override
  @SuppressWarnings("unchecked")
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.content_with_navbar);
    NavigationManager.INSTANCE.setActivity(this, NavigationManager.INSTANCE.activeTab, true);
    // Trying to show old bookings.
    List<BookingInfo> bookings = new BookingManager(this).dao.getDao().queryForAll();
    // Sorting before indexing and showing keeps the first screen in BookingManager.byExpiration
    // order.
    Collections.sort(bookings, BookingManager.byExpiration);
    bookingsById = Maps.uniqueIndex(bookings, idExtractor);
    // Filled before showBookings so the list fragment's arguments already carry the countdowns.
    saveExpirations(bookings);
    showBookings(bookings);
    // Request updated info.
    requestBookings();
    String message = "onCreate " + BookingsListActivity.class.getSimpleName();
  }
  
  @SuppressLint("AlwaysShowAction")
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // No refresh item is added while a request is loading; refreshActionBar invalidates the menu
    // whenever loading changes, so it reappears afterwards.
    if (!loading) {
      MenuItem refreshButton = menu.add(0, R.id.btn_refresh, 0, R.string.btn_refresh);
      ActionProvider refreshProvider = new RefreshActionProvider(this);
      // The provider's custom view handles taps itself by calling onRefreshClicked.
      refreshButton = MenuItemCompat.setActionProvider(refreshButton, refreshProvider);
      refreshButton.setIcon(R.drawable.btn_refresh);
      refreshButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    return true;
  }
  
  public boolean onMenuItemClick(MenuItem item)
  {
    // Menu item clicks share the switch in onOptionsItemSelected.
    return onOptionsItemSelected(item);
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    UserProfile user = AppContainer.getProfileStorage().load();
    // No stored profile means no signed-in user, so the activity hands off to the intent from
    // bookingsOrLoginIntent and closes itself.
    if (user == null) {
      startActivity(AppContainer.bookingsOrLoginIntent(this));
      finish();
    }
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId()) {
    case R.id.btn_refresh:
      requestBookings();
      return true;
    default:
      return false;
    }
  }
  
  @Override
  public void onBackPressed()
  {
    // Back navigation is delegated to NavigationManager instead of the default finish.
    NavigationManager.INSTANCE.goBack(this);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Stops the per-second ticks while paused; stopRefreshTimer needs the timer created in
    // onResume.
    stopRefreshTimer();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    startRefreshTimer();
  }
  
  public void onRefreshClicked()
  {
    requestBookings();
  }
  
  /**
   * Re-checks the profile, records the request time in the booking_stat preferences, resets the
   * action bar title, then adds a RequestFragment for LIST_BOOKINGS; the answer comes back through
   * onResult or handleErrors.
   */
  public final void requestBookings()
  {
    UserProfile user = AppContainer.getProfileStorage().load();
    if (user == null) {
      startActivity(AppContainer.bookingsOrLoginIntent(this));
      finish();
      // Without this return the code below would read authKey from the null profile.
      return;
    }
    // Remember when the list was last requested.
    new BookingManager(this).context.getSharedPreferences("booking_stat", Context.MODE_PRIVATE).edit()
        .putLong("last_request_time", CalendarUtils.currentTimeMillis()).commit();
    // Set up title.
    String title = getString(R.string.title_my_tickets);
    ActionBar actionBar = getSupportActionBar();
    // Only the custom title view and home are shown; no up arrow on this screen.
    actionBar.setDisplayOptions(
        ActionBar.DISPLAY_SHOW_CUSTOM
        | ActionBar.DISPLAY_SHOW_HOME);
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
    // Adding title.
    LayoutInflater inflater = LayoutInflater.from(this);
    TextView titleView = (TextView) inflater.inflate(R.layout.actionbar_title_centered, null);
    titleView.setText(title);
    actionBar.setCustomView(titleView, new ActionBar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.LEFT));
    // Data
    Bundle data = new Bundle();
    data.putString("auth_key", user.authKey);
    data.putString("limit", "0");
    // The lower bound is three months before now in CalendarUtils.ZONE; Calendar.add handles year
    // boundaries and clamps the day to the shorter target month.
    ParcelableDate threeMonthsAgo = CalendarUtils.now();
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(CalendarUtils.ZONE);
    calendar.setTimeInMillis(threeMonthsAgo.millis);
    calendar.add(Calendar.MONTH, -3);
    // Sent as text in dd-MM-yyyy HH:mm form.
    data.putString("time_from", DateUtils.format(new ParcelableDate(calendar.getTime()), "dd-MM-yyyy HH:mm"));
    // Actual request.
    RequestFragment fragment = RequestFragment.newInstance(LIST_BOOKINGS, data);
    FragmentManager supportFragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = supportFragmentManager.beginTransaction()
        .add(fragment, "api_request");
    // The navigation tabs are added only if the container is still empty, so repeated refreshes do
    // not stack them.
    if (supportFragmentManager.findFragmentById(R.id.frg_navigation) == null)
      transaction.add(R.id.frg_navigation, new NavigationManager.NavigationTabsFragment());
    transaction.commit();
    // Set after the commit; refreshActionBar then shows the spinner and drops the refresh item.
    loading = true;
    refreshActionBar();
  }
  
  public void startRefreshTimer()
  {
    // Sixty seconds in total, ticking every second; onFinish chains a new timer.
    refreshTimer = new RefreshTimer(60000, 1000);
    refreshTimer.start();
  }
  
  public void stopRefreshTimer()
  {
    // Requires a timer created by startRefreshTimer.
    refreshTimer.cancel();
    refreshTimer = null;
  }

  public final void refreshActionBar()
  {
    hideLoadingIndicator();
    supportInvalidateOptionsMenu();
  }

  /** The window's progress indicator shows only while a request is in flight. */
  public final void hideLoadingIndicator()
  {
    setProgressBarIndeterminateVisibility(loading);
  }
  
// Results
  @Override
  public void onResult(ApiEndpoint apiServiceCall, StringResult result)
  {
    // Only the booking list response is handled here; other endpoints are ignored.
    if (apiServiceCall == LIST_BOOKINGS) {
      stopLoading();
      String xmlString = result.data;
      XmlParseException parseError = null;
      List<BookingInfo> bookings = null;
      if (xmlString != null) {
        try {
          bookings = (List<BookingInfo>) xmlParser.parse(xmlString);
          bookings.toString();
        } catch (XmlParseException xmlException) {
          parseError = xmlException;
          // The failure is reported silently through ACRA and then shown as an error fragment in
          // the else branch below.
          ACRA.getErrorReporter().handleSilentException(
              new XmlParseException("Failed to parse Bookings XML", xmlException));
        }
      }
      FragmentManager fragmentManager = getSupportFragmentManager();
      RequestFragment apiRequest = (RequestFragment) fragmentManager.findFragmentByTag("api_request");
      if (parseError == null) {
        // The finished request fragment is removed; commitAllowingStateLoss lets this run even
        // after the activity state has been saved.
        fragmentManager.beginTransaction()
            .remove(apiRequest)
            .commitAllowingStateLoss();
        BookingManager bookingManager = new BookingManager(this);
        /* Checking integrity and problem solving. */ {
        long currentTime = CalendarUtils.currentTimeMillis();
        for (BookingInfo bookingInfo : bookings) {
          String reservationId = bookingInfo.getReservationId();
          BookingStatus receivedStatus = bookingInfo.getStatus();
          BookingInfo cachedBooking;
          
          // Unpurchased bookings depend on expiration time alone: a stored time in the
          // booking_expiration preferences is kept if still in the future, a stored 0 (none)
          // triggers a summary request, and a past time is dropped; the status comparison below is
          // skipped for them.
          if (receivedStatus == NOT_PURCHASED) {
            long cachedExpirationTime = bookingManager.context
                .getSharedPreferences("booking_expiration", Context.MODE_PRIVATE)
                .getLong(reservationId, 0L);
            ParcelableDate expirationDate = cachedExpirationTime == 0L?
                BookingManager.epoch :
                new ParcelableDate(cachedExpirationTime);
            // Reference comparison works because the branch above assigns the epoch instance
            // itself when no time was stored.
            if (expirationDate == BookingManager.epoch) { /* Time must be known. */
              loadBookingSummary(bookingInfo);
            } else {
              if (expirationDate.isAfter(currentTime)) {
                expirationTimes.put(reservationId, expirationDate);
              }
            }
            continue;
          }
          
          // Bookings missing from the local store are new and need their summary loaded.
          cachedBooking = bookingsById.get(reservationId);
          if (cachedBooking == null) {
            loadBookingSummary(bookingInfo);
            continue;
          }
          
          BookingStatus cachedStatus = cachedBooking.getStatus();
          // A status change is written locally before reloading details, e.g. a booking stored as
          // NOT_PURCHASED but received with another status is updated and re-fetched.
          if (cachedStatus != receivedStatus) {
            bookingInfo.setStatus(receivedStatus);
            bookingManager.dao.getDao().createOrUpdate(bookingInfo);
            loadBookingSummary(bookingInfo);
          }
        }}
        // Shown in server order; summaries still loading add their times to expirationTimes later,
        // and the timer pushes them to the adapter.
        showBookings(bookings);
      } else {
        // On a parse failure the content area shows an error fragment registered under the
        // api_request tag.
        fragmentManager.beginTransaction()
            .remove(apiRequest)
            .replace(R.id.frg_content,
                RequestFragment.newErrorInstance(Collections.singleton(AppContainer.toErrorInfo(parseError))),
                "api_request")
            .commitAllowingStateLoss();
      }
    }
  }
  
  public final void stopLoading()
  {
    // Clearing the flag and refreshing hides the spinner and restores the refresh item.
    loading = false;
    refreshActionBar();
  }
  
  /**
   * Starts a SHOW_BOOKING loader for one booking; onLoadFinished saves the result and its
   * expiration time.
   */
  public final void loadBookingSummary(BookingInfo bookingToCheck)
  {
    UserProfile user = AppContainer.getProfileStorage().load();
    Bundle data = new Bundle();
    data.putString("auth_key", user.authKey);
    data.putString("reservation_id", bookingToCheck.getReservationId());
    // Packs a fresh counter into the upper bits and the endpoint ordinal into the low 16, e.g.
    // counter 3 and ordinal 5 give 3<<16|5 = 196613; the callbacks mask with 0xffff to recover 5.
    // A fresh id keeps initLoader from returning an earlier loader.
    int id = requestCounter.incrementAndGet() << 16 | SHOW_BOOKING.ordinal();
    LoaderManager loaderManager = getSupportLoaderManager();
    loaderManager.initLoader(id, data, new BookingLoaderCallbacks());
  }
  
  public final void showBookings(List<BookingInfo> bookings)
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    BookingsListFragment listFragment = (BookingsListFragment) fragmentManager.findFragmentByTag("bookings");
    // The first call creates the fragment with the bookings and a Bundle of expiration times as
    // arguments; later calls only replace its adapter.
    if (listFragment == null) {
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Fragment newFragment = new BookingsListFragment();
      Bundle args = new Bundle();
      args.putParcelableArrayList("list", new ArrayList<BookingInfo>(bookings));
      Bundle times = new Bundle();
      for (String reservationId : expirationTimes.keySet()) {
        times.putParcelable(reservationId, expirationTimes.get(reservationId));
      }
      args.putBundle("times", times);
      newFragment.setArguments(args);
      transaction.replace(R.id.frg_content, newFragment, "bookings")
          .commitAllowingStateLoss();
    } else {
      listFragment.setListAdapter(new BookingListAdapter(this, bookings, expirationTimes));
    }
  }
  
  /**
   * Falls back to stored bookings when the list request fails; returning true tells the caller the
   * errors were handled.
   */
  public boolean handleErrors(ApiEndpoint apiServiceCall, Collection<ApiError> errors)
  {
    FragmentManager fragmentManager = getSupportFragmentManager();
    RequestFragment apiRequest = (RequestFragment) fragmentManager.findFragmentByTag("api_request");
    BookingManager bookingManager = new BookingManager(this);
    List<BookingInfo> bookings = bookingManager.dao.getDao().queryForAll();
    Collections.sort(bookings, BookingManager.byExpiration);
    // The main request was failed entirely.
    stopLoading();
    // Stored bookings are shown if the request fails.
    if (bookings.isEmpty()) {
      // The list of bookings is really *empty*. Report errors.
      fragmentManager.beginTransaction()
          .remove(apiRequest)
          .replace(
              R.id.frg_content,
              RequestFragment.newErrorInstance(errors),
              "api_request")
          .commitAllowingStateLoss();
    } else {
      // The list of bookings is *not empty*. Show them according to what we have.
      saveExpirations(bookings);
      // And forget about the request.
      fragmentManager.beginTransaction()
          .remove(apiRequest)
          .commitAllowingStateLoss();
      // Stored bookings are shown sorted by expiration, as in onCreate.
      showBookings(bookings);
    }
    // Errors are handled here.
    return true;
  }
  
  /**
   * Only NOT_PURCHASED bookings matter: future times are added, times not after now are removed,
   * and other statuses leave the map untouched; their expiration date must be set.
   */
  public final void saveExpirations(List<BookingInfo> bookings)
  {
    long currentTime = CalendarUtils.currentTimeMillis();
    for (BookingInfo info : bookings) {
      BookingStatus status = info.getStatus();
      if (status == NOT_PURCHASED) {
        String reservationId = info.getReservationId();
        ParcelableDate expirationTime = info.getExpirationDate();
        // Exclude bookings that have expired.
        if (expirationTime.isAfter(currentTime)) {
          // Put the expiration time. Must be already in BookingInfo.
          expirationTimes.put(reservationId, expirationTime);
        } else {
          // Could have expired.
          expirationTimes.remove(reservationId);
        }
      }
    }
  }

// Static
  public static Function<BookingInfo, String> idExtractor =
      new Function<BookingInfo, String>(){
      // Index key for bookingsById.
      public String apply(BookingInfo booking) {
        return booking.getReservationId();
      }};
  
// Loading Callbacks
  /**
   * Request for the summary of a single {@link BookingInfo}.
   */
  static class BookingSummaryLoader extends ApiRequest
  {
    /**
     * Kept so onLoadFinished can tell which booking the response belongs to.
     */
    public final String reservationId;
    
    public BookingSummaryLoader(Context context, ApiEndpoint endpoint, Bundle args, Language lang, String reservationId)
    {
      super(context, endpoint, args, lang);
      this.reservationId = reservationId;
    }
  }
  
  /**
   * Creates and completes the per-booking summary loaders started by loadBookingSummary.
   */
  class BookingLoaderCallbacks implements LoaderManager.LoaderCallbacks<StringResult>
  {
    public Loader<StringResult> onCreateLoader(int id, Bundle args)
    {
      String message = "onCreateLoader: #" + id + ", " + args;
      // Only ids whose low 16 bits equal the SHOW_BOOKING ordinal get a loader; any other id
      // returns null.
      if ((id & 0x0000ffff) == SHOW_BOOKING.ordinal()) {
        Settings settings = AppSettings.getInstance().settings;
        return new BookingSummaryLoader(BookingsListActivity.this,
            SHOW_BOOKING, args, ((PreferencesSettings) settings).language, args.getString("reservation_id"));
      }
      return null;
    }
    
    public void onLoadFinished(Loader<StringResult> loader, StringResult result)
    {
      String message = "onLoadFinished: #" + loader.getId() + ", " + result;
      int id = loader.getId();
      if ((id & 0x0000ffff) == SHOW_BOOKING.ordinal()) {
        // Failed requests are dropped, leaving the booking as stored.
        if (result.exception == null) {
          try {
            BookingSummaryLoader summaryLoader = (BookingSummaryLoader) loader;
            BookingInfo book = (BookingInfo) new BookingParser().parse(result.data);
            String reservationId = summaryLoader.reservationId;
            BookingManager bookingManager = new BookingManager(BookingsListActivity.this);
            // The booking is saved whatever its expiry; its time enters expirationTimes and
            // storage only while in the future.
            bookingManager.save(book);
            ParcelableDate expirationDate = book.getExpirationDate();
            if (CalendarUtils.isFuture(expirationDate)) {
              // Update my list of expiration times.
              expirationTimes.put(reservationId, expirationDate);
              // Persist it for later list updates.
              bookingManager.saveExpiration(book);
            }
          } catch (XmlParseException xmlException) {
            // Parse failures are reported silently; the list is not changed.
            ACRA.getErrorReporter().handleSilentException(
                new XmlParseException("Failed to parse BookingSummary XML", xmlException));
          }
        }
      }
    }

    public void onLoaderReset(Loader<StringResult> loader)
    {
      // Nothing to do.
    }
  }
  
// Nested classes
  /**
   * Updates the countdowns every second and restarts every minute.
   */
  class RefreshTimer extends CountDownTimer
  {
    public RefreshTimer(long millisInFuture, long countDownInterval)
    {
      super(millisInFuture, countDownInterval);
    }
    
    /**
     * Each second copies expirationTimes into the adapter's timers when they differ, redraws the
     * rows, then removes expired entries and re-requests the list if any were removed. putAll adds
     * and overwrites but never deletes, so pruned ids stay in adapter.timers.
     */
    public void onTick(long millisUntilFinished)
    {
      FragmentManager fragmentManager = getSupportFragmentManager();
      Fragment fragment = fragmentManager.findFragmentByTag("bookings");
      if (fragment != null) {
        BookingsListFragment listFragment = (BookingsListFragment) fragment;
        BookingListAdapter adapter = (BookingListAdapter) listFragment.getListAdapter();
        if (adapter != null) {
          // Update expiration dates.
          Map<String, ParcelableDate> newTimes = expirationTimes;
          Map<String, ParcelableDate> oldTimes = adapter.timers;
          if (!oldTimes.equals(newTimes)) {
            oldTimes.putAll(newTimes);
          }
          adapter.notifyDataSetChanged();
          long currentTime = CalendarUtils.currentTimeMillis();
          // Then remove those that have expired and refresh booking info.
          boolean expiredRemoved = false;
          Iterator<String> iterator = expirationTimes.keySet().iterator();
          while (iterator.hasNext()) {
            String id = iterator.next();
            ParcelableDate expirationTime = expirationTimes.get(id);
            // Expired means strictly earlier than now; removal goes through the iterator so the
            // map can change during the walk.
            if (expirationTime.millis < currentTime) {
              iterator.remove();
              expiredRemoved = true;
            }
          }
          if (expiredRemoved) {
            // The server is asked again so expired bookings show their new status.
            requestBookings();
          }
        }
      }
    }
    
    public void onFinish()
    {
      // Restarting here keeps the ticks running without a gap until onPause cancels the timer.
      startRefreshTimer();
    }
  }
  
  class RefreshActionProvider extends ActionProvider
  {
    private final Context context;
    
    public RefreshActionProvider(Context context)
    {
      super(context);
      this.context = context;
    }
    
    /**
     * A custom refresh button whose click goes straight to onRefreshClicked.
     */
    public View onCreateActionView()
    {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      View customView = layoutInflater.inflate(R.layout.actionbar_btn_refresh, null);
      customView.setOnClickListener(new android.view.View.OnClickListener() {
        public void onClick(View view) { onRefreshClicked(); }});
      return customView;
    }
  }
}
