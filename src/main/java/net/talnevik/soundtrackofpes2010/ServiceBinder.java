package net.talnevik.soundtrackofpes2010;

import android.os.Binder;

/**
 * @brief ServiceBinder hands a bound client the service it is bound to.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(final T service)
	{
		this.service = service;
	}

	/**
	 * A local Binder hands back the same instance, so this works only within this process.
	 */
	public final T getService()
	{
		return service;
	}
}
