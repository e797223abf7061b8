package app.network.keys;

import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import app.listeners.PinCallback;

import app.fingerprint.FingerprintAuthenticator;
import app.fingerprint.FingerprintListener;

import app.util.Logger;

import app.res.StringIds;

class FingerprintAuthCallback implements FingerprintListener {
    final boolean autoAuthenticate;
    final PinCallback callback;
    final boolean showRetry;
    
    final SoftwareCertManager manager;
    
    
    
    @Override
    public void onFailure(FingerprintAuthenticator authenticator) {
        Logger.debug("SW", "onCanceled");
        if (callback != null) {
            callback.onCanceled();
        }
        if (!autoAuthenticate) {
            authenticator.checkAvailability();
        }


    }
    
    @Override
    public void onError(FingerprintAuthenticator fFingerprintAuth, int error, String errString) {
        Logger.debug("SW", "onError: " + error + " || " + errString);
        if (FingerprintAuthenticator.isFatalError(error)) {
            Toast.makeText(manager.activity, errString, Toast.LENGTH_SHORT).show();
            if (!manager.securitySettingsOpened) {
                manager.securitySettingsOpened = true;
                Intent intent2 = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                manager.activity.startActivity(intent2);
            }
        } else {
            Toast.makeText(manager.activity, StringIds.fingerprint_error, Toast.LENGTH_SHORT).show();
            if (showRetry) {
                fFingerprintAuth.dismissDialog();
                manager.authenticate(false, true, callback);
            }
        }
        
    }
    
    @Override
    public void onReady(FingerprintAuthenticator fFingerprintAuth) {
        
        Logger.debug("FP", "onFingerprintReady");
        if (showRetry) {
            
            fFingerprintAuth.setCancelListener(new RetryClickListener(this, fFingerprintAuth));
        }
        
        if (autoAuthenticate) {
            fFingerprintAuth.authenticate();
        }
    }
    
    @Override
    public void onSuccess(FingerprintAuthenticator authenticator) {
        Logger.debug("SW", "onAuthenticated");
        manager.onFingerprintAuthenticated(callback);
    }
    
    FingerprintAuthCallback(SoftwareCertManager manager, PinCallback callback, boolean showRetry,
                            boolean autoAuthenticate) {
        this.manager = manager;
        this.callback = callback;
        this.showRetry = showRetry;
        this.autoAuthenticate= autoAuthenticate;
    }
}
