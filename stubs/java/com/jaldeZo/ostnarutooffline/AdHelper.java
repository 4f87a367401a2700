package com.jaldeZo.ostnarutooffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: it loads no ad and leaves the
 * ad layout empty.
 */
final class AdHelper {
	private AdHelper() {
	}

	static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	static void resume() {
	}
}
