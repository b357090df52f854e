/*
 * Returned from a service's onBind; clients read serviceReference.get() and must check for null
 * before using the service.
 */
package com.almedor.mboso_tamu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service. The reference is weak so a binder kept by a client
 * does not keep a destroyed service alive; get() may then return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
