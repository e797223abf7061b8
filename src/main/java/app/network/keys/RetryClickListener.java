/*
 * Serves as the fingerprint prompt's cancel button when PIN fallback is on: it closes the prompt
 * and opens the PIN dialog in manual mode, passing on the original callback.
 */
package app.network.keys;

import android.view.View;

import app.fingerprint.FingerprintAuthenticator;

class RetryClickListener implements View.OnClickListener {
    
    final FingerprintAuthenticator authenticator;
    final FingerprintAuthCallback fingerprintCallback;
    
    @Override
    public void onClick(View view) {
        authenticator.dismissDialog();
        fingerprintCallback.manager.authenticate(false, true, fingerprintCallback.callback);
    }
    
    RetryClickListener(FingerprintAuthCallback fingerprintAuthCallback, FingerprintAuthenticator authenticator) {
        fingerprintCallback = fingerprintAuthCallback;
        this.authenticator = authenticator;
    }
}
