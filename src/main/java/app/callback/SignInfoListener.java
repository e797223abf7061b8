/*
 * Callback that receives either a finished Bitmap or an error message string.
 */
package app.callback;

import android.graphics.Bitmap;

public interface SignInfoListener {

  void onSignInfoComplete(Bitmap bitmap);

  void onSignInfoError(String errorMessage);

}
