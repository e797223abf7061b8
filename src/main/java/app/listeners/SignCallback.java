package app.listeners;

/**
 * Outcome of the check that comes before signing: success, or the error code.
 */
public interface SignCallback {

    void onResult(Boolean success, String errorMessage);
}
