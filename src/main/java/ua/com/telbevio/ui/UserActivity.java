/*
 * Hosts the account screens: login, registration, profile, and password change or restore.
 * onCreate picks the first content fragment from the UserScreen extra. The hosted fragments then
 * call public methods such as login, register, changePassword or remindPassword, each of which
 * shows a retained progress dialog and adds a headless RequestFragment. The request answers
 * through onResult, which parses the XML per endpoint, or through handleErrors, which maps the
 * first service error code to a message; both dismiss the progress dialog first. Dialogs report
 * back through onDialogResult, routed by their fragment tag, and the email and password fields
 * carry values from the restore steps into the success message.
 */
package ua.com.telbevio.ui;

import android.support.v7.app.ActionBar;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import app.util.AppContainer;
import app.account.AccountParser;
import app.account.AccountResponseParser;
import app.account.DeauthParser;
import app.account.PasswordChangeParser;
import app.account.PasswordResetParser;
import app.account.ProfileStorage;
import app.account.Reminder;
import app.account.ReminderParser;
import app.account.UserProfile;
import app.booking.BookingManager;
import app.booking2.ApiError;
import app.booking2.Session;
import app.booking2.UserSelection;
import app.fragments.BaseActivity;
import app.fragments.DialogResultListener;
import app.fragments.LoginFragment;
import app.fragments.MessageDialogFragment;
import app.fragments.ProgressDialogFragment;
import app.fragments.RegistrationFragment;
import app.fragments.RequestFragment;
import app.fragments.NavigationManager;
import app.fragments.UserProfileFragment;
import app.fragments.UserScreen;
import app.request.ApiRequest;
import app.request.StringResult;
import app.ui.text.date.ParcelableDate;
import app.util.DensityUtils;
import app.xml.XmlParseException;
import app.agent.AgentInstallation;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.acra.ACRA;

import ua.com.telbevio.R;

