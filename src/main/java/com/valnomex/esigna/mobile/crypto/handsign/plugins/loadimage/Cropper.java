/*
 * Starts an image crop and turns the chosen box into signature coordinates, optionally continuing
 * straight into hand signing on the cropped file. The JSON entry point reads the image and scaling
 * hints, registers a CropListener through LoadImage and launches ImageCropper; LoadImage later
 * feeds the crop box back to that listener. The box is scaled, flipped when a document height is
 * known, and reported through the RequestCallback either alone or with the signature image and its
 * paths.
 */
package com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import app.callback.CropListener;
import app.callback.RequestCallback;
import app.callback.SignActionListener;

import com.valnomex.esigna.mobile.androidcrop.ImageCropper;
import com.valnomex.esigna.mobile.crypto.handsign.model.Point;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignPath;
import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;

import app.util.media.Logger;
import app.util.media.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cropper {
  /**
   * Default 3:1 crop proportion, used by the short overload and when the JSON omits aspectX or
   * aspectY.
   */
  public static final int DEFAULT_CROP_ASPECT_X = 3;
  public static final int DEFAULT_CROP_ASPECT_Y = 1;

  /**
   * Values written to the "orientation" result field, chosen from the shape of the scaled crop
   * box.
   */
  public interface Orientation {
    int PORTRAIT = 2;
    int LANDSCAPE = 1;
    int NOT_DEFINED = 0;
  }

  /**
   * Maps the crop's top y into document space. With a positive docHeight the axis is flipped so
   * the value marks the box's lower edge from the bottom: docHeight 1000, y 100, ratio 0.5,
   * yHeight 40 gives oldY 50 and 910. With docHeight 0 or less the y is only scaled, giving 50.
   */
  private static int calculteRealY(int docHeight, int y, int yHeight, double ratio) {
    int yForRecover = 0;

    if (docHeight > 0) {
      int oldY = (int) (y * ratio);
      Logger.print("Antigua Y: " + oldY);
      yForRecover = docHeight - oldY - yHeight;
      Logger.print("Nueva Y: " + yForRecover + "\nes decir, " + docHeight + " - " + oldY + " - " + yHeight);
    } else {
      yForRecover = (int) (y * ratio);
    }

    return yForRecover;
  }

  public static void cropImage(Activity activity, String photo, String photoCrop, CropListener listener) {
    cropImage(activity, photo, photoCrop, false, DEFAULT_CROP_ASPECT_X, DEFAULT_CROP_ASPECT_Y, listener);
  }

  public static void cropImage(Activity activity, String photo, String photoCrop, boolean rotatable,
      int cropAspectX, int cropAspectY, CropListener listener) {
    // The listener goes into a single static slot that LoadImage's activity result reads, so it
    // must be set before the crop starts; a later crop request replaces it.
    LoadImage.setCropResultListener(listener);

    ImageCropper.of(Uri.fromFile(new File(photo)), Uri.fromFile(new File(photoCrop)))
        .withAspectRatio(cropAspectX, cropAspectY)
        .setRotatable(rotatable)
        .start(activity);

  }

  /**
   * Returns false only when reading the JSON or saving the embedded image fails, after reporting
   * 103; with neither image nor path it reports 103 yet returns true.
   */
  public static boolean cropImage(final Activity activity, JSONObject data,
      final boolean signAfterCrop,
      final RequestCallback listener) {
    try {
      // Cargo la ruta a la imagen o la imagen codificada en base64.
      String imagePath = null;

      // An embedded data URI takes precedence over a path and is first saved as a cache file.
      if (data.has("image")) {
        imagePath = MediaUtils.saveDataUriToCache(activity, data.getString("image"));
      } else if (data.has("path")) {
        imagePath = data.getString("path");
      }

      String sNombre = null;
      if ( data.has("name") ) {
        sNombre = data.getString("name");
      }

      // Cargo el ratio.
      double ratio = 1.0;
      if (data.has("ratio")) {
        // A ratio of 2 becomes 0.5, so crop pixels are halved when mapped to document units.
        ratio = 1 / data.getDouble("ratio"); // Invierto el ratio obtenido.
      }

      int docHeight = 0;
      if (data.has("docHeight")) {

        // Document height is scaled with the same inverted ratio, e.g. 2000 with ratio 2 becomes
        // 1000, so it matches the scaled crop box.
        docHeight = (int) (data.getInt("docHeight") * ratio);
      }

      int page = 0;
      if (data.has("page")) {
        page = data.getInt("page");
      }

      int aspectX = DEFAULT_CROP_ASPECT_X;
      if (data.has("aspectX")) {
        aspectX = data.getInt("aspectX");
      }

      int aspectY = DEFAULT_CROP_ASPECT_Y;
      if (data.has("aspectY")) {
        aspectY = data.getInt("aspectY");
      }

      boolean rotatable = false;
      if (data.has("rotable")) {
        rotatable = data.getBoolean("rotable");
      }

      // Final copies so the anonymous listeners below can capture them.
      final int finalPage = page;
      final String finalName = sNombre;

      // Recorto la imagen.
      if (imagePath != null) {
        final File storagePath = activity.getCacheDir();
        final File outFile = new File(storagePath, System.currentTimeMillis() + ".png");
        final String croppedPath = outFile.getAbsolutePath();
        final double finalRatio = ratio;
        final int finalDocHeight = docHeight;
        cropImage(activity, imagePath, croppedPath, rotatable, aspectX, aspectY, new CropListener() {

          @Override
          public void onCropFinished(int xPosition, int yPosition, int rightPosition, int bottomPosition) {
            Logger.print("onCropFinished");

            final int signPositionX = (int) (xPosition * finalRatio);
            final int signPositionMaxX = (int) (rightPosition * finalRatio);
            // Height is an absolute difference, so it does not depend on which edge is larger: y
            // 100, bottom 180, ratio 0.5 gives 40.
            int yHeight = Math.abs((int) (yPosition * finalRatio - bottomPosition * finalRatio));
            Logger.print("docHeight: " + finalDocHeight + "\nyHeight: " + yHeight);

            final int signPositionY = calculteRealY(finalDocHeight, yPosition, yHeight, finalRatio);
            final int signPositionMaxY = signPositionY + yHeight;

            // Strictly wider than tall is LANDSCAPE, so a square box is PORTRAIT; a 300 by 100 box
            // is LANDSCAPE.
            final int orientation = signPositionMaxX - signPositionX > signPositionMaxY - signPositionY
                ? Orientation.LANDSCAPE
                : Orientation.PORTRAIT;

            // Without signing, only the box, page and orientation are returned; no image is
            // included.
            if ( !signAfterCrop ) {
              Logger.print("!signAfterCrop");

              try {
                JSONObject cropInfo = new JSONObject();
                cropInfo.put("x", signPositionX);
                cropInfo.put("y", signPositionY);
                cropInfo.put("maxX", signPositionMaxX);
                cropInfo.put("maxY", signPositionMaxY);
                cropInfo.put("page", finalPage);
                cropInfo.put("orientation", orientation);

                Logger.print("Posición: " + cropInfo.toString());

                if ( listener != null ) {
                  listener.success(cropInfo);
                }
              } catch ( JSONException jsonEx ) {
                Logger.logException(jsonEx);
                if ( listener != null )
                  listener.error(101);
              }

            } else {
              Logger.print("YES! signAfterCrop");
              // Registers this listener and opens signing on the cropped file; the box computed
              // above is reused in every outcome.
              HandSigner.handSign(activity, croppedPath, finalName, new SignActionListener() {

                @Override
                public void onSuccessSaving(SignedImage signedImage) {
                  Logger.print("onSuccessSaving");
                  JSONObject json;
                  try {
                    json = new JSONObject();

                    Bitmap finalBitmap = signedImage.getImage();
                    String finalBase64 = MediaUtils.bitmapToBase64(finalBitmap);
                    json.put("image", finalBase64);
                    json.put("x", signPositionX);
                    json.put("y", signPositionY);
                    json.put("maxX", signPositionMaxX);
                    json.put("maxY", signPositionMaxY);
                    json.put("page", finalPage);
                    json.put("orientation", orientation);

                    // Each drawn path becomes an array of "x,y,millis" strings, so "paths" is an
                    // array of arrays in list order.
                    ArrayList<SignPath> paths = signedImage.getHistoric();
                    JSONArray pathJson = new JSONArray();
                    JSONArray pJson = null;
                    for (SignPath p : paths) {
                      pJson = new JSONArray();
                      for (Point p1 : p.getPoints()) {
                        pJson.put(p1.toJsonString());
                      }
                      pathJson.put(pJson);
                    }

                    json.put("paths", pathJson);

                  } catch (JSONException e) {
                    // A null json marks the failure so the single report below sends 101 instead
                    // of success.
                    json = null;
                  }

                  if ( listener != null ) {
                    if (json != null)
                      listener.success(json);
                    else
                      listener.error(101);
                  }
                }

                @Override
                public void onUserCancel() {
                  // 201 is the cancel code used both here and when the crop is cancelled.
                  if ( listener != null )
                    listener.error(201);
                }

                @Override
                public void onErrorSaving(int error) {
                  if ( listener != null )
                    listener.error(error);
                }
              });
            }

          }

          @Override
          public void onCropCanceled() {
            if ( listener != null )
              listener.error(201);
          }
        });
      } else {
        if ( listener != null ) {
          listener.error(103);
        }
      }
    } catch (JSONException | IOException e) {
      Logger.logException(e);
      if ( listener != null )
        listener.error(103);
      return false;
    }

    return true;
  }
}
