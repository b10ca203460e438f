package com.brabevio.Hi4MusicStudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process the service itself.
 */
class LocalBinder extends Binder {

    /**
     * Weak: this binder alone does not keep the service from being collected.
     */
    final WeakReference<Object> serviceReference;

    LocalBinder(Object service) {
        serviceReference = new WeakReference<Object>(service);
    }
}
