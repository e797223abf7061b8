/*
 * Support-library dialog that ties three values, set before it is shown, to a
 * FingerprintAuthHandler built from the layout's icon and status views: the authenticator, an
 * optional cancel listener and the crypto object. Scanning follows visibility: it starts in
 * onResume with the crypto object and is cancelled in onPause, so the sensor is let go whenever
 * the dialog leaves the front. On success or a sensor error the dialog closes first and then tells
 * the authenticator, through onSuccess or showError. The setters must run before the dialog is
 * shown, since onCreateView and onResume read these fields.
 */
package app.fingerprint.ui;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valnomex.esigna.mobile.box.R;

import app.fingerprint.FingerprintAuthenticator;
import app.fingerprint.LayoutIds;
import app.fingerprint.support.FingerprintAuthHandler;
import app.fingerprint.support.FingerprintFactory;

/**
 * Dialog that scans a fingerprint with the authenticator's cipher while it is in front and
 * reports the outcome to the authenticator. Its button runs the cancel listener; without one it
 * cancels the scan.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialogFragment extends DialogFragment implements FingerprintAuthHandler.AuthCallback {

    private FingerprintAuthenticator authenticator;
    private View.OnClickListener cancelListener;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintAuthHandler handler;

    public void setAuthenticator(FingerprintAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.fp_title);
        View view = inflater.inflate(LayoutIds.layoutDialog, container, false);
        // The handler is created here, so onResume and onPause depend on onCreateView having run
        // first.
        handler = new FingerprintAuthHandler.FingerprintViewFactory(FingerprintFactory.getFingerprintManager(getContext()))
                .createHandler((ImageView) view.findViewById(R.id.fpIcon), (TextView) view.findViewById(R.id.fpStatus), this);
        view.findViewById(R.id.fpRetry).setOnClickListener(cancelListener != null ? cancelListener : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss avoids the IllegalStateException that a plain dismiss
                // throws once the activity has saved its state.
                dismissAllowingStateLoss();
                authenticator.onCanceled(authenticator);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.authenticate(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.cancel();
    }

    @Override
    public void onSuccess() {
        dismissAllowingStateLoss();
        authenticator.onSuccess(authenticator);
    }

    /**
     * The sensor gave up, as after too many attempts.
     */
    @Override
    public void onError() {
        dismissAllowingStateLoss();
        authenticator.showError(6);
    }
}
