/*
 * Settings screen. It installs a toolbar as the action bar with an up arrow, embeds
 * ConfigurationFragment, and shows an environment badge derived from the server URL. The up arrow
 * behaves like back. Each resume reinstalls the config-deleted watcher, so a reset while this
 * screen is showing returns the user to MainActivity.
 */
package com.valnomex.esigna.mobile.box.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.fragments.ConfigurationFragment;
import app.support.ServerConfig;

public class ConfigurationActivity extends OrientationActivity
{
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_configuracion);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setTitle(R.string.configuracion);

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		if(toolbar != null)
		{
			toolbar.setTitleTextColor(Color.WHITE);
		}

		ConfigurationFragment fragment = new ConfigurationFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace rather than add, so after recreation the fragment restored by the fragment
		// manager is swapped for a fresh one instead of stacking a second copy.
		transaction.replace(R.id.fragmentContainer, fragment, "ConfigurationFragment");
		transaction.commit();

		TextView entorno = (TextView) findViewById(R.id.entorno);
		if(entorno != null)
		{
			// The substring checks run in order, so a URL containing both markers shows PRE. Any
			// other URL hides the badge with GONE, so it takes no space.
			String serverURL = ServerConfig.getServerUrl(context);
			if(serverURL.contains("preprod.example"))
			{
				entorno.setVisibility(View.VISIBLE);
				entorno.setText("PRE");
			}
			else if(serverURL.contains("qa.example"))
			{
				entorno.setVisibility(View.VISIBLE);
				entorno.setText("TEST");
			}
			else
			{
				entorno.setVisibility(View.GONE);
			}
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home id is the up arrow. It acts as back, and the call still continues to super.
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onResume()
	{
		super.onResume();
		// Installed on every resume, so the reset listener refers to this activity whenever it
		// returns to the front.
		BoxApplication.watchConfigDeleted(ConfigurationActivity.this);
	}
}
