/*
 * A generic binder that a service returns from onBind, so a client in the same process can call
 * the service object directly.
 */
package com.brabevik.lagujudika;

import android.os.Binder;

/**
 * Hands a client in the same process the service it bound to.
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
