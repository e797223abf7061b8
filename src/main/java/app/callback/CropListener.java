/*
 * Callback for a crop that either ends with two corner points or is canceled.
 */
package app.callback;

public interface CropListener {
  void onCropFinished(int startPointX, int startPointY, int endPointX, int endPointY);

  void onCropCanceled();

}
