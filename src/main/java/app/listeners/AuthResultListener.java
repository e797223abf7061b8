package app.listeners;

/**
 * Outcome of a session or login check: success, or the error code.
 */
public interface AuthResultListener {

    void onResult(Boolean success, String errorMessage);
}
