/*
 * Base for reader-backed signature providers: each SignatureProvider method only forwards to an
 * abstract counterpart that a subclass implements, so callers go through the provider interface
 * while subclasses supply the behaviour. The constructor keeps the activity and opens the private
 * "DnieLibraryAndroid" preferences. It also picks who hears status changes: the activity itself
 * when it implements SignatureActivity, otherwise a listener that only logs. Subclasses set the
 * status field, which isInitialized reads, and can map JCA signature names to PKCS#11 mechanisms
 * with getPKCS11ConstantFromAlgorithm.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import java.security.cert.X509Certificate;

import app.listeners.AuthResultListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;
import app.res.CertificateInfo;
import app.res.SignatureProvider;
import app.util.Logger;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Base of the providers that sign through a reader. The SignatureProvider methods are answered by
 * the abstract methods below, which the reader's provider implements.
 */
public abstract class SignatureAdapter implements SignatureProvider {

    protected Activity activity;
    protected SharedPreferences preferences;

    /**
     * 1 once the reader is ready, 4 when it failed to start.
     */
    protected int status = 0;

    /**
     * Never null after construction: it is either the activity or the logging fallback, so
     * subclasses can call it without a check.
     */
    protected SignatureActivity statusListener;
    /**
     * These callbacks are not assigned in this class; the abstract setters below are where a
     * subclass may fill them.
     */
    protected AuthResultListener resultCallback;
    protected SignCallback signCallback;
    protected SelectListener selectionCallback;

    protected SignatureAdapter(Activity activity) {
        this.activity = activity;
        // The file name is fixed, so all instances read and write the same preferences.
        this.preferences = activity.getSharedPreferences("DnieLibraryAndroid", Context.MODE_PRIVATE);
        if (activity instanceof SignatureActivity) {
            statusListener = (SignatureActivity) activity;
        } else {
            statusListener = new SignatureActivity() {
                @Override
                public void onStatusChanged(SignatureAdapter provider, int status, String message) {
                    Logger.info("SignatureAdapter", "status " + status + " " + message);
                }
            };
        }
    }

    public boolean isInitialized() {
        // Only status 1 counts; the initial 0 and the failure value 4 both give false.
        return status == 1;
    }

    /**
     * PKCS#11 mechanism for a JCA signature name, or -1 when there is none.
     */
    public long getPKCS11ConstantFromAlgorithm(String algorithm) {
        if (algorithm == null) {
            return -1;
        }
        // Upper-casing makes the match ignore case, so "sha256withRsa" gives CKM_SHA256_RSA_PKCS.
        // Names outside the RSA PKCS#1 set, such as ECDSA or PSS variants, fall to default and
        // give -1.
        switch (algorithm.toUpperCase()) {
            case "NONEWITHRSA":
                return PKCS11Constants.CKM_RSA_PKCS;
            case "SHA1WITHRSA":
                return PKCS11Constants.CKM_SHA1_RSA_PKCS;
            case "SHA256WITHRSA":
                return PKCS11Constants.CKM_SHA256_RSA_PKCS;
            case "SHA384WITHRSA":
                return PKCS11Constants.CKM_SHA384_RSA_PKCS;
            case "SHA512WITHRSA":
                return PKCS11Constants.CKM_SHA512_RSA_PKCS;
            default:
                return -1;
        }
    }

    public abstract void showCertificateChooser() throws AdapterException;

    public abstract X509Certificate getSignCertificate();

    public abstract void promptAuthentication();

    public abstract CertificateInfo getSelectedCert();

    public abstract void clearSelectedCert();

    public abstract void setRequestPin(boolean requestPin);

    public abstract void requestSignature();

    public abstract void setResultCallback(AuthResultListener resultCallback);

    public abstract void setSignCallback(SignCallback signCallback);

    public abstract void setSelectionCallback(SelectListener selectListener);

    public abstract boolean isPinRequested();

    /**
     * The interface methods from here down only delegate, so a change in behaviour belongs in the
     * subclass's implementation of the abstract method, not here.
     */
    @Override
    public void selectCertificate() throws AdapterException {
        showCertificateChooser();
    }

    @Override
    public void setPinRequired(boolean enabled) {
        setRequestPin(enabled);
    }

    @Override
    public void authorizeSignature() {
        requestSignature();
    }

    @Override
    public void authenticate() {
        promptAuthentication();
    }

    @Override
    public void setCallback(SignCallback listener) {
        setSignCallback(listener);
    }

    @Override
    public void deleteConfig() {
        clearSelectedCert();
    }

    @Override
    public boolean isPinRequired() {
        return isPinRequested();
    }

    @Override
    public X509Certificate getCertificate() {
        return getSignCertificate();
    }

    @Override
    public CertificateInfo getCertificateInfo() {
        return getSelectedCert();
    }

    @Override
    public void setSelectListener(SelectListener selectListener) {
        setSelectionCallback(selectListener);
    }

    @Override
    public void setAuthListener(AuthResultListener authListener) {
        setResultCallback(authListener);
    }
}
