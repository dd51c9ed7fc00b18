/*
 * Lets a bound client reach the service object by casting the binder and reading serviceReference,
 * as SetRingtoneService does with AudioCacheService.
 */
package com.prilato.KatyPerry.bestsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It only holds a weak reference to the service,
 * so serviceReference.get() can yield null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
