/*
 * Rounds a list's outer corners by wrapping any adapter given to setAdapter in RoundedAdapter.
 * RoundedAdapter passes every call through to the wrapped adapter, except that getView puts a
 * CornerClipDrawable of cornerRadius behind the first and last item views. The radius comes from
 * XML or defaults to 16dp. Data-set observers are registered directly on the wrapped adapter.
 */
package net.lanmevel.icommons.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import app.ui.drawable.CornerClipDrawable;
import ua.com.telbevio.R;

/**
 * A ListView that furnishes the cell views it feeds
 * out with CornerClipDrawables when they are the first
 * or last cell in the list. This results in a rounded
 * list with nice corners.
 */
public class RoundedListView extends ListView {
    /**
     * Copied into each RoundedAdapter when setAdapter runs.
     */
    public final int cornerRadius;
    
    public RoundedListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // read round radius attr from xml, if set:
        TypedArray a = context.obtainStyledAttributes(
            attrs, R.styleable.RoundedListView, 0, 0);

        // Index 0 is the first attribute of the RoundedListView styleable; when it is not set, the
        // 16dp default is used.
        cornerRadius = a.getDimensionPixelSize(
            0, computeDefaultRadius(context));
        // After recycle the TypedArray may be reused elsewhere, so it is read only before this
        // call.
        a.recycle();
    }

    public RoundedListView(Context context) {
        super(context);
        cornerRadius = computeDefaultRadius(context);
    }

    public final int computeDefaultRadius(Context c) {
        // 16dp
        float size = 16.0f;
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.33, 16dp is
        // 21.28 and becomes 21.
        return (int) (TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, size,
            c.getResources().getDisplayMetrics()) + 0.5f);
    }

    @Override public void setAdapter(ListAdapter a) {
        // A null adapter is passed on as null rather than wrapped.
        super.setAdapter(a == null ? null :
            new RoundedAdapter(a, cornerRadius));
    }

    /**
     * Wraps an adapter and rounds the backgrounds of the
     * first and last item views it returns.
     */
    private static class RoundedAdapter implements WrapperListAdapter, Filterable {
        public final ListAdapter wrapped;
        public final boolean filterable;
        public final int radius;

        public RoundedAdapter(ListAdapter wrap, int radius) {
            wrapped = wrap;
            // Checked once here; getFilter returns null whenever the wrapped adapter is not
            // Filterable.
            filterable = wrap instanceof Filterable;
            this.radius = radius;
        }

        @Override public ListAdapter getWrappedAdapter() { return wrapped; }
        @Override public boolean areAllItemsEnabled() { return wrapped.areAllItemsEnabled(); }
        @Override public int getCount() { return wrapped.getCount(); }
        @Override public Filter getFilter() { return filterable ? ((Filterable)wrapped).getFilter() : null; }
        @Override public Object getItem(int idx) { return wrapped.getItem(idx); }
        @Override public long getItemId(int idx) { return wrapped.getItemId(idx); }

        @Override public int getItemViewType(int idx) {
            boolean top = idx == 0;
            boolean bottom = idx == wrapped.getCount() - 1;
            // -1 is the platform's ignore view type, so first and last views are kept out of
            // recycling and their rounded backgrounds never reappear at middle positions. In a
            // one-item list that single item is both first and last.
            return top || bottom ? -1 : wrapped.getItemViewType(idx);
        }

        @Override public View getView(int idx, View reuse, ViewGroup parent) {
            // The wrapped adapter builds or rebinds the view first, and rounding is applied over
            // whatever background it set.
            View v = wrapped.getView(idx, reuse, parent);
            
            boolean top = idx == 0;
            boolean bottom = idx == wrapped.getCount() - 1;
            
            if(top || bottom) {
                Drawable d = v.getBackground();

                // Skipping backgrounds that are already CornerClipDrawable keeps a view returned
                // again from being wrapped twice.
                if(d != null && !(d instanceof CornerClipDrawable)) {
                    CornerClipDrawable dx = new CornerClipDrawable(
                        d, radius, top, bottom, CornerClipDrawable.Orientation.VERTICAL);
                    
                    // Padding is saved here and restored after the swap, because setting a new
                    // background can replace a view's padding with the drawable's own padding.
                    int left   = v.getPaddingLeft();
                    int paddingTop = v.getPaddingTop();
                    int right  = v.getPaddingRight();
                    int paddingBottom = v.getPaddingBottom();
                    v.setBackgroundDrawable(dx);
                    v.setPadding(left, paddingTop, right, paddingBottom);
                    d.setCallback(dx); // invalidations go through the wrapper
                }
            }
            return v;
        }

        /**
         * Unchanged, because -1 is not one of the counted types.
         */
        @Override public int getViewTypeCount() { return wrapped.getViewTypeCount(); }
        @Override public boolean hasStableIds() { return wrapped.hasStableIds(); }
        @Override public boolean isEmpty() { return wrapped.isEmpty(); }
        @Override public boolean isEnabled(int position) { return wrapped.isEnabled(position); }

        /**
         * notifyDataSetChanged on the wrapped adapter reaches the list directly, without this
         * wrapper relaying it.
         */
        @Override public void registerDataSetObserver(DataSetObserver observer) {
            wrapped.registerDataSetObserver(observer);
        }

        @Override public void unregisterDataSetObserver(DataSetObserver observer) {
            wrapped.unregisterDataSetObserver(observer);
        }

    }
}
