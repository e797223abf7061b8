/*
 * Opens a local document in another app when Cordova calls openDoc: execute passes the first
 * argument to openFile, which resolves it to a filesystem path, wraps the file in a content URI
 * and launches an ACTION_VIEW intent. openFile reports the outcome as a four-digit string code,
 * and execute turns 1110 into success and every other code into an error carrying that code.
 */
package com.valnomex.esigna.mobile.plugins.opendoc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

import app.util.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenDoc extends CordovaPlugin {

	private String stripScheme(String path){
		if(path.startsWith("file://")){
			return path.substring(7);
		}
		if(path.startsWith("content://")){
			return path.substring(10);
		}
		return path;
	}

	private String openFile(String uri){

		String response = "1010";
		String fileName = uri;
		File destoFile;

		try
		{

			CordovaResourceApi resourceApi = webView.getResourceApi();

			Uri urlUri = Uri.parse(uri);
			urlUri = resourceApi.remapUri(urlUri);

			fileName = urlUri.toString();
			fileName = this.stripScheme(fileName);
		}
		catch(Exception e)
		{
			// If parsing or remapping throws, the raw argument is used as the path with any scheme
			// prefix still on it.
			fileName = uri;
		}


		destoFile = new File(fileName);


		if (destoFile.exists()) {
			try {

				Intent intent = new Intent(Intent.ACTION_VIEW);

				// getUriForFile here is the static androidx method, and it throws
				// IllegalArgumentException when no registered provider covers the file, which the
				// generic catch turns into 1100.
				Uri uriToFile = FileProvider.getUriForFile(cordova.getActivity().getApplicationContext(), "com.valnomex.esigna.mobile.plugins.opendoc", destoFile);

				// The extension is taken from the original argument, not the remapped path, and
				// the MIME lookup can return null for an unknown extension.
				String extension = uri.substring(uri.lastIndexOf('.') + 1);
				intent.setDataAndType(uriToFile, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


				cordova.getActivity().startActivity(intent);
				response = "1110";
			} catch (ActivityNotFoundException e) {
				response = "1000";
				String info = "[OpenDoc - visualizarFichero()] - No hay ninguna aplicacion para abrir el documento: " + uri;
			}catch (Exception e){
				response = "1100";
				String info = "[OpenDoc - visualizarFichero()] - No se puede abrir el documento: " + uri;
			}
		} else{
			response = "1010";
		}

		return response;

	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Logger.debug("OpenDoc", "Entro al plugin");
		if(action.equals("openDoc")){
			Logger.debug("OpenDoc", "La acci\u00f3n es correcta: " + args.get(0).toString());
			String response = this.openFile(args.getString(0));

			if(response.equals("1110")){
				Logger.info("OpenDoc", "Abierto correctamente");
				callbackContext.success();
			}
			else {
				Logger.info("OpenDoc", "Error abriendo, RESPONSE: " + response);
				callbackContext.error(response);
			}

			return true;
		}

		return false;
	}
}
