/*
 * Turns a millisecond count into clock text. Negative times print as 0:00, and partial seconds are
 * dropped, so 1999 gives 0:01.
 */
package com.jaldeZo.ostnarutooffline;

/** Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on. Example: 65000 gives 1:05. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	static String format(int ms) {
		int totalSeconds = Math.max(ms, 0) / 1000;
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds / 60) % 60;
		int seconds = totalSeconds % 60;
		// 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s, printed as 1:02:05.
		if (hours > 0) {
			return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
	}
}
