/*
 * Clickable text span that passes each click on its text straight to the View.OnClickListener
 * given at construction.
 */
package app.ui.text;

import android.text.style.ClickableSpan;
import android.view.View;

public class ListenerSpan extends ClickableSpan {

    public final View.OnClickListener listener;

    public ListenerSpan(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.onClick(v);
    }

}
