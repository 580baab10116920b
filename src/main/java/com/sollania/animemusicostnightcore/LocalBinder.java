package com.sollania.animemusicostnightcore;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for services that run in the app's own process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the very instance passed to the constructor.
     */
    public T getService() {
        return service;
    }
}
