package app.fragments;

import android.support.v4.app.ListFragment;

/**
 * Base of the app's list screens.
 */
public class BaseListFragment extends ListFragment {
}
