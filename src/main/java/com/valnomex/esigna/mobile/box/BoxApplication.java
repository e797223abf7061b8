/*
 * Application subclass whose static helpers are shared by the activities. They cover: a config
 * lookup with a fallback alias; a per-process typeface cache keyed by asset path; a lazily
 * computed display density; and a certificate alias with a default. onCreate switches logging from
 * a boolean resource. watchConfigDeleted installs a reset listener that shows a blocking dialog
 * and sends the user back to MainActivity.
 */
package com.valnomex.esigna.mobile.box;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.activities.MainActivity;

import java.util.HashMap;

import certs.CertificateTypes;
import app.network.keys.DnieCertManager;
import app.listeners.ResetListener;
import app.util.Logger;
import app.res.SignatureProvider;

public class BoxApplication extends Application
{
	/**
	 * Entries are only ever added, so each distinct font asset is loaded once per process.
	 */
	private static HashMap<String, Typeface> typefaceCache = new HashMap<>();
	private static float density = -1.0F;


	/**
	 *  If the configuration is a DnieCertManager, sets the reset listener
	 *
	 * @param activity
	 */
	public static void watchConfigDeleted(final Activity activity)
	{
		// getConfig runs twice, once for the type check and once for the cast. The null check
		// guards the second result.
		if(getConfig(activity) instanceof DnieCertManager)
		{
			Logger.debug("BoxApp", "Setting configDeletedListener");
			DnieCertManager manager = (DnieCertManager) getConfig(activity);
			if(manager != null)
			{
				// The listener holds the activity. When a reset fires, the dialog appears only if
				// the activity is not finishing. Its button opens MainActivity and finishes the
				// current screen.
				manager.setResetListener(new ResetListener()
				{
					@Override
					public void onReset()
					{
						if(activity != null && !activity.isFinishing())
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.config_deleted).setMessage(R.string.config_deleted_message).setCancelable(false)
								.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										activity.startActivity(new Intent(activity, MainActivity.class));
										activity.finish();
									}
								});
							builder.create().show();
						}
					}
				});
			}
		}
	}

	/**
	 * Obtiene la configuracion
	 *
	 * @return Objeto de configuracion
	 */
	public static SignatureProvider getConfig(Activity activity)
	{
		// The default lookup is tried first. On any exception it retries with the alias "cert",
		// and it returns null if that also fails, so callers must handle null.
		try
		{
			return CertificateTypes.getProvider(activity);
		}
		catch(Exception e)
		{
			try
			{
				return CertificateTypes.getProvider(activity, "cert");
			}
			catch(Exception e1)
			{
				return null;
			}
		}
	}

	public static synchronized float getDensity(Context context)
	{
		// -1 means not computed yet. The unit is dp, so this stores pixels per dp, e.g. 2.0 on an
		// xhdpi screen.
		if(Math.abs(density - -1.0F) < 1.0E-4F)
		{
			density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
		}

		return density;
	}

	/**
	 * Synchronized so two callers cannot create the same font at once. If createFromAsset throws,
	 * nothing is cached for that path.
	 */
	public static synchronized Typeface getTypeface(Context context, String path)
	{
		if(typefaceCache.get(path) == null)
		{
			typefaceCache.put(path, Typeface.createFromAsset(context.getAssets(), path));
		}

		return typefaceCache.get(path);
	}

	public static String getCertAlias(Context context)
	{
		String alias = CertificateTypes.getAlias(context);
		// An empty alias falls back to "cert", the same alias getConfig retries with. getAlias
		// must not return null, or isEmpty throws.
		if(alias.isEmpty())
		{
			alias = "cert";
		}
		return alias;
	}

	public void onCreate()
	{
		super.onCreate();
		// The framework calls this before any activity is created, so logging is set from the
		// start.
		Logger.setEnabled(this.getApplicationContext().getResources().getBoolean(R.bool.logs_activados));
	}
}
