/*
 * Static helpers that each read one attribute from a context's theme through a single-entry
 * TypedArray, recycled before returning. The toolbar's colour pair comes from getBaseColor and
 * deriveInactiveColor.
 */
package com.jaldeZo.ostnarutooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
final class ThemeUtils {
	private ThemeUtils() { }

	/** The colour the theme gives attr; a colour state list gives its default colour, a missing attr 0. */
	static int getThemeColor(Context context, int attr) {
		// With a one-element attribute array, the attribute's value sits at index 0 of the
		// TypedArray.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		// recycle returns the array to the framework's pool, and reading it afterwards is not
		// allowed, so the value is copied out first.
		values.recycle();
		return color;
	}

	/** The resource id the theme gives a reference attr, or 0 when the theme does not set it. */
	static int getThemeResource(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resourceId = values.getResourceId(0, 0);
		values.recycle();
		return resourceId;
	}

	/** The context with themeRes laid over its theme, e.g. the toolbar's theme overlay. */
	static Context createThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour, which icons and titles on the toolbar use. */
	static int getBaseColor(Context context) {
		return getThemeColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * baseColor dimmed by the theme's disabled alpha: the look of a mode that is off (shuffle
	 * off, repeat off).
	 */
	static int deriveInactiveColor(Context context, int baseColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Without disabledAlpha in the theme, 0.5 is used: an opaque base (alpha 255) gives 255 *
		// 0.5 = 127.5, rounded to 128.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only the alpha changes; red, green and blue are copied from baseColor.
		return Color.argb(Math.round(Color.alpha(baseColor) * alpha), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
	}
}
