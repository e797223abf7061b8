/*
 * Starts hand signing on an image and, in the older JSON form, turns the signed result into
 * positioned output. The listener, when given, is parked in ComponentRegistry and the image is
 * handed to LoadImage.notifyActivity, which either passes it to the current activity or opens the
 * signing screen; the result later reaches whichever listener is then registered.
 */
package com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage;

import android.app.Activity;
import android.graphics.Bitmap;

import app.callback.SignActionListener;
import app.callback.RequestCallback;

import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;

import app.util.media.ComponentRegistry;
import app.util.media.Logger;
import app.util.media.MediaUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HandSigner {
  public static void handSign(Activity activity,
      String image,
      String name) {
    // Passes no listener, so whatever listener ComponentRegistry already holds is kept.
    handSign(activity, image, name, (SignActionListener)null);
  }

  public static void handSign(Activity activity,
      String image,
      String name,
      SignActionListener listener) {

    // A null listener leaves the previously registered one in place rather than clearing it.
    if (listener != null) {
      ComponentRegistry.setSignActionListener(listener);
    }

    LoadImage.notifyActivity(activity, image, name);
  }
  
  /**
   * Requires integer "x" and "y"; if either is missing or the JSON is otherwise bad, 103 is
   * reported and false is returned. Cancel gives 201 and save errors pass their own code through.
   */
  @Deprecated
  public static boolean handSign(final Activity activity,
      JSONObject data,
      final RequestCallback listener) {
    try {

      // Cargo la ruta a la imagen o la imagen codificada en base64.
      String imagePath = null;

      if ( data.has("image") ) {
        imagePath = MediaUtils.saveDataUriToCache(activity, data.getString("image"));
      } else if ( data.has("path") ) {
        imagePath = data.getString("path");
      }

      String sNombre = null;
      if ( data.has("name") ) {
        sNombre = data.getString("name");
      }

      // Cargo el ratio.
      double ratio = 1.0;
      if (data.has("ratio")) {
        ratio = 1 / data.getDouble("ratio"); // Invierto el ratio obtenido.
      }

      // Cargo la página.
      int page = 0;
      if (data.has("page")) {
        page = data.getInt("page");
      }

      final int signPositionX = data.getInt("x");
      final int signPositionY = data.getInt("y");

      final int finalPage = page;

      handSign(activity, imagePath, sNombre, new SignActionListener() {

        @Override
        public void onSuccessSaving(SignedImage signedImage) {
          Bitmap finalBitmap = signedImage.getImage();
          try {
            // The result box starts at the requested position shifted by the image's relative
            // offset and spans the bitmap: x 210, relativeX 15, width 300 gives x 225 and maxX
            // 525.
            final int relativeX = signPositionX + signedImage.getRelativeX();
            final int relativeY = signPositionY + signedImage.getRelativeY();

            final int finalX = relativeX + finalBitmap.getWidth();
            final int finalY = relativeY + finalBitmap.getHeight();

            JSONObject imageResult = new JSONObject();
            imageResult.put("image", MediaUtils.bitmapToBase64(finalBitmap));
            imageResult.put("x", relativeX);
            imageResult.put("y", relativeY);
            imageResult.put("maxX", finalX);
            imageResult.put("maxY", finalY);
            imageResult.put("page", finalPage);

            listener.success(imageResult);
          } catch (JSONException e) {
            listener.error(101);
          }
        }

        @Override
        public void onErrorSaving(int error) {
          listener.error(error);
        }

        @Override
        public void onUserCancel() {
          listener.error(201);
        }

      });
    } catch (JSONException | IOException e) {
      Logger.logException(e);
      listener.error(103);
      return false;
    }
    return true;
  }
}
