package com.jaldeZo.ostnarutooffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON: base of the audio screens. */
public abstract class AndromoActivity extends AppCompatActivity {
	/** Decides whether the Up arrow shows: true when a parent screen named by the activity can be reached. */
	static class ParentReachability {
		boolean isReachable(AndromoActivity activity, String style) { throw new UnsupportedOperationException("TODO"); }
	}

	protected abstract void setContentView();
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
	}

	protected void setToolbarTitle(int titleRes) { throw new UnsupportedOperationException("TODO"); }
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addDefaultItems) { throw new UnsupportedOperationException("TODO"); }
	public void onDelayedAdLoad() { }
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) { }
}
