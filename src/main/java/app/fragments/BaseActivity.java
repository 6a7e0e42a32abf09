/*
 * Base activity on AppCompatActivity giving every subclass one Placeholder, store.
 */
package app.fragments;

import android.support.v7.app.AppCompatActivity;

/**
 * Base class holding a {@link Placeholder}.
 */
public abstract class BaseActivity extends AppCompatActivity {

	public final Placeholder store = new Placeholder();

}
