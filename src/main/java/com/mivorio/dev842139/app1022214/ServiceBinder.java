/*
 * Hands a bound client a weak link to the service instance in the same process.
 */
package com.mivorio.dev842139.app1022214;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service through service.get();
 * the reference is weak so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * get() returns null once the service has been collected, so clients must check it.
	 */
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
