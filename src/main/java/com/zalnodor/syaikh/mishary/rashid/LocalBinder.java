package com.zalnodor.syaikh.mishary.rashid;

import android.os.Binder;

/**
 * Binder for a service that runs in the app's own process. It hands the bound client the service
 * object itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
