/*
 * Controls a signing flow: start, clear and cancel, plus a save path, a crop flag and a listener.
 */
package app.callback;

public interface SignController {
  void start();

  void setSavePath(String path);

  void setCrop(boolean cropEnabled);

  void clear();

  void cancel();

  void setHandSignActionListener(SignActionListener actionListener);
}
