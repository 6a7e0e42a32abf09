/*
 * Test helpers and tests drive the account screens of UserActivity against the replacement server:
 * logging in, registering, changing and restoring a password, the profile and logging out. open
 * resets the app to a logged-out English start and builds the screen, and type fills a field.
 * await polls, idling the main looper, until a check gives a non-null value; each test uses it to
 * wait for server answers, dialogs and started activities. Tests that change the shared test
 * user's password set it back to "secret" in a finally block, because logIn callers here and
 * elsewhere type that password.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.TextView;
import android.widget.EditText;

import app.account.ProfileStorage;
import app.account.UserProfile;
import app.fragments.UserScreen;
import app.locale.Language;
import app.util.AppContainer;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.ReplacementServer;
import ua.com.telbevio.R;

/** Registering and logging in as a user does, against the replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    @BeforeClass
    public static void startReplacement() throws Exception {
        ReplacementServer.start();
    }

    /**
     * Polls up to 200 times with a 50 ms sleep between tries, so it gives up with an
     * AssertionError after about ten seconds of sleeping. A null from check means "not yet", so
     * callers turn a boolean into true or null. An exception thrown by check ends the wait at
     * once.
     */
    public static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Idling first runs the main-thread work posted since the last poll, such as a
            // callback that delivers a server answer.
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static UserActivity open(UserScreen screen) {
        // The stored profile is cleared on each call, so the screen opens for a logged-out user.
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        ((ProfileStorage) AppContainer.getProfileStorage()).prefs.edit().clear().commit();
        // Screens started before this one are no concern of it.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // getNextStartedActivity removes the intent it returns, so this loop empties the
            // queue. Later checks then see only intents started by the new screen.
            continue;
        }
        StartupActivityTest.startOn(app.fragments.NavigationManager.Tab.BUY_TICKETS);
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), BookingsListActivity.class);
        // The forward intent names BookingsListActivity, which is the screen a successful log-in
        // is expected to start.
        Intent intent = new Intent().putExtra("UserScreen", (Parcelable) screen).putExtra("ForwardIntent", forward);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    static void type(UserActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static int failureMessage(final UserActivity activity) throws Exception {
        Fragment dialog = await(() -> activity.getSupportFragmentManager().findFragmentByTag("failure"));
        // The failure dialog carries its text as a string resource id under "message_res_id",
        // which the tests compare with R.string constants.
        return dialog.getArguments().getInt("message_res_id");
    }

    /**
     * Goes through open, so it starts from a cleared profile. It fills the shared test user's
     * e-mail and the given password and returns the next activity the screen starts. A log-in that
     * starts nothing ends in await's timeout.
     */
    static Intent logIn(String password) throws Exception {
        final UserActivity activity = open(UserScreen.LOGIN);
        type(activity, R.id.edt_email, "user@example.org");
        type(activity, R.id.edt_password, password);
        activity.findViewById(R.id.btn_signin).performClick();
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    static void confirm(UserActivity activity, String tag) throws Exception {
        DialogFragment dialog = (DialogFragment) await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag));
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posts, before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logInStoresTheProfileAndGoesOn() throws Exception {
        Intent next = logIn("secret");
        assertEquals(BookingsListActivity.class.getName(), next.getComponent().getClassName());
        UserProfile profile = ((ProfileStorage) AppContainer.getProfileStorage()).load();
        assertEquals("user@example.org", profile.email);
        assertEquals("Test User", profile.name);
        assertNotNull(profile.authKey);
    }

    @Test
    public void passwordIsChangedWithTheOldOne() throws Exception {
        logIn("secret");
        Intent intent = new Intent().putExtra("UserScreen", (Parcelable) UserScreen.PASSWORD);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        type(activity, R.id.edt_old_password, "secret");
        type(activity, R.id.edt_new_password, "better");
        // "better" and "bettor" differ, so the form's own check puts an error on the repeat field,
        // which is read right after the click without any wait.
        type(activity, R.id.edt_repeat_password, "bettor");
        activity.findViewById(R.id.btn_save).performClick();
        assertNotNull("a repeat that differs stops the form", ((EditText) activity.findViewById(R.id.edt_repeat_password)).getError());

        type(activity, R.id.edt_old_password, "wrong");
        type(activity, R.id.edt_repeat_password, "better");
        activity.findViewById(R.id.btn_save).performClick();
        // With a matching repeat the form is sent, and the server rejects "wrong" as the old
        // password.
        assertEquals(R.string.err_wrong_old_password, failureMessage(activity));

        // A fresh screen from the same intent does the successful change; once the change is done
        // its isFinishing turns true, which the await below waits for.
        final UserActivity again = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        type(again, R.id.edt_old_password, "secret");
        type(again, R.id.edt_new_password, "better");
        type(again, R.id.edt_repeat_password, "better");
        again.findViewById(R.id.btn_save).performClick();
        await(() -> again.isFinishing() ? true : null);
        try {
            // Logging in with the new password shows the server stored it.
            assertEquals(BookingsListActivity.class.getName(), logIn("better").getComponent().getClassName());
        } finally {
            // Puts the server-side user back to "secret" even if the check above fails, so
            // logIn("secret") in other tests keeps working.
            ReplacementServer.start().rail.users.byEmail.get("user@example.org").password = "secret";
        }
    }

    @Test
    public void forgottenPasswordIsSetWithTheMailedKey() throws Exception {
        final UserActivity activity = open(UserScreen.LOGIN);
        type(activity, R.id.edt_email, "user@example.org");
        TextView remind = (TextView) activity.findViewById(R.id.txt_remind_password);
        ((android.text.Spanned) remind.getText()).getSpans(0, remind.length(), android.text.style.ClickableSpan.class)[0].onClick(remind);
        confirm(activity, "ask_email");
        confirm(activity, "restore_key");
        // The restore key is read from the server's record of the user once both dialogs are
        // confirmed.
        String key = ReplacementServer.start().rail.users.byEmail.get("user@example.org").restoreKey;

        type(activity, R.id.edt_restore_key, "bad-key");
        type(activity, R.id.edt_new_password, "fresh");
        type(activity, R.id.edt_repeat_password, "fresh");
        activity.findViewById(R.id.btn_save).performClick();
        // The server rejects the bad key with its own message, which differs from the
        // wrong-old-password one.
        assertEquals(R.string.err_wrong_restore_key, failureMessage(activity));

        type(activity, R.id.edt_restore_key, key);
        activity.findViewById(R.id.btn_save).performClick();
        // Waits for the "password_changed" dialog, which is shown once the right key is accepted.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("password_changed"));
        try {
            assertEquals(BookingsListActivity.class.getName(), logIn("fresh").getComponent().getClassName());
        } finally {
            ReplacementServer.start().rail.users.byEmail.get("user@example.org").password = "secret";
        }
    }

    @Test
    public void profileShowsTheUserAndLogOutClearsIt() throws Exception {
        logIn("secret");
        // The auth key is kept before logging out, so the server can be asked about it afterwards.
        String token = ((ProfileStorage) AppContainer.getProfileStorage()).load().authKey;
        Intent intent = new Intent().putExtra("UserScreen", (Parcelable) UserScreen.PROFILE);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        assertEquals("user@example.org", ((TextView) activity.findViewById(R.id.txt_profile_email)).getText().toString());
        assertEquals("+380501234567", ((TextView) activity.findViewById(R.id.txt_profile_phone)).getText().toString());
        activity.findViewById(R.id.btn_signout).performClick();
        confirm(activity, "ask_logout");
        // Waits until the stored profile reports being logged out, mapped to true or null as await
        // expects.
        await(() -> ((ProfileStorage) AppContainer.getProfileStorage()).isLoggedIn() ? null : true);
        // emailOf gives null for the kept token, so the server no longer links that token to the
        // user.
        assertEquals(null, ReplacementServer.start().rail.users.emailOf(token));
    }

    @Test
    public void logInAndRegisterScreensLeadToEachOther() {
        UserActivity activity = open(UserScreen.LOGIN);
        // txt_login_note_2 on the log-in screen opens registration.
        clickLink(activity, R.id.txt_login_note_2);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frg_content) instanceof app.fragments.RegistrationFragment);
        // Calling onOptionsItemSelected with a RoboMenuItem for btn_signin acts as picking sign-in
        // from the fragment's menu.
        activity.getSupportFragmentManager().findFragmentById(R.id.frg_content)
                .onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.btn_signin));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frg_content) instanceof app.fragments.LoginFragment);
        clickLink(activity, R.id.txt_login_note_2);
        // The note is clicked on the registration screen reached just before, and it must bring
        // back the log-in screen.
        clickLink(activity, R.id.txt_registration_note_4);
        assertTrue("the registration note leads to the sign-in",
                activity.getSupportFragmentManager().findFragmentById(R.id.frg_content) instanceof app.fragments.LoginFragment);
    }

    /**
     * The text must hold at least one ClickableSpan, or indexing [0] throws. Only the first span
     * is clicked, and the looper is idled so the screen change it posts is done before the caller
     * checks.
     */
    static void clickLink(UserActivity activity, int id) {
        TextView note = (TextView) activity.findViewById(id);
        ((android.text.Spanned) note.getText()).getSpans(0, note.length(), android.text.style.ClickableSpan.class)[0].onClick(note);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongPasswordIsTold() throws Exception {
        UserActivity activity = open(UserScreen.LOGIN);
        type(activity, R.id.edt_email, "user@example.org");
        type(activity, R.id.edt_password, "wrong");
        activity.findViewById(R.id.btn_signin).performClick();
        // Only the failure dialog follows, and the profile stays logged out, as checked next.
        assertEquals(R.string.err_wrong_credentials, failureMessage(activity));
        assertTrue(!((ProfileStorage) AppContainer.getProfileStorage()).isLoggedIn());
    }

    @Test
    public void registerStoresTheNewProfileAndATakenEmailIsTold() throws Exception {
        final UserActivity activity = open(UserScreen.REGISTER);
        type(activity, R.id.edt_email, "new@example.org");
        type(activity, R.id.edt_name, "Olena");
        // The phone is typed without a country prefix, and the stored profile has it added:
        // 501112233 becomes +380501112233.
        type(activity, R.id.edt_phone, "501112233");
        activity.findViewById(R.id.btn_register).performClick();
        await(() -> shadowOf(activity).getNextStartedActivity());
        UserProfile profile = ((ProfileStorage) AppContainer.getProfileStorage()).load();
        assertEquals("new@example.org", profile.email);
        assertEquals("+380501112233", profile.phone);

        UserActivity again = open(UserScreen.REGISTER);
        type(again, R.id.edt_email, "user@example.org");
        type(again, R.id.edt_name, "Olena");
        type(again, R.id.edt_phone, "501112233");
        again.findViewById(R.id.btn_register).performClick();
        assertEquals(R.string.err_duplicated_email, failureMessage(again));
    }
}
