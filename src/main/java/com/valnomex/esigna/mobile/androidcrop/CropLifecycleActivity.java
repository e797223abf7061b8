package com.valnomex.esigna.mobile.androidcrop;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base activity that relays create, start, stop and destroy to its listeners, in registration
 * order, always after the framework callback has run.
 */
abstract class CropLifecycleActivity extends Activity
{
	private final ArrayList<CropLifecycleActivity.LifecycleListener> listeners = new ArrayList();

	public void addLifecycleListener(CropLifecycleActivity.LifecycleListener listener)
	{
		// Duplicates are ignored, so each listener hears an event at most once.
		if(!this.listeners.contains(listener))
		{
			this.listeners.add(listener);
		}

	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A listener must not add or remove listeners from inside a callback; the ArrayList
		// iterator would throw ConcurrentModificationException.
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onCreate2(this);
		}

	}

	protected void onDestroy()
	{
		super.onDestroy();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onDestroy2(this);
		}

	}

	protected void onStart()
	{
		super.onStart();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onStart2(this);
		}

	}

	protected void onStop()
	{
		super.onStop();
		Iterator iterator = this.listeners.iterator();

		while(iterator.hasNext())
		{
			((CropLifecycleActivity.LifecycleListener)iterator.next()).onStop2(this);
		}

	}

	public void removeLifecycleListener(CropLifecycleActivity.LifecycleListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Empty implementation, so a listener overrides only the events it needs.
	 */
	public static class LifecycleAdapter implements CropLifecycleActivity.LifecycleListener
	{
		public void onCreate2(CropLifecycleActivity activity)
		{
		}

		public void onDestroy2(CropLifecycleActivity activity)
		{
		}

		public void onStart2(CropLifecycleActivity activity)
		{
		}

		public void onStop2(CropLifecycleActivity activity)
		{
		}
	}

	public interface LifecycleListener
	{
		void onCreate2(CropLifecycleActivity activity);

		void onDestroy2(CropLifecycleActivity activity);

		void onStart2(CropLifecycleActivity activity);

		void onStop2(CropLifecycleActivity activity);
	}
}
