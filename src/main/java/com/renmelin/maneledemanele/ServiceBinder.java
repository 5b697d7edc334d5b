package com.renmelin.maneledemanele;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind: it holds a weak reference to the service,
 * so a bound activity reaches the service object without keeping it alive.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
