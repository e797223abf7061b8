package store;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import app.listeners.AuthResultListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;
import app.res.CertificateInfo;
import app.res.SignatureProvider;
import app.util.Logger;

/**
 * Certificates of the Android system store (KeyChain). The user chooses one in the system's
 * chooser; its alias and certificate are kept in preferences, and its key stays in the system,
 * which asks for the device's own lock when the key needs it.
 */
public class StoreCertificate implements SignatureProvider {

    private static final String ALIAS = "alias";
    private static final String CERTIFICATE = "certificate";

    private static StoreCertificate instance = null;

    private Activity activity;
    private final SharedPreferences prefs;
    private SelectListener selectListener;
    private SignCallback signCallback;
    private AuthResultListener authListener;

    public static StoreCertificate getInstance(Activity activity) {
        if (instance == null)
            instance = new StoreCertificate(activity);
        return instance;
    }

    private StoreCertificate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getApplicationContext().getSharedPreferences("StoreCertificate", Context.MODE_PRIVATE);
    }

    /**
     * Opens the system chooser; a chosen certificate is saved and handed to the select listener
     * on the UI thread.
     */
    @Override
    public void selectCertificate() {
        KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
            @Override
            public void alias(String alias) {
                // Called on a binder thread, where KeyChain may be read.
                if (alias != null) {
                    select(alias);
                }
            }
        }, null, null, null, -1, prefs.getString(ALIAS, null));
    }

    private void select(String alias) {
        try {
            X509Certificate[] chain = KeyChain.getCertificateChain(activity, alias);
            if (chain != null && chain.length > 0) {
                prefs.edit().putString(ALIAS, alias)
                        .putString(CERTIFICATE, CertificateInfo.encodeCertificate(chain[0])).apply();
                final CertificateInfo info = getCertificateInfo();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (selectListener != null) selectListener.onSelected(info);
                    }
                });
            }
        } catch (Exception e) {
            Logger.failure("StoreCertificate", e);
        }
    }

    @Override
    public void setPinRequired(boolean required) {
        prefs.edit().putBoolean("requestPin", required).apply();
    }

    @Override
    public boolean isPinRequired() {
        return prefs.getBoolean("requestPin", false);
    }

    /**
     * Reports to the sign callback whether a certificate is chosen.
     */
    @Override
    public void authorizeSignature() {
        boolean selected = prefs.contains(ALIAS);
        signCallback.onResult(selected, selected ? "" : "1100");
    }

    /**
     * Reports to the auth listener whether a certificate is chosen.
     */
    @Override
    public void authenticate() {
        boolean selected = prefs.contains(ALIAS);
        authListener.onResult(selected, selected ? "" : "1100");
    }

    /**
     * Forgets the chosen certificate; the system store keeps it.
     */
    @Override
    public void deleteConfig() {
        prefs.edit().remove(ALIAS).remove(CERTIFICATE).apply();
    }

    @Override
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setCallback(SignCallback listener) {
        this.signCallback = listener;
    }

    /**
     * Reads the key from KeyChain, so it must not run on the UI thread.
     */
    @Override
    public byte[] sign(byte[] data, String hashMechanism) throws SignatureException {
        try {
            PrivateKey key = KeyChain.getPrivateKey(activity, prefs.getString(ALIAS, null));
            Signature signature = Signature.getInstance(hashMechanism);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            Logger.failure("sign", e);
            throw new SignatureException("Error firmando tarea");
        }
    }

    @Override
    public X509Certificate getCertificate() {
        String encoded = prefs.getString(CERTIFICATE, null);
        if (encoded != null) {
            try {
                return CertificateInfo.parseCertificate(encoded);
            } catch (CertificateException e) {
                Logger.error("getCertificate", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public CertificateInfo getCertificateInfo() {
        X509Certificate certificate = getCertificate();
        CertificateInfo info = null;
        if (certificate != null) {
            try {
                info = new CertificateInfo(certificate);
                info.setAlias(prefs.getString(ALIAS, null));
                info.setName(info.getAlias());
            } catch (CertificateException e) {
                Logger.error("getCertificateInfo", e.getMessage());
            }
        }
        return info;
    }

    @Override
    public void setSelectListener(SelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void setAuthListener(AuthResultListener listener) {
        this.authListener = listener;
    }

    /**
     * The system store gives keys one alias at a time and no key store of its own.
     */
    @Override
    public KeyStore getKeyStore() {
        return null;
    }
}
