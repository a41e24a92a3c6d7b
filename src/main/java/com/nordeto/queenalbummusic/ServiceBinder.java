/*
 * getService returns the same object every time and does no cross-process work, so the client must
 * run in the service's process.
 */
package com.nordeto.queenalbummusic;

import android.os.Binder;

/** Hands a local service to the client that bound it. */
final class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
