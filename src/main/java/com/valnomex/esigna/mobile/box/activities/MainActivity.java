package com.valnomex.esigna.mobile.box.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.crypto.signservice.SignServiceManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.json.JSONException;

import app.network.keys.CsManager;
import app.util.Logger;
import app.support.PermissionUtils;
import app.support.PrefsStore;

/**
 * Hosts the Cordova web view as the main screen and acts as CordovaInterface, routing plugin
 * permission requests and activity results through this activity.
 */
public class MainActivity extends OrientationActivity implements CordovaInterface
{
	// Constants
	private static final String[] SUPPORTED_LOCALES = new String[] { "ca", "es", "en" };
	/**
	 * Up to Android 12 the legacy storage pair is needed; from TIRAMISU (API 33) the media
	 * permissions replace it.
	 */
	private static String[] LEGACY_PERMISSIONS = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.READ_EXTERNAL_STORAGE" };
	private static String[] MEDIA_PERMISSIONS = new String[] { "android.permission.READ_MEDIA_IMAGES",
		"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO" };

	// Cordova
	private final java.util.concurrent.ExecutorService threadPool = java.util.concurrent.Executors.newCachedThreadPool();
	protected CordovaPreferences preferences;
	protected ArrayList<PluginEntry> pluginEntries;
	// Plugin to call when activity result is received
	private CordovaPlugin activityResultPlugin;
	// Plugin to call when permission results are received
	private CordovaPlugin pendingPermissionPlugin;
	private CordovaWebView webView;
	private String serverUrl;
	private FrameLayout container;
	private View noPermissionsView;
	private String callbackService;
	// Restarts the web app on next resume
	private boolean needsReload = false;

	/**
	 * The web app starts only once every required permission is granted. Otherwise content is
	 * hidden, the notice shown, and the missing ones requested with code 21, answered in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermissions()
	{
		String[] deniedPermissions = PermissionUtils.getDeniedPermissions(getApplicationContext(), getRequiredPermissions());

		// At least 1 permission has been denied
		if(deniedPermissions.length > 0)
		{
			container.setVisibility(View.GONE);
			noPermissionsView.setVisibility(View.VISIBLE);
			ActivityCompat.requestPermissions(this, deniedPermissions, 21);
		}
		else
		{
			showWebApp();
		}
	}

	/**
	 * Flushes webView cookies and clears its history and cache
	 */
	private void clearWebCache()
	{
		webView.getCookieManager().flush();
		webView.clearHistory();
		webView.clearCache();
	}

