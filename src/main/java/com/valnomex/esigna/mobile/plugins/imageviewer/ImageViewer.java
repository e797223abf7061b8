/*
 * A Cordova plugin that links JavaScript and ImageViewerActivity through local broadcasts in both
 * directions. For "open" and "getPage", execute writes the JSON argument to a temporary file.
 * "open" then starts the activity with that path, and "getPage" broadcasts the path as
 * ImageViewer.ACTION_WEBVIEW_GET_CROP; "error" broadcasts ImageViewer.ACTION_VIEWER_ERROR instead.
 * In the other direction, callReceiver answers three JsCall actions by loading a JsBridge script
 * into the web view. The receiver is registered in initialize and unregistered in onDestroy.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.FileUtils;
import app.util.Logger;
import app.util.JsBridge;

import com.valnomex.esigna.mobile.plugins.imageviewer.view.ImageViewerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ImageViewer extends CordovaPlugin {

	/**
	 * LocalBroadcastManager delivers to this receiver on the main thread, where webView.loadUrl
	 * can be called.
	 */
	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "JsCall.ACTION_WEBVIEW_GET_PAGE":
				// The page number defaults to 1 when the extra is missing.
				int pageNumber = intent.getIntExtra("page", 1);
				webView.loadUrl(JsBridge.getPageScript(pageNumber));
				break;

			case "JsCall.ACTION_WEBVIEW_GET_CROP":
				// The "json" extra holds a file path; the file's contents are what reach the
				// script.
				String path = intent.getStringExtra("json");
				String json = FileUtils.readFile(path);
				webView.loadUrl(JsBridge.getCropScript(json));
				break;
				
			case "JsCall.ACTION_WEBVIEW_CANCEL_SIGN":
				webView.loadUrl(JsBridge.cancelSignScript());
				break;
			}
		}
	};

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Logger.log("exec imageviewer " + action);

		// This stays false for an unknown action, which is answered with error "-1".
		boolean eventResult = false;

		try {

			switch (action) {
                case "open":
                    openViewer(args.getString(0), callbackContext);
                    break;

                case "error":
                    notifyViewerError(callbackContext);
                    break;

                case "getPage":
                    cropPage(args.getString(0), callbackContext);
                    break;

                default:
                    callbackContext.error("-1");
                    return eventResult;
			}
			// This is only reached when the action ran without throwing.
			eventResult = true;

		} catch (Exception ex) {
			Logger.logException(ex);
			callbackContext.error(ex.getMessage() );
		}
		return eventResult;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		IntentFilter filter = new IntentFilter();
		filter.addAction("JsCall.ACTION_WEBVIEW_GET_PAGE");
		filter.addAction("JsCall.ACTION_WEBVIEW_GET_CROP");
		filter.addAction("JsCall.ACTION_WEBVIEW_CANCEL_SIGN");

		LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(callReceiver, filter);
	}
	
	@Override
    public void onDestroy() {
		LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(callReceiver);
        super.onDestroy();
    }

    private void notifyViewerError(CallbackContext callbackContext) {
        Intent localIntent = new Intent("ImageViewer.ACTION_VIEWER_ERROR");
        LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(localIntent);
        // Success is sent right after the broadcast, without waiting for any receiver to act on
        // it.
        callbackContext.success();
    }

	private void cropPage(String data, CallbackContext callbackContext) {
		String path = FileUtils.writeTempFile(data);
		if (path != null) {
			Intent localIntent = new Intent("ImageViewer.ACTION_WEBVIEW_GET_CROP");
			localIntent.putExtra("path", path);
			LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(localIntent);
			callbackContext.success();
		} else {
			// "-3" marks a failed temporary write for getPage, while openViewer uses "-2" for the
			// same failure.
			callbackContext.error("-3");
		}
	}

	private void openViewer(String data, CallbackContext callbackContext) {
		
		String path = FileUtils.writeTempFile(data);
		if (path != null) {
			Logger.log("Saving json to file: " + path);

			Intent i = new Intent(this.cordova.getActivity(), ImageViewerActivity.class);
			i.putExtra("path", path);
			this.cordova.getActivity().startActivity(i);
			// The callback succeeds once the activity is started, not when the viewer closes.
			callbackContext.success();

		} else {
			callbackContext.error("-2");
		}
	}
}
