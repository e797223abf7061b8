/*
 * Activity base class that relays its create, start, stop and destroy callbacks to registered
 * listeners, in registration order. Each relay runs after the superclass call. Listeners are added
 * without duplicates and removed on request. LifecycleAdapter supplies empty callbacks, so a
 * listener overrides only the events it needs.
 */
package com.valnomex.esigna.mobile.androidcrop;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

abstract class CropLifecycleActivity extends Activity
{
	private final ArrayList<CropLifecycleActivity.LifecycleListener> listeners = new ArrayList();

	/**
	 * A listener already present by equals is ignored, so it is notified once per event. A
	 * listener added after onCreate has run never receives onActivityCreated.
	 */
	public void addLifecycleListener(CropLifecycleActivity.LifecycleListener listener)
	{
		if(!this.listeners.contains(listener))
		{
			this.listeners.add(listener);
		}

	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Adding or removing a listener from inside a callback changes the list mid-iteration, and
		// the ArrayList iterator may then throw ConcurrentModificationException.
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onActivityCreated(this);
		}

	}

	protected void onDestroy()
	{
		super.onDestroy();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onActivityDestroyed(this);
		}

	}

	protected void onStart()
	{
		super.onStart();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onActivityStarted(this);
		}

	}

	protected void onStop()
	{
		super.onStop();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onActivityStopped(this);
		}

	}

	public void removeLifecycleListener(CropLifecycleActivity.LifecycleListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Every callback is a no-op, so subclasses override only the events they care about.
	 */
	public static class LifecycleAdapter implements CropLifecycleActivity.LifecycleListener
	{
		public void onActivityCreated(CropLifecycleActivity activity)
		{
		}

		public void onActivityDestroyed(CropLifecycleActivity activity)
		{
		}

		public void onActivityStarted(CropLifecycleActivity activity)
		{
		}

		public void onActivityStopped(CropLifecycleActivity activity)
		{
		}
	}

	public interface LifecycleListener
	{
		void onActivityCreated(CropLifecycleActivity activity);

		void onActivityDestroyed(CropLifecycleActivity activity);

		void onActivityStarted(CropLifecycleActivity activity);

		void onActivityStopped(CropLifecycleActivity activity);
	}
}
