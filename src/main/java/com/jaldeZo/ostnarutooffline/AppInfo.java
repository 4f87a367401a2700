package com.jaldeZo.ostnarutooffline;

import android.content.Context;

/** SKELETON */
final class AppInfo {
	private AppInfo() { }
	static int getAccentColor(Context context) { throw new UnsupportedOperationException("TODO"); }
	static String getAppName(Context context, int id) { throw new UnsupportedOperationException("TODO"); }
}
