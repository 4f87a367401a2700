/*
 * A Binder whose only content is a weak reference to the service that created it.
 */
package com.jaldeZo.ostnarutooffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service sees null.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * Call get() on every use and check the result for null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
