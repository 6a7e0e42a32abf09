/*
 * Decides on launch whether a language must be chosen. With no stored language it stores a guess
 * from the device locale, reloads it into the settings and shows the language dialog; confirming
 * that dialog opens the home screen, while cancelling it clears the stored language and closes the
 * activity. With a language already stored it goes straight to the home screen.
 */
package ua.com.telbevio.ui;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import app.util.AppContainer;
import app.fragments.BaseActivity;
import app.fragments.LanguageDialogFragment;
import app.fragments.SingleChoiceDialogFragment;
import app.locale.Language;
import app.settings.AppSettings;
import app.settings.PreferencesEditor;
import app.settings.PreferencesSettings;
import app.settings.Settings;

public class StartupActivity extends BaseActivity
    implements SingleChoiceDialogFragment.ChoiceListener {

  /**
   * Shared settings instance, cast to PreferencesSettings wherever the language is read or
   * written.
   */
  public Settings settings;

  /**
   * Clearing the stored language means the next launch finds it null and asks again.
   */
  @Override
  public void onCancelled(SingleChoiceDialogFragment dialog) {
    PreferencesSettings preferencesSettings = (PreferencesSettings) settings;
    PreferencesEditor editor = new PreferencesEditor(preferencesSettings);
    editor.putLanguage(null);
    editor.save();
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = AppSettings.getInstance().settings;
    if (((PreferencesSettings) settings).language == null) {
      Configuration c = getResources().getConfiguration();
      String languageCode = c.locale.getLanguage();
      // English is the fallback when no Language value has the device's language code; the first
      // match wins.
      Language language = Language.ENGLISH;
      for (Language lang : Language.values()) {
        if (lang.languageCode.equals(languageCode)) {
          language = lang;
          break;
        }
      }
      PreferencesSettings preferencesSettings = (PreferencesSettings) settings;
      SharedPreferences.Editor editor = preferencesSettings.prefs.edit();
      // The ordinal is written synchronously via commit, so it is already in the preferences when
      // loadLanguage runs.
      editor.putInt("language", language == null ? -1 : language.ordinal());
      editor.commit();
      preferencesSettings.loadLanguage();
      LanguageDialogFragment.newInstance().show(getSupportFragmentManager(), "lang");
    } else {
      startActivity(AppContainer.homeIntent(this));
      finish();
    }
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
  public void onConfirmed(SingleChoiceDialogFragment dialog, int which, boolean checked) {
    startActivity(AppContainer.homeIntent(this));
    finish();
  }
}
