package com.jaldeZo.ostnarutooffline;

import android.content.Context;

/** SKELETON */
final class ThemeUtils {
	private ThemeUtils() { }
	static int getThemeColor(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
	static int getThemeResource(Context context, int attr) { throw new UnsupportedOperationException("TODO"); }
	static Context createThemedContext(Context context, int themeRes) { throw new UnsupportedOperationException("TODO"); }
	static int getBaseColor(Context context) { throw new UnsupportedOperationException("TODO"); }
	static int deriveActiveColor(Context context, int baseColor) { throw new UnsupportedOperationException("TODO"); }
}
