/*
 * A base activity for dashboard screens. Each subclass decides whether to hide the action bar and
 * whether to show a banner ad. When the bar is shown, onCreate looks for the activity's own class
 * among the navigation class names and stores its position. The options menu gets a share item,
 * and other menu selections go to OptionsMenuHandler first.
 */
package com.sollania.animemusicostnightcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
	/**
	 * Stays at -1 when the activity's class is not in the navigation list.
	 */
	int navIndex = -1;
	private ImageView headerImage;

	protected abstract boolean hidesActionBar();

	protected abstract boolean showsAds();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (hidesActionBar()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (navIndex == -1) {
			final String[] navClassNames = getNavClassNames();
			// try to initialise selected nav item
			String classname = getClass().getName();
			String packageName = getPackageName() + ".";
			int i;
			for (i = 0; i < navClassNames.length; i++) {
				// The navigation names are package-relative: for example, an entry "Foo" matches
				// the class named by the package name plus ".Foo".
				if (classname.equals(packageName + navClassNames[i])) {
					break;
				}
			}

			// When there is no match, the loop ends with i equal to the array length, so navIndex
			// stays at -1.
			if (i < navClassNames.length) {
				navIndex = i;
			}
		}

		if (showsAds()) {
			AdsHelper.showBanner(this, findViewById(R.id.contentAdLayout));
		}
		// Called on every creation, whether or not this screen shows ads.
		AdsHelper.onScreenShown();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}

		MenuItem item;
		// The share item is added in code after the menu resource is inflated, and is shown as an
		// action.
		item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(R.drawable.ic_share_black_24dp);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (headerImage != null) {
			headerImage.setImageDrawable(null);
			headerImage.setBackgroundDrawable(null);
			headerImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// handle share
		if (itemId == R.id.share) {
			Intent intent = ShareIntents.createShareIntent(this);
			startActivity(intent);
			return true;
		}

		// Because of the short-circuit, the superclass is asked only when OptionsMenuHandler does
		// not handle the item.
		return OptionsMenuHandler.handleItemSelected(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
