package app.listeners;

/**
 * Outcome of adding a certificate to the store.
 */
public interface ConfigListener {

    void onCertificateAdded();

    void onCertificateError();
}
