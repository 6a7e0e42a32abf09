/*
 * Clickable span that holds a Uri and a SpanTarget; a click treats the target as a
 * PrebookingSummaryFragment and notifies its link listener, doing nothing when none is set.
 */
package app.ui.text;

import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import app.fragments.PrebookingSummaryFragment;

public class UriSpan extends ClickableSpan {

    public final Uri uri;
    public final SpanTarget target;

    public UriSpan(SpanTarget target, Uri uri) {
        this.target = target;
        this.uri = uri;
    }

    @Override
    public void onClick(View view) {
        PrebookingSummaryFragment.LinkListener listener = ((PrebookingSummaryFragment) target).listener;
        if (listener != null) {
            listener.onLinkClicked();
        }
    }

}
