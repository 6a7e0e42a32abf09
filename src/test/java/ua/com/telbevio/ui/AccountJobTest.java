package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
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

    static <T> T await(Callable<T> check) throws Exception {
        for (int i = 0; i < 200; i++) {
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
        StartupActivityTest.storeLanguage(Language.ENGLISH);
        ((ProfileStorage) AppContainer.createSettings()).prefs.edit().clear().commit();
        Intent forward = new Intent(RuntimeEnvironment.getApplication(), BookingsListActivity.class);
        Intent intent = new Intent().putExtra("UserScreen", (Parcelable) screen).putExtra("ForwardIntent", forward);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    static void type(UserActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static int failureMessage(final UserActivity activity) throws Exception {
        Fragment dialog = await(() -> activity.getSupportFragmentManager().findFragmentByTag("failure"));
        return dialog.getArguments().getInt("message_res_id");
    }

    @Test
    public void logInStoresTheProfileAndGoesOn() throws Exception {
        final UserActivity activity = open(UserScreen.LOGIN);
        type(activity, R.id.edt_email, "user@example.org");
        type(activity, R.id.edt_password, "secret");
        activity.findViewById(R.id.btn_signin).performClick();
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(BookingsListActivity.class.getName(), next.getComponent().getClassName());
        UserProfile profile = ((ProfileStorage) AppContainer.createSettings()).load();
        assertEquals("user@example.org", profile.email);
        assertEquals("Test User", profile.name);
        assertNotNull(profile.token);
    }

    @Test
    public void wrongPasswordIsTold() throws Exception {
        UserActivity activity = open(UserScreen.LOGIN);
        type(activity, R.id.edt_email, "user@example.org");
        type(activity, R.id.edt_password, "wrong");
        activity.findViewById(R.id.btn_signin).performClick();
        assertEquals(R.string.err_wrong_credentials, failureMessage(activity));
        assertTrue(!((ProfileStorage) AppContainer.createSettings()).isLoggedIn());
    }

    @Test
    public void registerStoresTheNewProfileAndATakenEmailIsTold() throws Exception {
        final UserActivity activity = open(UserScreen.REGISTER);
        type(activity, R.id.edt_email, "new@example.org");
        type(activity, R.id.edt_name, "Olena");
        type(activity, R.id.edt_phone, "501112233");
        activity.findViewById(R.id.btn_register).performClick();
        await(() -> shadowOf(activity).getNextStartedActivity());
        UserProfile profile = ((ProfileStorage) AppContainer.createSettings()).load();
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
