package app.network.keys;

import android.view.View;

import app.fingerprint.FingerprintAuthenticator;

class RetryClickListener implements View.OnClickListener {
    
    final FingerprintAuthenticator authenticator;
    final FingerprintAuthCallback outer;
    
    @Override
    public void onClick(View view) {
        authenticator.dismissDialog();
        outer.manager.authenticate(false, true, outer.callback);
    }
    
    RetryClickListener(FingerprintAuthCallback fingerprintAuthCallback, FingerprintAuthenticator fingerprintAuth) {
        outer = fingerprintAuthCallback;
        this.authenticator = fingerprintAuth;
    }
}
