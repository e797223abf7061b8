/*
 * Cordova plugin that opens ConfigurationActivity from the hosting activity for any action name
 * and arguments, and reports the action as handled.
 */
package com.valnomex.esigna.mobile.box.plugins.goconfiguration;

import android.content.Intent;

import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class GoConfiguration extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

		// startActivity is posted to the UI thread because Cordova calls execute off the UI
		// thread; execute returns true before the activity has started.
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cordova.getActivity().startActivity(new Intent(cordova.getActivity(), ConfigurationActivity.class));
			}
		});

		return true;
	}
}
