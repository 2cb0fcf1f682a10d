package com.brameto.lagudemybanyuwangioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a held binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> reference;

	public ServiceBinder(T service)
	{
		reference = new WeakReference<>(service);
	}
}
