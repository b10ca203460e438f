/*
 * Binder that holds a service of type T weakly for local clients.
 */
package com.brabevio.Hi4MusicStudio;

final class ServiceBinder<T> extends LocalBinder {

    ServiceBinder(T service) {
        super(service);
    }
}
