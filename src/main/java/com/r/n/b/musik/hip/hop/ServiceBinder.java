package com.r.n.b.musik.hip.hop;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands to its clients: a weak reference to the service itself. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
