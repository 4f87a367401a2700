package com.jaldeZo.ostnarutooffline;

import android.content.Context;

/** The app's display name, as the screens show it when no track text exists. */
final class AppInfo {
	private AppInfo() { }

	/** The resource id of the application label, or 0 when the label is not a resource. */
	static int getAppLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of the label id from getAppLabelRes; with 0, the label the package manager reports. */
	static String getAppName(Context context, int labelRes) {
		if (labelRes != 0) {
			return context.getString(labelRes);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
