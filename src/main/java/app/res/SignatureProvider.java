/*
 * Declares the operations of a signing backend. These cover attaching an Activity, selecting a
 * certificate, PIN and authorization steps, registering sign, selection and authentication
 * listeners, and signing data with a named hash mechanism. It also gives access to the selected
 * certificate, its CertificateInfo and the KeyStore.
 */
package app.res;

import android.app.Activity;

import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import app.listeners.AuthResultListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;

public interface SignatureProvider {

    void selectCertificate() throws AdapterException;

    void setPinRequired(boolean required);

    void authorizeSignature();

    void authenticate();

    void attachActivity(Activity activity);

    void setCallback(SignCallback listener);

    void deleteConfig();

    boolean isPinRequired();

    /**
     * Three checked exceptions are declared, so callers handle a cancelled dialog apart from
     * adapter and signature errors.
     */
    byte[] sign(byte[] data, String hashMechanism) throws AdapterException, SignatureException, CancelDialogException;

    X509Certificate getCertificate();

    CertificateInfo getCertificateInfo();

    void setSelectListener(SelectListener listener);

    void setAuthListener(AuthResultListener listener);

    KeyStore getKeyStore() throws AdapterException, SignatureException;
}
