/*
 * Cordova plugin whose execute returns false for every action, so Cordova treats each call to it
 * as an unknown action.
 */
package com.valnomex.esigna.mobile.plugins.update;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Update extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		String info = "[UPDATE]" + action + " // " + args.toString();

		return false;
	}

}
