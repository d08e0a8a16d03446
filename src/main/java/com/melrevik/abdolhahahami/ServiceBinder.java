package com.melrevik.abdolhahahami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in the same process; the reference is weak so a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {

    /**
     * get() returns null once the service is gone, so every client must check it.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
