/*
 * Callbacks through which the authenticator reports readiness, success, cancellation and coded
 * errors to its owner.
 */
package app.fingerprint;

public interface FingerprintListener {

    void onSuccess(FingerprintAuthenticator auth);

    void onCanceled(FingerprintAuthenticator auth);

    void onError(FingerprintAuthenticator auth, int code, String message);

    void onReady(FingerprintAuthenticator auth);

}
