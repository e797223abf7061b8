package app.listeners;

/**
 * Outcome of a PIN (or fingerprint) request.
 */
public interface PinCallback {

    void onValidPin(String pin);

    void onCanceled();

    void onError();
}
