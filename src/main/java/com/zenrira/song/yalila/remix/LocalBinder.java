package com.zenrira.song.yalila.remix;

import android.os.Binder;

/**
 * Binder that hands its service to a client bound from the same process.
 *
 * @param <T> the service's type.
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
