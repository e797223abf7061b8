package app.callback;

/**
 * An activity that takes an image to hand-sign itself, instead of having HandSignActivity started
 * for it.
 */
public interface SignImageReceiver {

  void onSignImage(String image, String name);

}
