/*
 * Matches the signature of AsyncTask.cancel, so an AsyncTask subclass satisfies it with no extra
 * code.
 */
package com.jaldeZo.ostnarutooffline;

/** A running track-info fetch that the screen can cancel. AsyncTask.cancel implements it. */
interface TrackInfoLoader {
	boolean cancel(boolean mayInterruptIfRunning);
}