	private void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Every permission result, code 21 included, reaches the last plugin that asked. The
		// reference is cleared only after a call that does not throw.
		if(pendingPermissionPlugin != null)
		{
			try
			{
				pendingPermissionPlugin.onRequestPermissionResult(requestCode, permissions, grantResults);
				pendingPermissionPlugin = null;
			}
			catch(JSONException e)
			{
				Logger.error(e);
			}
		}
	}

	/**
	 *  Starts showing webView
	 */
	private void startWebApp()
	{
		// The URL must exist before initCordova, which loads it.
		configureServerUrl();
		initCordova();
	}

	/**
	 * Configures language and server URL
	 */
	private void configureServerUrl()
	{
		selectLanguage();
		// selectLanguage runs first so "idioma" always holds a supported code, e.g. the server_url
		// string followed by "?locale=es".
		serverUrl = context.getString(R.string.server_url).concat("?locale=").concat(PrefsStore.getInstance(context).getString("idioma"));
	}

	/**
	 * Shows content and hides permission message
	 */
	private void showWebApp()
	{
		// Each call builds and attaches a new web view through startWebApp.
		container.setVisibility(View.VISIBLE);
		noPermissionsView.setVisibility(View.GONE);
		startWebApp();
	}

	/**
	 * Attaches the webView to the layout
	 */
	private void launchWebView()
	{
		createWebView(false);
	}

	/**
	 * Creates and stores a new webView instance, and attaches it to the container
	 *
	 * @param hasBackStack unused
	 */
	private void createWebView(boolean hasBackStack)
	{

		// The engine reads preferences, so loadConfig must already have run; initCordova
		// guarantees that.
		webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), preferences));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.getView().setLayoutParams(layoutParams);
		// A new instance gets its cache and history cleared, is bound to this activity and the
		// plugin entries, and then loads serverUrl.
		if(!webView.isInitialized())
		{
			clearWebCache();
			webView.init(this, pluginEntries, preferences);
			webView.getPluginManager().init();
			// Go to initial page
			webView.loadUrl(serverUrl);
		}

		container.addView(webView.getView());
	}

	public static String[] getRequiredPermissions()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MEDIA_PERMISSIONS : LEGACY_PERMISSIONS;
	}

	/**
	 * Stores the device language if supported, English otherwise. It is used to obtain web content.
	 */
	private void selectLanguage()
	{
		PrefsStore store = PrefsStore.getInstance(context);
		String language = Locale.getDefault().getLanguage();

		// Default locale
		String webViewLocale = "en";

		// Checks if device language is supported
		for(String locale : SUPPORTED_LOCALES)
		{
			// Only the language part counts, case-insensitively: a device in es_MX gives "es", one
			// in fr gives "en".
			if(locale.equalsIgnoreCase(language))
			{
				webViewLocale = locale;
				break;
			}
		}

		store.putString("idioma", webViewLocale);
	}

	/**
	 * Show a snackbar for enabling permissions
	 *
	 * @param listener When clicking button
	 */
	private void showPermissionsSnackbar(View.OnClickListener listener)
	{
		Snackbar.make(findViewById(R.id.main), R.string.enable_permissions, Snackbar.LENGTH_INDEFINITE)
			.setAction(android.R.string.ok, listener).show();
	}

	/**
	 * Load Cordova configuration from config.xml.
	 */
	protected void loadConfig()
	{
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(getActivity());
		preferences = parser.getPreferences();
		// The launching intent's extras are attached to the preferences loaded from config.xml.
		preferences.setPreferencesBundle(getActivity().getIntent().getExtras());
		pluginEntries = parser.getPluginEntries();
	}

	/**
	 * Sometimes the activity has a callback from an activity that it started. If the activity that was called, was one
	 * that was called via startActivityForResult from a plugin, then the plugin should be called with the result,
	 * provided that the plugin is still in memory. This would occur if the OS killed the activity.
	 *
	 * @param requestCode Request code that I sent the activity when it was called
	 * @param resultCode  Code indicated if the activity succeeded or failed
	 * @param intent      Intent data returned from the activity
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

		// A live plugin reference wins. After the process is recreated only the saved service name
		// exists, so the plugin is looked up by that name.
		CordovaPlugin callback = null;

		if(activityResultPlugin != null)
		{
			callback = activityResultPlugin;
		}
		else if(callbackService != null && webView != null && webView.getPluginManager() != null)
		{
			callback = webView.getPluginManager().getPlugin(callbackService);
		}

		if(callback != null)
		{
			callback.onActivityResult(requestCode, resultCode, intent);
		}

		// Cleared after every result so a later result is not routed to the same plugin.
		activityResultPlugin = null;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cordova);
		container = (FrameLayout) findViewById(R.id.container);
		noPermissionsView = findViewById(R.id.noPermissions);
		// Permissions are checked before any saved state is read; restoreState only recovers
		// callbackService.
		requestStoragePermissions();

		if(savedInstanceState != null)
		{
			restoreState(savedInstanceState);
		}
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Failures in handleDestroy are swallowed so unbinding and CS cleanup still run.
		if(webView != null && activity != null)
		{
			try
			{
				webView.handleDestroy();
			}
			catch(Exception e)
			{
			}
		}
		SignServiceManager.getInstance().unbind(this);
		if(BoxApplication.getConfig(getActivity()) instanceof CsManager)
		{
			Logger.debug("MainActivity", "CS onDestroy()");
			((CsManager) BoxApplication.getConfig(getActivity())).destroy();
		}
	}

	/**
	 * Called when a message is sent to plugin.
	 *
	 * @param id   The message id
	 * @param data The message data
	 *
	 * @return Object or null
	 */
	@Override public Object onMessage(String id, Object data)
	{
		return null;
	}

	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(webView != null && webView.getPluginManager() != null)
		{
			webView.getPluginManager().onNewIntent(intent);
		}
	}

	@Override public void onPause()
	{
		super.onPause();
		if(webView != null)
		{
			// Fires Cordova's pause event inside the page; the try/catch keeps a page without
			// cordova from failing. The resume event below follows the same pattern.
			webView.loadUrl("javascript:try{cordova.fireDocumentEvent('pause');}catch(e){console.log('exception firing pause event from native');};");
			if(webView.getPluginManager() != null)
			{
				webView.getPluginManager().onPause(true);
			}
		}
	}

	/**
	 *  Forwards permission results to plugins and shows the web app once the storage permissions are granted
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		dispatchPermissionResult(requestCode, permissions, grantResults);

		// Code 21 is this activity's own storage request; other codes only reach plugins.
		if(requestCode == 21)
		{
			String[] deniedPermissions = PermissionUtils.getDeniedPermissions(getApplicationContext(), getRequiredPermissions());

			if(deniedPermissions.length == 0)
			{
				showWebApp();
			}
			else
			{
				// When no rationale is due, asking again is not offered; the action opens this
				// app's system settings page instead.
				boolean showRationale = PermissionUtils.shouldShowRationale(this, getRequiredPermissions());

				if(showRationale)
				{
					showPermissionsSnackbar(new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							String[] denied = PermissionUtils.getDeniedPermissions(getApplicationContext(),
								getRequiredPermissions());
							ActivityCompat.requestPermissions(MainActivity.this, denied, 21);
						}
					});
				}
				else
				{
					showPermissionsSnackbar(new View.OnClickListener()
					{
						@Override public void onClick(View v)
						{
							Intent intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
							// NEW_TASK opens the settings page in its own task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					});
				}
			}
		}
	}

	@Override public void onResume()
	{
		super.onResume();
		if(webView != null)
		{
			webView.loadUrl("javascript:try{cordova.fireDocumentEvent('resume');}catch(e){console.log('exception firing resume event from native');};");

			if(webView.getPluginManager() != null)
			{
				webView.getPluginManager().onResume(true);
			}
		}
		if(needsReload)
		{
			needsReload = false;
			startWebApp();
		}

		// Re-registered on every resume so the reset dialog attaches to this screen.
		BoxApplication.watchConfigDeleted(MainActivity.this);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A plugin object cannot go into a Bundle, so only its service name is kept; restoreState
		// reads it back.
		if(activityResultPlugin != null)
		{
			outState.putString("callbackService", activityResultPlugin.getServiceName());
		}
	}

	@Override protected void onStart()
	{
		super.onStart();
		if(webView != null && webView.getPluginManager() != null)
		{
			webView.getPluginManager().onStart();
		}
	}

	@Override protected void onStop()
	{
		super.onStop();
		if(webView != null && webView.getPluginManager() != null)
		{
			webView.getPluginManager().onStop();
		}
	}

	protected void initCordova()
	{
		loadConfig();
		launchWebView();
	}

	/**
	 * Callback used by cordova plugins to notify they are requesting the needed permission.
	 *
	 * @param plugin
	 * @param requestCode
	 * @param permission
	 */
	@Override public void requestPermission(CordovaPlugin plugin, int requestCode, String permission)
	{
		// Only one pending plugin is tracked; a second request before the first answer replaces
		// it.
		pendingPermissionPlugin = plugin;
		ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
	}

	/**
	 * Callback used by cordova plugins to notify they are requesting the needed permissions.
	 *
	 * @param plugin
	 * @param requestCode
	 * @param permissions
	 */
	@Override public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions)
	{
		pendingPermissionPlugin = plugin;
		ActivityCompat.requestPermissions(this, permissions, requestCode);
	}

	/**
	 * Called when a plugin is call start activity for result.
	 *
	 * @param command            The plugin for which to start the activity
	 * @param intent             The intent to start
	 * @param requestCode        The requestCode that requested the start of the activity
	 */
	@Override public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
	{
		// Remembered so onActivityResult hands the result back to this plugin.
		activityResultPlugin = command;
		super.startActivityForResult(intent, requestCode);
	}

	@Override public AppCompatActivity getActivity()
	{
		return this;
	}

	@Override public Context getContext()
	{
		// Returns the application context, not the activity; plugins needing the activity use
		// getActivity.
		return getApplicationContext();
	}

	/**
	 * Returns a shared thread pool that can be used for background tasks.
	 */
	@Override public ExecutorService getThreadPool()
	{
		// Cached pool: threads are created on demand and reclaimed after 60 s idle.
		return threadPool;
	}

	@Override public boolean hasPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Restores the plugin service name saved for pending activity results.
	 *
	 * @param savedInstanceState the Bundle object that contains the Activity state
	 */
	public void restoreState(Bundle savedInstanceState)
	{
		// Stays set after use; onActivityResult checks it only when no live plugin is set.
		callbackService = savedInstanceState.getString("callbackService");
	}

	@Override public void setActivityResultCallback(CordovaPlugin plugin)
	{
		activityResultPlugin = plugin;
	}
}
