/*
 * serviceRef.get() returns null once the service has been collected, so each use must check for
 * null.
 */
package id.raltedor.sholawatrebana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service back to its clients in this process.
 */
public class ServiceBinder<T> extends Binder {
	/** Weak, so a client holding the binder does not keep a destroyed service alive. */
	public final WeakReference<T>	serviceRef;

	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
