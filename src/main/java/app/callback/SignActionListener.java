package app.callback;

import com.valnomex.esigna.mobile.crypto.handsign.model.SignedImage;

/**
 * Receives the outcome of a hand-sign session: a cancel, a saved image or an error code.
 */
public interface SignActionListener {

  /**
   * Notify that the user Click cancel
   */
  void onUserCancel();

  /**
   * Called when the hand sign was saved
   *
   * @param signedImage the saved hand sign
   */
  void onSuccessSaving(SignedImage signedImage);

  /**
   * Called when saving the hand sign failed
   *
   * @param errorCode the error code
   */
  void onErrorSaving(int errorCode);
}
