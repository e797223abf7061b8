/*
 * Drives one fingerprint scan on the platform FingerprintManager and mirrors its progress in an
 * icon view and a message view. FingerprintViewFactory binds a manager to the two views and an
 * AuthCallback; the handler, registered as the platform callback, shows error or help text that
 * reverts to the hint after 1300 ms. Success and terminal errors reach AuthCallback only after a
 * delay posted on the icon view, and a cancelled flag suppresses errors that arrive after cancel.
 */
package app.fingerprint.support;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import app.fingerprint.ColorIds;
import app.fingerprint.IconIds;
import app.fingerprint.StringIds;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    public static class FingerprintViewFactory {

        private final FingerprintManager fingerprintManager;

        public FingerprintViewFactory(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintAuthHandler createHandler(ImageView iconView, TextView messageView,
                                                    AuthCallback callback) {

            return new FingerprintAuthHandler(this.fingerprintManager, iconView, messageView, callback);

        }

    }

    public interface AuthCallback {
        void onSuccess();
        void onError();
    }

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView messageView;
    private final AuthCallback callback;

    private CancellationSignal cancellationSignal;

    boolean cancelled;

    /**
     * Starts a scan only when hardware is present and fingerprints are enrolled; otherwise it does
     * nothing and no callback follows. Each call gets a fresh CancellationSignal and clears
     * cancelled, so an earlier cancel does not mute this scan.
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) throws SecurityException {
        if(isHardwareAvailable() && hasFingerprints()) {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            iconView.setImageResource(IconIds.iconDefault);
        }
    }

    public boolean hasFingerprints() throws SecurityException {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isHardwareAvailable() throws SecurityException {
        return fingerprintManager.isHardwareDetected();
    }

    /**
     * Sets cancelled before cancelling so the error reported after cancellation is ignored by
     * onAuthenticationError; the null check makes a second call a no-op.
     */
    public void cancel() {
        if(cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Errors end the scan: the message is shown, and AuthCallback.onError fires 1300 ms later,
        // together with the hint reset.
        if(!cancelled) {
            showMessage(errString);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            }, 1300);
        }
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help and failed attempts only update the views; the scan continues and no AuthCallback
        // method is called.
        showMessage(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showMessage(iconView.getResources().getString(StringIds.failedText));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Cancels a pending hint reset so it cannot overwrite the success text;
        // AuthCallback.onSuccess follows 650 ms later.
        messageView.removeCallbacks(resetHintRunnable);
        iconView.setImageResource(IconIds.iconSuccess);
        messageView.setTextColor(messageView.getResources().getColor(ColorIds.colorSuccess, null));
        messageView.setText(messageView.getResources().getString(StringIds.successText));
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        }, 650);

    }

    private FingerprintAuthHandler(FingerprintManager fingerprintManager, ImageView iconView,
                                   TextView messageView, AuthCallback callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.messageView = messageView;
        this.callback = callback;
    }

    private void showMessage(CharSequence message) {
        iconView.setImageResource(IconIds.iconError);
        messageView.setText(message);
        messageView.setTextColor(messageView.getResources().getColor(ColorIds.colorError, null));
        // Removing before posting restarts the 1300 ms timer: a failure at 0 ms and help text at
        // 1000 ms reset the hint at 2300 ms, not 1300.
        messageView.removeCallbacks(resetHintRunnable);
        messageView.postDelayed(resetHintRunnable, 1300);
    }

    /**
     * Restores hint color, hint text and default icon; kept as one shared instance so showMessage
     * and onAuthenticationSucceeded can remove it.
     */
    Runnable resetHintRunnable = new Runnable() {
        @Override
        public void run() {
            messageView.setTextColor(messageView.getResources().getColor(
                    ColorIds.colorHint, null));
            messageView.setText(messageView.getResources().getString(StringIds.hintText));
            iconView.setImageResource(IconIds.iconDefault);
        }
    };

}
