/*
 * Tests how StartupActivity reacts to the stored language: with none it shows a three-item dialog
 * tagged "lang", where a choice stores the language and starts HomeActivity and a cancel finishes
 * without starting anything; with one stored it goes straight to HomeActivity. Its two static
 * helpers also set up language and tab state for the other test classes in this package.
 */
package ua.com.telbevio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import app.locale.Language;
import app.settings.AppSettings;
import app.settings.PreferencesEditor;
import app.settings.PreferencesSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import ua.com.telbevio.R;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Writes the language into the PreferencesSettings held by AppSettings through a
     * PreferencesEditor and saves it; the tests pass null to leave no choice stored, which makes
     * StartupActivity ask.
     */
    static void storeLanguage(Language language) {
        PreferencesEditor editor = new PreferencesEditor((PreferencesSettings) AppSettings.getInstance().settings);
        editor.putLanguage(language);
        editor.save();
    }

    /** The tab bar's state lives as long as the process; a test starts on the tab it names, with empty stacks. */
    static void startOn(app.fragments.NavigationManager.Tab tab) {
        app.fragments.NavigationManager.INSTANCE.activeTab = tab;
        // Each stack is emptied in place, so the map keeps its tabs as keys.
        for (java.util.List<android.content.Intent> stack : app.fragments.NavigationManager.INSTANCE.backstacks.values()) {
            stack.clear();
        }
    }

    @Test
    public void firstLaunchAsksForLanguageThenOpensSearch() {
        storeLanguage(null);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lang");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ListView list = alert.getListView();
        assertEquals(3, list.getCount());
        // Item 0 followed by the positive button stores UKRAINIAN.
        list.performItemClick(list.getChildAt(0), 0, 0);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Language.UKRAINIAN, ((PreferencesSettings) AppSettings.getInstance().settings).language);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // HomeActivity built from the started intent must show its search label in Ukrainian and
        // hold a view with id 1000 + 2.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertEquals("Шукати", ((android.widget.TextView) home.findViewById(R.id.btn_search)).getText().toString());
        assertNotNull(home.findViewById(1000 + 2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheLanguageChoiceClosesTheApp() {
        storeLanguage(null);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lang")).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedLanguageOpensSearchAtOnce() {
        storeLanguage(Language.ENGLISH);
        // With a language stored no dialog appears: HomeActivity is started during setup and
        // StartupActivity finishes.
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
