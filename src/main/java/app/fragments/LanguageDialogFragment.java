/*
 * Lets the user pick the app language from the Language constants and stores the choice in the
 * preference-backed settings. newInstance lists display names in enum order and passes the current
 * language's index. confirm maps the chosen index back through the same order, so list positions
 * and Language.values() indices must stay aligned.
 */
package app.fragments;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;

import app.locale.Language;
import app.settings.AppSettings;
import app.settings.PreferencesEditor;
import app.settings.PreferencesSettings;
import app.settings.Settings;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import ua.com.telbevio.R;

public class LanguageDialogFragment extends SingleChoiceDialogFragment {
  public static final Function<Language, String> LANGUAGE_NAME_MAPPER = new Function<Language, String>() {
    @Override
    public String apply(Language key) {
      return key.displayName;
    }
  };

  public static LanguageDialogFragment newInstance() {
    List<Language> languageList = Arrays.asList(Language.values());
    ArrayList<String> items = Lists.newArrayList(Lists.transform(languageList, LANGUAGE_NAME_MAPPER));
    final Language selectedLanguage = ((PreferencesSettings) AppSettings.getInstance().settings).language;
    // indexOf gives -1 when the stored language is not among the constants, and that -1 is passed
    // on unchanged as the position.
    int position = languageList.indexOf(selectedLanguage);

    LanguageDialogFragment f = new LanguageDialogFragment();
    Bundle args = new Bundle();
    args.putStringArrayList("items", items);
    args.putInt("position", position);
    args.putInt("title_id", R.string.title_select_language);
    f.setArguments(args);

    return f;
  }

  @Override
  public void select(int which) {
  }

  @Override
  public void confirm(int which) {
    Language newLang = Language.values()[which];
    final Settings s;
    Language oldLang = ((PreferencesSettings) (s = AppSettings.getInstance().settings)).language;
    // The editor is saved only when the language actually changes. The crash-report language tag
    // is updated either way.
    if (!newLang.equals(oldLang)) {
      PreferencesSettings ps = (PreferencesSettings) s;
      PreferencesEditor peditor = new PreferencesEditor(ps);
      peditor.putLanguage(newLang);
      peditor.save();
    }

    ACRA.getErrorReporter().putCustomData("appLang", newLang.languageCode);
    super.confirm(which);
  }
}
