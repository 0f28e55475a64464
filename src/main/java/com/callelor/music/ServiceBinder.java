package com.callelor.music;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * In-process binder returned by onBind of AudioService and AudioCacheService. Clients cast the
 * IBinder to it and read the service through serviceReference. The reference is weak, so a client
 * that keeps the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
