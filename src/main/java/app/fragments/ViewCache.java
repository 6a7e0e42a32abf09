/*
 * Keeps views keyed by id. findView returns null for an id that was never stored and casts
 * unchecked to the type the caller expects.
 */
package app.fragments;

import android.util.SparseArray;
import android.view.View;

public final class ViewCache {
  public final SparseArray<View> views = new SparseArray<View>();

  public <T extends View> T findView(int id) {
    return (T) views.get(id);
  }
}