public class UserActivity extends BaseActivity
    implements RequestFragment.ResultListener, RequestFragment.ErrorHandler,
    DialogResultListener {

  /**
   * Read from the launching intent in onCreate and passed on to each account fragment this
   * activity creates.
   */
  public UserSelection userSelection;
  public Session session;
  public UserScreen userScreen;
  /**
   * Intent started after a successful login or registration.
   */
  public Intent forwardIntent;
  /**
   * email is set from the ask-email dialog and password by restorePassword; both fill the
   * password-changed message.
   */
  public String email;
  public String password;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.content_with_navbar);
    Bundle extras = getIntent().getExtras();
    userSelection = extras.getParcelable("UserSelection");
    session = extras.getParcelable("Session");
    userScreen = extras.getParcelable("UserScreen");
    forwardIntent = extras.getParcelable("ForwardIntent");
    NavigationManager navigator = NavigationManager.INSTANCE;
    navigator.setActivity(this, navigator.activeTab,
        userScreen == UserScreen.PROFILE);
    FragmentManager fm = getSupportFragmentManager();
    Fragment contentFragment = fm.findFragmentById(R.id.frg_content);
    // Fragments are created only when the content area is empty, so a recreated activity keeps its
    // restored fragments instead of adding duplicates.
    if (contentFragment == null) {
      Fragment fragment;
      NavigationManager.NavigationTabsFragment tabFragment;
      // Only the profile and password screens get navigation tabs; login and registration show the
      // content fragment alone.
      switch (userScreen) {
        case LOGIN:
          fragment = LoginFragment.newInstance(session, userSelection, forwardIntent);
          tabFragment = null;
          break;
        case REGISTER:
          fragment = RegistrationFragment.newInstance(session, userSelection, forwardIntent);
          tabFragment = null;
          break;
        case PROFILE:
          fragment = UserProfileFragment.newInstance(session, userSelection, forwardIntent);
          tabFragment = new NavigationManager.NavigationTabsFragment();
          break;
        case PASSWORD:
          fragment = UserPasswordFragment.newInstance(session, userSelection, forwardIntent);
          tabFragment = new NavigationManager.NavigationTabsFragment();
          break;
        default:
          fragment = null;
          tabFragment = null;
      }
      FragmentTransaction ft = fm.beginTransaction();
      ft.add(R.id.frg_content, fragment);
      if (tabFragment != null)
        ft.add(R.id.frg_navigation, tabFragment);
      ft.commit();
    }
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP
            | ActionBar.DISPLAY_SHOW_HOME);
    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar));
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    TextView title = (TextView) LayoutInflater.from(this).inflate(R.layout.actionbar_title_centered, null);
    title.setText(userScreen.titleRes);
    actionBar.setCustomView(title, new ActionBar.LayoutParams(Gravity.LEFT | Gravity.CENTER_VERTICAL));
    String logMessage = "onCreate " + UserActivity.class.getSimpleName();
  }

  @Override
  public void onBackPressed() {
    NavigationManager navigator = NavigationManager.INSTANCE;
    // Back goes down the active tab's back stack while it has entries; with an empty stack it
    // switches to the ticket buying tab.
    boolean canGoBack = !navigator.backstacks.get(navigator.activeTab).isEmpty();
    String logMessage = "Can go back? " + canGoBack;
    if (canGoBack)
      navigator.goBack(this);
    else
      navigator.switchTo(this, NavigationManager.Tab.BUY_TICKETS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // The home button behaves exactly like Back.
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

  @Override
  public boolean handleErrors(ApiRequest.ApiEndpoint endpoint, Collection<ApiError> errors) {
    // The progress dialog shown when the request started is dismissed before any message appears.
    DialogFragment progressFragment =
        (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
    if (progressFragment != null)
      progressFragment.dismissAllowingStateLoss();
    Iterator<ApiError> it = errors.iterator();
    // Only the first error's code is used, so errors must hold at least one entry.
    String serviceCode = it.next().code;
    int errorRes;
    String dialogTag = "failure";
    // Codes are matched per endpoint: e.g. LOGIN_USER with code 404 shows err_wrong_credentials
    // and any other code shows err_login_failed. For REMIND_USER_PASSWORD, code 117 also switches
    // the dialog tag to restore_key, so that dialog's result takes the restore_key branch of
    // onDialogResult.
    switch (endpoint) {
      case LOGIN_USER:
        errorRes = serviceCode.equals("404") ? R.string.err_wrong_credentials :
            R.string.err_login_failed;
        break;
      case REGISTER_USER:
        errorRes = serviceCode.equals("408") ? R.string.err_duplicated_email :
            R.string.err_registration_failed;
        break;
      case CHANGE_USER_PASSWORD:
        errorRes = serviceCode.equals("408") ? R.string.err_wrong_old_password :
            R.string.err_chpass_failed;
        break;
      case REMIND_USER_PASSWORD:
        if (serviceCode.equals("117")) {
          errorRes = R.string.err_key_already_sent;
          dialogTag = "restore_key";
        } else if (serviceCode.equals("116"))
          errorRes = R.string.err_no_such_login;
        else
          errorRes = R.string.err_generic_error;
        break;
      case RESTORE_USER_PASSWORD:
        if (serviceCode.equals("118"))
          errorRes = R.string.err_wrong_restore_key;
        else if (serviceCode.equals("119"))
          errorRes = R.string.err_expired_restore_key;
        else
          errorRes = R.string.err_generic_error;
        break;
      default:
        errorRes = R.string.err_generic_error;
    }
    showErrorDialog(errorRes, dialogTag);
    // true is returned in every case, after the error dialog is queued.
    return true;
  }

  @Override
  public void onResult(ApiRequest.ApiEndpoint endpoint, StringResult requestResult) {
    DialogFragment progressFragment =
        (DialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
    if (progressFragment != null)
      progressFragment.dismissAllowingStateLoss();
    ProfileStorage storage = (ProfileStorage) AppContainer.getProfileStorage();
    try {
      UserProfile profile = null;
      switch (endpoint) {
        case REGISTER_USER:
        case LOGIN_USER:
          // Registration and login replies are read by different parsers, but both give a
          // UserProfile, which is saved to profile storage.
          profile = (UserProfile) (endpoint == ApiRequest.ApiEndpoint.REGISTER_USER ?
              new AccountResponseParser() : new AccountParser()).parse(requestResult.data);
          storage.save(profile);
          String userEmail = profile.email;
          // The user's email is stored in ACRA's preferences under acra.user.email, or removed
          // when the profile has none.
          SharedPreferences prefs = ACRA.getACRASharedPreferences();
          SharedPreferences.Editor prefsEditor = prefs.edit();
          if (userEmail == null)
            prefsEditor.remove("acra.user.email");
          else
            prefsEditor.putString("acra.user.email", userEmail);
          prefsEditor.commit();
          // The activity finishes and then starts forwardIntent, so the account screen is not left
          // behind the next one.
          finish();
          startActivity(forwardIntent);
          break;
        case RESTORE_USER_PASSWORD:
          // The reset parser yields an AtomicBoolean, and true leads to the success message.
          boolean passwordChanged = ((AtomicBoolean) (new PasswordResetParser()).parse(requestResult.data)).get();
          if (passwordChanged) {
            // The message is filled from the email and password fields, set earlier by the
            // ask-email dialog and restorePassword.
            String text = getString(R.string.txt_password_changed, email, password);
            String dialogTitle = getString(R.string.txt_success);
            MessageDialogFragment messageFragment = MessageDialogFragment.
                newInstance(0, 0, 0, 0, MessageDialogFragment.DialogStyle.INFO);
            messageFragment.getArguments().putCharSequence("title", dialogTitle);
            messageFragment.getArguments().putCharSequence("message", text);
            messageFragment.setTargetFragment(null, 1);
            // Tagged password_changed so its result opens the user info screen in onDialogResult.
            getSupportFragmentManager().beginTransaction().add(messageFragment, "password_changed").
                commitAllowingStateLoss();
          } else
            showErrorDialog(R.string.err_chpass_failed, "failure");
          break;
        case REMIND_USER_PASSWORD:
          // The reminder's expiration date is shown in the key-sent dialog.
          Reminder reminder = (Reminder) (new ReminderParser()).parse(requestResult.data);
          ParcelableDate expiration = reminder.expiration;
          showRestoreKeySent(expiration);
          break;
        case CHANGE_USER_PASSWORD:
        case LOGOUT_USER:
          // Logout and password change each yield an AtomicBoolean success flag from their own
          // parser.
          boolean success = ((AtomicBoolean) (endpoint == ApiRequest.ApiEndpoint.LOGOUT_USER ?
              new DeauthParser() : new PasswordChangeParser()).
              parse(requestResult.data)).get();
          if (success) {
            if (endpoint == ApiRequest.ApiEndpoint.LOGOUT_USER) {
              // On logout an empty UserProfile replaces the stored one, saved bookings are cleared
              // and the My Tickets back stack is emptied before going back.
              storage.save(new UserProfile());
              new BookingManager(this).clear();
              NavigationManager navigator = NavigationManager.INSTANCE;
              navigator.clearBackstack(NavigationManager.Tab.MY_TICKETS);
              navigator.goBack(this);
            } else
              NavigationManager.INSTANCE.goBack(this);
          } else
            showErrorDialog(
                endpoint == ApiRequest.ApiEndpoint.LOGOUT_USER ? R.string.err_logout_failed :
                    R.string.err_chpass_failed, "failure");
          break;
      }
    } catch (XmlParseException e) {
      // Any parse failure shows the error text in a dialog and is reported to ACRA without
      // crashing.
      MessageDialogFragment messageFragment = MessageDialogFragment.newInstance(
          AppContainer.errorText(this, e), MessageDialogFragment.DialogStyle.INFO);
      getSupportFragmentManager().beginTransaction().add(messageFragment, "failure").
          commitAllowingStateLoss();
      ACRA.getErrorReporter().handleSilentException(
          new XmlParseException("Failed to parse user action XML", e));
    }
  }

  /**
   * Sends the credentials together with this installation's id; the answer reaches onResult or
   * handleErrors under LOGIN_USER.
   */
  public void login(String email, String password) {
    Bundle arguments = new Bundle();
    arguments.putString("email", email);
    arguments.putString("password", password);
    arguments.putString("uuid", AgentInstallation.getInstallationId());
    showProgress();
    addFragmentReplacingTag(RequestFragment.
            newInstance(ApiRequest.ApiEndpoint.LOGIN_USER, arguments),
        "login");
  }

  public void register(String email, String surname, String phone) {
    // The surname is sent with a "* " prefix added once: e.g. "Doe" goes as "* Doe", while "* Doe"
    // is left as it is.
    if (!surname.startsWith("* "))
      surname = "* " + surname;
    Bundle arguments = new Bundle();
    arguments.putString("email", email);
    arguments.putString("name", surname);
    arguments.putString("phone", phone);
    arguments.putString("uuid", AgentInstallation.getInstallationId());
    showProgress();
    addFragmentReplacingTag(
        RequestFragment.newInstance(ApiRequest.ApiEndpoint.REGISTER_USER, arguments),
        "register");
  }

  /**
   * Replaces the content area with the login form, reusing the session, selection and forward
   * intent from onCreate.
   */
  public void showLoginFragment() {
    getSupportFragmentManager().beginTransaction().
        replace(R.id.frg_content, LoginFragment.newInstance(session, userSelection,
            forwardIntent)).
        commit();
  }

  public void showPasswordFragment() {
    getSupportFragmentManager().beginTransaction().
        replace(R.id.frg_content, UserPasswordFragment.newInstance(session, userSelection,
            forwardIntent)).
        commit();
  }

  /**
   * Its positive answer reaches onDialogResult under the ask_logout tag, which sends the logout
   * request.
   */
  public void showLogoutConfirm() {
    MessageDialogFragment.newInstance(0, R.string.txt_ask_logout,
        MessageDialogFragment.DialogStyle.CONFIRMATION).show(getSupportFragmentManager(),
        "ask_logout");
  }

  public void changePassword(String oldPassword, String newPassword) {
    // The stored profile supplies the auth key sent with the request.
    UserProfile userProfile = AppContainer.getProfileStorage().load();
    Bundle arguments = new Bundle();
    arguments.putString("auth_key", userProfile.authKey);
    arguments.putString("password", oldPassword);
    arguments.putString("new_password", newPassword);
    showProgress();
    addFragmentReplacingTag(
        RequestFragment.newInstance(ApiRequest.ApiEndpoint.CHANGE_USER_PASSWORD, arguments),
        "change_password");
  }

  public void returnToUserInfo() {
    showLoginFragment();
  }

  /**
   * Requests a restore key for the email; the reply lands in onResult as REMIND_USER_PASSWORD, and
   * error code 117 reports that a key was already sent.
   */
  public void remindPassword(String email) {
    Bundle arguments = new Bundle();
    arguments.putString("email", email);
    arguments.putString("from", "info@tickets.example");
    showProgress();
    addFragmentReplacingTag(
        RequestFragment.newInstance(ApiRequest.ApiEndpoint.REMIND_USER_PASSWORD, arguments),
        "remind_password");
  }

  public void askEmail(String email) {
    // The dialog shows the ask_email layout prefilled with email and does not close on its own, so
    // onDialogResult can keep it open while the input is invalid.
    MessageDialogFragment messageFragment = MessageDialogFragment.newInstance(
        0, R.string.txt_ask_email, MessageDialogFragment.DialogStyle.CONFIRMATION);
    messageFragment.setTargetFragment(null, 1);
    messageFragment.getArguments().putInt("custom_view_res_id", R.layout.ask_email);
    messageFragment.getArguments().putString("edit_text", email);
    messageFragment.getArguments().putBoolean("auto_dismiss", false);
    messageFragment.show(getSupportFragmentManager(), "ask_email");
  }

  public void restorePassword(String restoreKey, String password) {
    // The new password is kept so the success message can show it once the reply arrives.
    this.password = password;
    Bundle arguments = new Bundle();
    arguments.putString("restoration_key", restoreKey);
    arguments.putString("password", password);
    showProgress();
    addFragmentReplacingTag(RequestFragment.
            newInstance(ApiRequest.ApiEndpoint.RESTORE_USER_PASSWORD, arguments),
        "restore_password");
  }

  @Override
  public void onDialogResult(DialogFragment dialog, int which) {
    String tag = dialog.getTag();
    // Dialogs are told apart by the tag they were added with; every branch except an invalid email
    // entry ends with the dismiss below.
    if (tag.equals("ask_logout")) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        UserProfile userProfile = AppContainer.getProfileStorage().load();
        Bundle arguments = new Bundle();
        arguments.putString("auth_key", userProfile.authKey);
        showProgress();
        addFragmentReplacingTag(
            RequestFragment.newInstance(ApiRequest.ApiEndpoint.LOGOUT_USER, arguments),
            "logout");
      }
    } else if (tag.equals("ask_email")) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        FormEditText inputField = (FormEditText) dialog.getDialog().
            findViewById(android.R.id.edit);
        // An invalid address returns before dismiss, leaving the dialog open for correction.
        if (inputField.testValidity())
          email = inputField.getText().toString();
        else
          return;
        remindPassword(email);
      }
    } else if (tag.equals("restore_key")) {
      // Opens the password form in restore mode for the email entered earlier.
      final String email = this.email;
      Fragment fragment = UserPasswordFragment.newInstance(session, userSelection, forwardIntent);
      fragment.getArguments().putBoolean("password_restore", true);
      fragment.getArguments().putString("email", email);
      getSupportFragmentManager().beginTransaction().replace(R.id.frg_content, fragment).commit();
    } else if (tag.equals("password_changed")) {
      showUserInfo();
    }
    dialog.dismiss();
  }

  /**
   * Puts RegistrationFragment in the content area with the current session, selection and forward
   * intent.
   */
  public final void showUserInfo() {
    getSupportFragmentManager().beginTransaction().
        replace(R.id.frg_content, RegistrationFragment.newInstance(session, userSelection, forwardIntent)).
        commit();
  }

  public final void showProgress() {
    ProgressDialogFragment progressFragment =
        ProgressDialogFragment.newInstanceWithoutMessage(false);
    // Retained and tagged progress, so onResult and handleErrors can find and dismiss it, also
    // after a configuration change.
    progressFragment.setRetainInstance(true);
    progressFragment.show(getSupportFragmentManager(), "progress");
  }

  public final void showRestoreKeySent(ParcelableDate expiration) {
    // The expiration is written in the device's date format, a space, then its time format.
    String expirationDate = DateFormat.getDateFormat(this).format(expiration)
        + ' ' + DateFormat.getTimeFormat(this).format(expiration);
    String messageText = getString(R.string.txt_restore_key_sent, expirationDate);
    MessageDialogFragment messageFragment =
        MessageDialogFragment.newInstance(messageText, MessageDialogFragment.DialogStyle.INFO);
    messageFragment.setTargetFragment(null, 1);
    // Tagged restore_key so its result opens the restore form in onDialogResult.
    getSupportFragmentManager().beginTransaction().
        add(messageFragment, "restore_key").commitAllowingStateLoss();
  }

  public final void addFragmentReplacingTag(Fragment fragment, String tag) {
    FragmentManager fm = getSupportFragmentManager();
    Fragment alreadyAdded = fm.findFragmentByTag(tag);
    FragmentTransaction ft = fm.beginTransaction();
    // Any earlier fragment under the same tag is removed in the same transaction, so repeating a
    // request leaves a single request fragment per tag.
    if (alreadyAdded != null)
      ft.remove(alreadyAdded);
    // Added with a tag but no container.
    ft.add(fragment, tag).commit();
  }

  public final void showErrorDialog(int messageRes, String dialogTag) {
    MessageDialogFragment messageFragment = MessageDialogFragment.newInstance(
        0, messageRes, MessageDialogFragment.DialogStyle.INFO);
    // Added with state loss allowed, since request callbacks can come after the activity has saved
    // its state.
    getSupportFragmentManager().beginTransaction().add(messageFragment, dialogTag).
        commitAllowingStateLoss();
  }
}
