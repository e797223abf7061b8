/*
 * A Cordova plugin that opens FileChooserActivity for the "open" action and sends the chosen file
 * back to JavaScript. execute lowercases every argument into an extension list. startChooser then
 * launches the activity with request code 1 and keeps the JavaScript callback open with a
 * NO_RESULT. Later, onActivityResult completes that stored callback with either a JSON object of
 * path, size and name or an integer error code. The pendingCallback field is the only state shared
 * between the launch and the result.
 */
package com.valnomex.esigna.mobile.plugins.filechooser.phonegap.plugin;

import android.content.Context;
import android.content.Intent;

import com.valnomex.esigna.mobile.plugins.filechooser.ui.FileChooserActivity;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFileChooser extends CordovaPlugin {

	/**
	 * Android's Activity.RESULT_CANCELED is 0, and RESULT_OK on the next line is -1, the value
	 * FileChooserActivity sends with a file.
	 */
	static final int RESULT_CANCEL = 0;
	static final int RESULT_OK = -1;

	static final int ERROR_NOFILE = 1;
	static final int ERROR_JSON = 2;
	static final int ERROR_CANCEL = 3;

    // return as (array path,size, name )

	private CallbackContext pendingCallback;

    private void startChooser(CallbackContext callbackContext, ArrayList<String> extensions) {

        Context context = this.cordova.getActivity().getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setClass(context, FileChooserActivity.class);
        // The extra is only set when extensions were given; without it, FileChooserActivity builds
        // no filter and lists every file.
        if (extensions.size() > 0) {
            intent.putStringArrayListExtra("EXTENSIONS", extensions);
        }
        // Request code 1 must match the check at the top of onActivityResult, or the result is
        // ignored.
        this.cordova.startActivityForResult(this, intent, 1);

        PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
        // Keeping the callback alive lets onActivityResult call success or error on it later,
        // after this NO_RESULT has already been sent.
        r.setKeepCallback(true);
        pendingCallback = callbackContext;
        callbackContext.sendPluginResult(r);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        ArrayList<String> extensions = new ArrayList<String>();
        for (int i = 0, count = args.length(); i < count; i++) {
            // Lowercasing matches FileChooserActivity, which compares the lowercased suffix from
            // the last dot, dot included, so an argument ".PDF" becomes ".pdf" and matches
            // "scan.Pdf".
            extensions.add(args.getString(i).toLowerCase());
        }

        if (action.equals("open")) {
            this.startChooser(callbackContext, extensions);
            return true;
        } else {
            // Returning false makes Cordova report the action as invalid; no chooser is started.
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no callback stored, are dropped.
        if (requestCode == 1 && pendingCallback != null) {
            if (resultCode == RESULT_OK) {

                String fileSelected = data.getStringExtra("FILE_SELECTED");
                // FILE_SIZE defaults to 0 when the extra is absent.
                long fileSize = data.getLongExtra("FILE_SIZE", 0);
                String fileName = data.getStringExtra("FILE_NAME");
                // enviar con el json root
                if (fileSelected != null) {
                    try {
                        pendingCallback.success(new JSONObject()
                                .put("path", fileSelected)
                                .put("size", fileSize)
                                .put("name", fileName));
                    } catch (JSONException e) {
                        pendingCallback.error(ERROR_JSON);
                    }
                } else {
                    pendingCallback.error(ERROR_NOFILE);
                }
            } else if (resultCode == RESULT_CANCEL) {
                pendingCallback.error(ERROR_CANCEL);
            } else {
                // Any result code other than RESULT_OK or 0 is also reported as a cancel.
                pendingCallback.error(ERROR_CANCEL);
            }
        }

    }

}
