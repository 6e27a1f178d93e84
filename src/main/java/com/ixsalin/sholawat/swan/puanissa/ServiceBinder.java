package com.ixsalin.sholawat.swan.puanissa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service hands its clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
