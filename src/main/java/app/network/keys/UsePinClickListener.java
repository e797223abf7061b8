package app.network.keys;

import android.view.View;

import app.fingerprint.FingerprintAuthenticator;

class UsePinClickListener implements View.OnClickListener {
    
    final FingerprintAuthenticator authenticator;
    final FingerprintAuthCallback fingerprintCallback;
    
    @Override
    public void onClick(View view) {
        authenticator.dismissDialog();
        fingerprintCallback.manager.authenticate(false, true, fingerprintCallback.callback);
    }
    
    UsePinClickListener(FingerprintAuthCallback fingerprintAuthCallback, FingerprintAuthenticator authenticator) {
        fingerprintCallback = fingerprintAuthCallback;
        this.authenticator = authenticator;
    }
}
