/*
 * Statuses are matched by name, so renaming a constant makes valueOf throw on names that were
 * stored before the rename.
 */
package com.jaldeZo.ostnarutooffline;

/**
 * The step a playlist manager is at. The names are stored in shared preferences and sent in the
 * STATUS extra, and both are read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
