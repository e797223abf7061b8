/*
 * Callback that is told once a PIN change has finished.
 */
package app.listeners;

public interface PinChangeListener {

    void onPinChanged();
}
