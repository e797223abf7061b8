package adapter;

/**
 * Receives the state changes of a SignatureAdapter: 1 once the reader is ready, 4 with the error
 * text when it could not be started.
 */
public interface SignatureActivity {

    void onStatusChanged(SignatureAdapter provider, int status, String message);
}
