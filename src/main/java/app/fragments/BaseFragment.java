package app.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of the app's form and content screens.
 */
public class BaseFragment extends Fragment {
}
