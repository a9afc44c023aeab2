/*
 * Abstract base that fixes the lifecycle order for the app's screens. onCreate has the subclass
 * set its content, and onPostCreate then colours the toolbar from the theme's primary colour once
 * that content exists. onResume reloads ads each time a screen that enables them comes back.
 * Subclasses supply the names, title, ad switch and view work.
 */
package id.raltedor.sholawatrebana;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, colours the controls like the toolbar and
 * reloads ads where they are enabled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * A flag computed once and kept.
	 */
	static final class FlagCache {
		/**
		 * False until value has been worked out; value means nothing before then.
		 */
		boolean	computed;
		boolean	value;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.inflateContentView();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 keeps the foreground of the toolbar theme.
		this.applyToolbarColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.isAdEnabled()) {
			this.reloadAds();
		}
	}

	public abstract String[] getActivityClasses();

	protected abstract String getTabName();

	protected abstract String getActivityTitle();

	protected abstract boolean isAdEnabled();

	protected abstract void inflateContentView();

	protected abstract void applyToolbarColors(int backgroundColor, int foregroundColor);

	public void reloadAds() {
		AdManager.reset();
	}

	/**
	 * Called by a screen's onCreateOptionsMenu once it has inflated its own items.
	 */
	protected boolean buildOptionsMenu(final MenuInflater inflater, final Menu menu) {
		// The inflater is not used here; the result is whatever the platform's own menu creation
		// returns for this menu.
		return super.onCreateOptionsMenu(menu);
	}
}
