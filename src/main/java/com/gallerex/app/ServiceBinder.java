/*
 * Wraps one service object in a Binder, so a client that binds can reach that object through
 * getService.
 */
package com.gallerex.app;

import android.os.Binder;

/**
 * Hands a locally bound service to its clients.
 */
public class ServiceBinder<T> extends Binder {
    private final T service; ///< the bound service

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
