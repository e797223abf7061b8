/*
 * Handles the Cordova action ocultarProgreso by sending an in-process local broadcast with that
 * same action name, which any receiver registered through LocalBroadcastManager for that action
 * can act on.
 */
package com.valnomex.esigna.mobile.plugins.ocultarprogreso;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class OcultarProgreso extends CordovaPlugin {

    private void hideProgress(CallbackContext callbackContext) {
        Intent ocultarProgreso = new Intent("ocultarProgreso");
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(ocultarProgreso);
        // Success is reported as soon as the broadcast is sent, whether or not any receiver was
        // registered to get it.
        callbackContext.success();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(action.equals("ocultarProgreso")){
            hideProgress(callbackContext);

            return true;
        }

        return false;
    }
}
