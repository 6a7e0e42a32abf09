/*
 * Base activity on l giving every subclass one Placeholder, store.
 */
package app.fragments;

import a.b.e.a.l;

/**
 * Base class holding a {@link Placeholder}.
 */
public abstract class BaseActivity extends l {

	public final Placeholder store = new Placeholder();

}
