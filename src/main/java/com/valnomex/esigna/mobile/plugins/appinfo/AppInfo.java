/*
 * Cordova plugin that, for the action "getAppInfo", returns a JSON object with the app's package
 * name, version code and version name; any other action gets the error "-1", and a package lookup
 * failure gets "-2".
 */
package com.valnomex.esigna.mobile.plugins.appinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public class AppInfo extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Logger.log("AppInfo","Entro al plugin");
        // A null action would throw NullPointerException here rather than reach the error branch.
        if(action.equals("getAppInfo")){
            Logger.log("AppInfo","La acción es correcta");
            try {
                String packageName = this.cordova.getActivity().getPackageName();
                // The package name comes from the activity itself, and flags 0 asks for no
                // optional data.
                PackageInfo packageInfo = this.cordova.getActivity().getPackageManager().getPackageInfo(packageName, 0);
                JSONObject pack = new JSONObject();
                pack.put("packageName", packageName);
                pack.put("versionCode",packageInfo.versionCode);
                pack.put("versionName",packageInfo.versionName);
                Logger.debug("APP INFO",pack.toString());
                callbackContext.success(pack);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                callbackContext.error("-2");
                return false;
            }
        }else{
            callbackContext.error("-1");
            return false;
        }
    }
}
