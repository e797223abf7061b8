/*
 * Exposes image cropping and hand signing to a Cordova web layer and routes the native results
 * back as callback data. execute dispatches by action name, and each entry point reads only the
 * first element of its argument array. Crop results come back through onActivityResult and go to a
 * single static CropListener that Cropper sets before each crop, while signing goes through
 * notifyActivity. Failures arrive as codes: 100 unknown action, 101 result-building errors, 102
 * I/O, 103 bad input, 201 cancellation.
 */
package com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import app.callback.CropListener;
import app.callback.RequestCallback;
import app.callback.SignInfoListener;
import app.callback.SignImageReceiver;

import com.valnomex.esigna.mobile.androidcrop.ImageCropper;
import com.valnomex.esigna.mobile.crypto.handsign.ui.HandSignActivity;

import app.util.media.ComponentRegistry;
import app.util.media.Logger;
import app.util.media.MediaUtils;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadImage extends CordovaPlugin {
  /**
   * Static, so it is shared by every plugin instance and holds only the most recently registered
   * crop listener.
   */
  private static CropListener cropResultListener;

  @Deprecated
  private static boolean loadSignInfo(final Activity activity, JSONArray data, final CallbackContext callbackContext) {
    try {
      // Only a call with no arguments signs at 210, 500 with no image.
      if (data.length() == 0) {
        data = new JSONArray("[{\"x\": 210, \"y\": 500}]");
      }

      final JSONObject params = data.getJSONObject(0);
      String imageBase64 = null;
      if (params.has("image")) {
        imageBase64 = params.getString("image");
      }

      // When arguments are given, integer "x" and "y" are required even though "image" is
      // optional.
      final int x = params.getInt("x");
      final int y = params.getInt("y");

      ComponentRegistry.setSignInfoListener(new SignInfoListener() {
        @Override
        public void onSignInfoComplete(Bitmap bitmap) {
          try {
            // Envío el bitmap.
            String b64Bmp = MediaUtils.bitmapToBase64(bitmap);
            Logger.print("b64Bmp: " + b64Bmp);

            JSONObject json = new JSONObject();
            json.put("image", b64Bmp);
            json.put("width", bitmap.getWidth());
            json.put("height", bitmap.getHeight());
            json.put("x", x);
            json.put("y", y);
            callbackContext.success(json);
            // The log output replaces the base64 image in this object with a fixed placeholder,
            // keeping the log short.
            Logger.print("JSON Data: " + json.put("image", "churroAcortadoParaLog").toString());

          } catch (JSONException e) {
            callbackContext.error(101);
          }

        }

        @Override
        public void onSignInfoError(String message) {
          callbackContext.error(message);
        }
      });

      // Obtengo la URI del parámetro.
      String imageUri = MediaUtils.saveDataUriToCache(activity, imageBase64);
      notifyActivity(activity, imageUri, null);
      return true;
    } catch (JSONException e) {
      Logger.logException(e);
      callbackContext.error(103);
      return false;
    } catch (IOException e) {
      Logger.logException(e);
      // I/O failures are told apart from bad input: 102 here, 103 above.
      callbackContext.error(102);
      return false;
    }
  }

  /**
   * An activity implementing SignImageReceiver handles the image itself; otherwise
   * HandSignActivity is started with the image, the name and mustFinishActivity set to true.
   */
  public static void notifyActivity(Activity activity, String image, String name) {
    if (activity instanceof SignImageReceiver) {
      ((SignImageReceiver) activity).onSignImage(image, name);
    } else {
      Intent intent = new Intent(activity, HandSignActivity.class);
      intent.putExtra("image", image);
      intent.putExtra("name", name);
      intent.putExtra("mustFinishActivity", true);
      activity.startActivity(intent);
    }
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

    switch (action) {
      case "loadImage":
        return loadImage(cordova.getActivity(), data, callbackContext);
      case "cropImage":
        // The crop's result reaches this plugin only once it is registered for it.
        cordova.setActivityResultCallback(this);
        return cropImage(cordova.getActivity(), data, callbackContext);
      case "loadSignInfo":
        return loadSignInfo(cordova.getActivity(), data, callbackContext);
      default:
        callbackContext.error(100);
        return false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only a successful result for the crop request code forwards the box to the listener.
    super.onActivityResult(requestCode, resultCode, intent);

    // 6709: código de petición del recorte de imagen.
    if (requestCode == ImageCropper.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
      // Each missing position extra defaults to 0.
      int xPostion = intent.getIntExtra("x_position", 0);
      int yPosition = intent.getIntExtra("y_position", 0);
      int rightPosition = intent.getIntExtra("right_position", 0);
      int bottomPosition = intent.getIntExtra("bottom_position", 0);
      callCropFinish(xPostion, yPosition, rightPosition, bottomPosition);

    } else if (resultCode == Activity.RESULT_CANCELED) {
      // This branch matches any request code.
      callCropCanceled();
    }
  }

  /**
   * Both forwarders call whichever listener was last set through setCropResultListener.
   */
  public static void callCropCanceled() {
    cropResultListener.onCropCanceled();
  }

  public static void callCropFinish(int xPostion, int yPosition, int rightPosition, int bottomPosition) {
    cropResultListener.onCropFinished(xPostion, yPosition, rightPosition, bottomPosition);
  }

  /**
   * Always asks Cropper to continue into signing, so this action returns the signature image with
   * the box, not just coordinates.
   */
  public static boolean cropImage(Activity activity, JSONArray data, final CallbackContext callbackContext)
      throws JSONException {
    return Cropper.cropImage(activity, data.getJSONObject(0), true, new RequestCallback() {

      @Override
      public void success(JSONObject json) {
        callbackContext.success(json);
      }

      @Override
      public void error(int code) {
        callbackContext.error(code);
      }
    });
  }

  @Deprecated
  private static boolean loadImage(Activity activity, JSONArray data, final CallbackContext callbackContext)
      throws JSONException {
    JSONObject params = data.getJSONObject(0);
    HandSigner.handSign(activity, params, new RequestCallback() {

      @Override
      public void success(JSONObject json) {
        callbackContext.success(json);
      }

      @Override
      public void error(int code) {
        callbackContext.error(code);
      }
    });
    
    return true;
  }

  public static void setCropResultListener(CropListener cropResultListener) {
    LoadImage.cropResultListener = cropResultListener;
  }
}
