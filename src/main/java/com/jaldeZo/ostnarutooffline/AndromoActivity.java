package com.jaldeZo.ostnarutooffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the setContentView() hook
 * and makes the layout's toolbar the action bar; the Up arrow shows only when a parent screen
 * named by getParentClassNamesArray exists. Once the controls exist, onPostCreate hands the
 * theme's colours to onToolbarSwatchReady and posts onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Finds the parent screen among the class names the activity offers. */
	static class ParentReachability {
		/**
		 * True when one of the activity's parent class names names a class of the app. The style
		 * names the look of the caller's toolbar; the answer does not depend on it.
		 */
		boolean isReachable(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}

		/** The first named class that exists, or null. */
		Class<?> findParent(AndromoActivity activity) {
			for (String className : activity.getParentClassNamesArray()) {
				try {
					return Class.forName(className);
				} catch (ClassNotFoundException e) {
					// Not part of the app: the next name is tried.
				}
			}
			return null;
		}
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();
	/** The screen's name and kind for analytics; nothing is sent. */
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/**
	 * The subclass's onCreate has built its controls by now. The controls get the theme's primary
	 * colour as background and -1 as foreground, which makes the subclass derive it from the
	 * toolbar theme. The ad load waits until the screen is shown.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
		new Handler().post(new Runnable() {
			@Override
			public final void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu once it has filled the menu: the result is what
	 * onCreateOptionsMenu(Menu) returns, so the menu shows unless hideMenu is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hideMenu) {
		return !hideMenu;
	}

	/** Up goes to the parent screen, which comes back to the front instead of a new copy. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent(this, new ParentReachability().findParent(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once, after the screen is shown. The base loads nothing. */
	public void onDelayedAdLoad() {
	}

	/** Receives the controls' background colour and the foreground colour, -1 when there is none. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}
}
