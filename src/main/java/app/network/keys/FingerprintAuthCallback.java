/*
 * Relays fingerprint prompt events for DnieCertManager. Success hands the PinCallback to
 * onFingerprintAuthenticated. Non-fatal errors and the prompt's cancel button can fall back to the
 * PIN dialog, and fatal errors send the user to the system security settings. Both flags come from
 * startFingerprintAuth: autoAuthenticate starts scanning as soon as the prompt is ready, and
 * showPinDialogOnError enables the PIN fallback.
 */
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
    final boolean showPinDialogOnError;
    
    final DnieCertManager manager;
    
    
    
    @Override
    public void onCanceled(FingerprintAuthenticator authenticator) {
        Logger.debug("SW", "onCanceled");
        if (callback != null) {
            callback.onCanceled();
        }
        // Only the non-automatic path, used for enrolment, checks availability again after a
        // cancel.
        if (!autoAuthenticate) {
            authenticator.checkAvailability();
        }


    }
    
    @Override
    public void onError(FingerprintAuthenticator authenticator, int error, String errString) {
        Logger.debug("SW", "onError: " + error + " || " + errString);
        // Fatal errors open security settings only while securitySettingsOpened is false; setting
        // it here means later fatal errors only show the toast.
        if (FingerprintAuthenticator.isFatalError(error)) {
            Toast.makeText(manager.activity, errString, Toast.LENGTH_SHORT).show();
            if (!manager.securitySettingsOpened) {
                manager.securitySettingsOpened = true;
                manager.activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }
        } else {
            Toast.makeText(manager.activity, StringIds.fingerprint_error, Toast.LENGTH_SHORT).show();
            // Falls back to the typed PIN with the same callback, in manual mode so the
            // fingerprint is not tried again.
            if (showPinDialogOnError) {
                authenticator.dismissDialog();
                manager.authenticate(false, true, callback);
            }
        }
        
    }
    
    @Override
    public void onReady(FingerprintAuthenticator authenticator) {
        
        Logger.debug("FP", "onFingerprintReady");
        if (showPinDialogOnError) {
            
            // The prompt's cancel button then switches to the PIN dialog instead of just closing.
            authenticator.setCancelListener(new RetryClickListener(this, authenticator));
        }
        
        if (autoAuthenticate) {
            authenticator.authenticate();
        }
    }
    
    @Override
    public void onSuccess(FingerprintAuthenticator authenticator) {
        Logger.debug("SW", "onAuthenticated");
        manager.onFingerprintAuthenticated(callback);
    }
    
    FingerprintAuthCallback(DnieCertManager manager, PinCallback callback, boolean showPinDialogOnError,
                            boolean autoAuthenticate) {
        this.manager = manager;
        this.callback = callback;
        this.showPinDialogOnError = showPinDialogOnError;
        this.autoAuthenticate= autoAuthenticate;
    }
}
