package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.ui.text.ListenerSpan;

import java.util.List;
import java.util.Locale;

/**
 * Small view, size and locale helpers.
 */
public class DensityUtils {

    /**
     * Makes the whole text a link whose click goes to the listener with the TextView.
     */
    public static void setClickListener(TextView textView, View.OnClickListener listener) {
        SpannableString text = new SpannableString(textView.getText());
        text.setSpan(new ListenerSpan(listener), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static int dpToPx(int dp, DisplayMetrics metrics) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics) + 0.5f);
    }

    /** Removes and returns the last element; the list must not be empty. */
    public static <T> T removeLast(List<T> list) {
        return list.remove(list.size() - 1);
    }

    /** Applies the language to the context's resources and the application's, and as the default. */
    public static void setLocale(Context context, String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        for (Context c : new Context[] {context, context.getApplicationContext()}) {
            Resources resources = c.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
