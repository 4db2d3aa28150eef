/*
 * Clients reach the service through service.get(), which returns null once the service has been
 * collected.
 */
package com.bellaria.laguevietamala;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
