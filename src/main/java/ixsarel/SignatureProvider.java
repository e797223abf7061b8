/*
 * Exposes a PKCS#11 audio token as a singleton SignatureAdapter: construction opens the token
 * through Pkcs11Session, and a handler message moves status to 1 once the session is ready.
 * Certificates are read from the token and shown in a chooser, and the chosen one is kept as JSON
 * in preferences under "selectedAPCert", which later checks and getSelectedCert read back.
 * requestSignature and promptAuthentication need status 1 and a stored certificate, then show a
 * PIN dialog or reuse a cached PIN. They report through signCallback or resultCallback with "1111"
 * (not ready), "1100" (no certificate), "1101" (login failed), "1110" (cancelled), or an empty
 * string on success. sign finds the key pair whose ID matches the token's first certificate and
 * signs with its private key handle.
 */
package ixsarel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import adapter.SignatureActivity;
import adapter.SignatureAdapter;
import app.listeners.AuthResultListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;
import app.res.CertificateInfo;
import app.res.IdResources;
import app.res.LayoutIds;
import app.res.StringIds;
import app.util.Logger;

public class SignatureProvider extends SignatureAdapter {

    /**
     * Created by the first getInstance call; later calls return it and ignore their activity
     * argument.
     */
    private static SignatureProvider instance = null;

    /**
     * Null until a successful login while the ask-every-time setting is off; confirmStoredPin logs
     * in again with it.
     */
    private String pin;

    private BroadcastReceiver receiver = null;

    /**
     * Set after the first attempt even when Pkcs11Session.initialize returns false, so initPkcs11
     * does not retry on this instance.
     */
    private boolean p11Initialized = false;

    /**
     * Built with only a callback, so it uses the looper of the constructing thread; messages run
     * after the constructor and getInstance have returned, which is why getInstance(activity) here
     * yields this same instance.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // Message 1 means the token session is open; the listener gets an empty message.
                case 1:
                    status = 1;
                    statusListener.onStatusChanged(SignatureProvider.getInstance(activity), status, "");
                    return true;
                // Message 4 carries error text in msg.obj, which must be non-null or toString
                // throws.
                case 4:
                    status = 4;
                    statusListener.onStatusChanged(SignatureProvider.getInstance(activity), status, msg.obj.toString());
                    return true;
                // Returning false lets Handler fall back to its own handleMessage for other codes.
                default:
                    return false;
            }
        }
    });

    private SignatureProvider(Activity ctx) {
        super(ctx);
        initPkcs11();
    }

    /**
     * Any PKCS11Exception, wrong PIN or otherwise, becomes false after logging. A null pin makes
     * login return without logging in, so this reports true.
     */
    private boolean loginWithPin(String pin) {
        try {
            Pkcs11Session.login(pin);
        } catch (PKCS11Exception e) {
            Logger.debug("ixsarel", "PKCS11Exception at P11Operation.loginUser(pin)");
            Logger.logException(e);
            return false;
        }
        return true;
    }

    public static SignatureProvider getInstance(Activity ctx) {
        if (instance == null)
            instance = new SignatureProvider(ctx);
        return instance;
    }

    /**
     * Skips the null slots that Pkcs11Session.getCertificates leaves when a handle has no value,
     * and certificates whose encoding fails, so the list can be shorter than the array or empty.
     */
    private ArrayList<CertificateInfo> wrapCertificates(X509Certificate[] certificates) {

        ArrayList<CertificateInfo> result = new ArrayList<>();
        for (X509Certificate x509Certificate : certificates) {

            if (x509Certificate != null) {
                try {
                    result.add(new CertificateInfo(x509Certificate));
                } catch (CertificateEncodingException e) {
                    Logger.logException(e);
                }
            }
        }

        return result;
    }

    /**
     * isAuth picks resultCallback for authentication, otherwise signCallback for signing.
     */
    private void reportCancel(boolean isAuth) {
        if (isAuth) {
            resultCallback.onResult(false, "1110");
        } else {
            signCallback.onResult(false, "1110");
        }
    }

    /**
     * The PIN is cached only when isPinRequested is false, because with it true every request
     * shows the dialog anyway.
     */
    private void verifyPin(String pin, boolean isAuth) {
        if (loginWithPin(pin)) {
            if (!isPinRequested()) {
                this.pin = pin;
            }
            Logger.debug("ixsarel", "OK!");
            if (isAuth) {
                resultCallback.onResult(true, "");
            } else {
                signCallback.onResult(true, "");
            }
        } else {
            Logger.debug("ixsarel", "Pin incorrecto");
            if (isAuth) {
                resultCallback.onResult(false, "1101");
            } else {
                signCallback.onResult(false, "1101");
            }
        }
    }

    /**
     * Uses code "1111", the same code that requestSignature and promptAuthentication send when status
     * is not 1.
     */
    private void reportInitError(boolean isAuth) {
        Logger.debug("ixsarel", "Error inicializando p11");
        if (isAuth) {
            resultCallback.onResult(false, "1111");
        } else {
            signCallback.onResult(false, "1111");
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only its two buttons close it and
     * each sends one result; OK re-checks isInitialized before logging in.
     */
    private void showPinDialog(final boolean isAuth) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialog = View.inflate(activity, LayoutIds.dialog_pin, null);
        final AppCompatEditText pinField = (AppCompatEditText) dialog.findViewById(IdResources.pin_input);

        builder.setTitle(StringIds.pin_title);
        builder.setView(dialog);
        builder.setPositiveButton(StringIds.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Logger.debug("ixsarel", "OK CLICKED");
                if (isInitialized()) {
                    verifyPin(pinField.getText().toString(), isAuth);
                } else {
                    reportInitError(isAuth);
                }
            }
        });

        builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                reportCancel(isAuth);
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Reached only from requestSignature after status and certificate checks passed. With no
     * cached PIN it calls requestSignature(true), which shows the dialog instead.
     */
    private void confirmStoredPin() {
        if (pin == null) {
            requestSignature(true);
        } else if (loginWithPin(pin)) {
            signCallback.onResult(true, "");
        } else {
            signCallback.onResult(false, "1101");
        }
    }

    /**
     * On an exception, or a native library that fails to link, status becomes 4 and the listener
     * receives the exception text. It runs from the constructor, before getInstance has stored the
     * instance, so the listener gets this one.
     */
    private void initPkcs11() {

        // Guards a second run on the same instance.
        if (!p11Initialized) {
            try {
                // The reader is ready (message 1) only when the token and its session are open.
                if (Pkcs11Session.initialize(activity.getApplicationContext())) {
                    handler.sendEmptyMessage(1);
                }
                p11Initialized = true;
                Logger.debug("BR301 monitor", "p11Initialized!!!!");
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger.debug("BR301 monitor", "p11Initialize ERROR");
                Logger.logException(e);
                status = 4;
                statusListener.onStatusChanged(this, status, e.toString());
            }
        }
    }

    // Metodo principal para mostrar certs
    public ArrayList<CertificateInfo> getCertificates() {

        // Null when not initialized, on a read failure or with no certificates; a non-null list
        // can still be empty after wrapping.
        ArrayList<CertificateInfo> resultado = null;

        // Testeo que el Pkcs11Session este inicializado
        if (isInitialized()) {
            try {
                X509Certificate[] x509Certificates = Pkcs11Session.getCertificates();
                // Solo retornamos el resultado si el Pkcs11Session fue capaz de obtener por lo menos un certificado
                if (x509Certificates != null && x509Certificates.length > 0) {
                    resultado = wrapCertificates(x509Certificates);
                }
            } catch (PKCS11Exception | CertificateException e) {
                Logger.logException(e);
            }
        }
        return resultado;
    }

    /**
     * Checks run in order: ready status, then selected certificate, then PIN. Example: status 1,
     * certificate stored, requestPin false, forcePin false goes to confirmStoredPin.
     */
    public void requestSignature(boolean forcePin) {
        Logger.info("IxsaRel", "requestSignatureTask()");
        if (status != 1) {
            signCallback.onResult(false, "1111");
        } else if (!hasSelectedCert()) {
            signCallback.onResult(false, "1100");
        } else if (isPinRequested() || forcePin) {
            showPinDialog(false);
        } else {
            confirmStoredPin();
        }
    }

    /**
     * Reads and parses the stored JSON on every call.
     */
    public boolean hasSelectedCert() {
        return getSelectedCert() != null;
    }

    /**
     * Stored as Gson JSON under the key getSelectedCert and clearSelectedCert use; apply writes
     * asynchronously.
     */
    public void saveSelectedCert(CertificateInfo mCertificate) {
        Gson gson = new Gson();
        String json = gson.toJson(mCertificate);

        preferences.edit().putString("selectedAPCert", json).apply();
    }

    @Override
    public void showCertificateChooser() throws AdapterException {
        ArrayList<CertificateInfo> certificates = getCertificates();
        if (certificates != null && certificates.size() > 0) {
            ArrayList<String> identities = new ArrayList<>();
            int i = 0;
            // Stays -1, leaving no item checked, when the stored certificate is not on the token.
            // Example: three certificates, the second matching the stored one, gives selected 1.
            int selected = -1;
            for (CertificateInfo certificate : certificates) {
                // Preferences are re-read and parsed for each listed certificate.
                CertificateInfo selectedCertificate = getSelectedCert();
                if (selectedCertificate != null && certificate.getEncodedCertificate().equals(selectedCertificate.getEncodedCertificate()))
                    selected = i;

                // Labels read "subject (issuer)" and follow the order of certificates, so the
                // click index picks the matching entry.
                identities.add(certificate.getSubject().concat(" (").concat(certificate.getIssuer()).concat(")"));
                i++;
            }

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.addAll(identities);
            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle(StringIds.select_certificate).setSingleChoiceItems(arrayAdapter, selected,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CertificateInfo mCertificate = certificates.get(which);
                            getInstance(activity).saveSelectedCert(mCertificate);
                            // The listener receives the certificate as reloaded from preferences,
                            // not the list object.
                            selectionCallback.onSelected(getSelectedCert());
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            // Shown when getCertificates returned null or an empty list.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(StringIds.no_certificates).setPositiveButton(StringIds.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        // Only a SignatureActivity replaces statusListener; any other activity keeps the previous
        // listener but still becomes the dialog host.
        if (activity instanceof SignatureActivity) {
            statusListener = (SignatureActivity) activity;
        }
        this.activity = activity;
    }

    @Override
    public KeyStore getKeyStore() throws AdapterException, SignatureException {
        // Always null.
        return null;
    }

    @Override
    public X509Certificate getSignCertificate() {
        CertificateInfo certInfo = getSelectedCert();

        X509Certificate certificate = null;
        if (certInfo != null) {
            try {
                // A parse failure is logged and yields null instead of throwing.
                certificate = CertificateInfo.parseCertificate(certInfo.getEncodedCertificate());
            } catch (CertificateException e) {
                Logger.info("getSignCertificate", e.getMessage());
            }
        }

        return certificate;
    }

    @Override
    public void promptAuthentication() {
        // Same status and certificate codes as requestSignature, but authentication always shows
        // the dialog and never uses the cached PIN.
        if (status != 1) {
            resultCallback.onResult(false, "1111");
        } else if (!hasSelectedCert() || getSelectedCert() == null) {
            resultCallback.onResult(false, "1100");
        } else {
            showPinDialog(true);
        }
    }

    @Override
    public CertificateInfo getSelectedCert() {
        Gson gson = new Gson();

        String json = preferences.getString("selectedAPCert", "");
        CertificateInfo mCertificateInfo = null;
        // An empty string is the default, meaning nothing stored. If re-parsing the encoded
        // certificate fails, the info is still returned without its X509 object.
        if (!json.equals("")) {
            mCertificateInfo = gson.fromJson(json, CertificateInfo.class);
            try {
                String encoded = mCertificateInfo.getEncodedCertificate();
                if (encoded != null && !encoded.equals("")) {
                    mCertificateInfo.setCertificate(CertificateInfo.parseCertificate(encoded));
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

        return mCertificateInfo;
    }

    @Override
    public byte[] sign(byte[] data, String algorithm) throws AdapterException, SignatureException, CancelDialogException {

        long method = 0;
        byte[] result = null;
        long[] keyHandles = null;

        // Signing needs the open session that status 1 stands for.
        if (status != 1) {
            throw new AdapterException("Reader is not ready");
        }

        try {
            // Any PKCS11Exception during the search is logged with its code and becomes an
            // AdapterException.
            keyHandles = Pkcs11Session.findKeyHandles();
        } catch (PKCS11Exception e) {
            Logger.info("PKCS11Exception", "find keypair failed."
                    + Long.toString(e.getErrorCode()));
            throw new AdapterException("find keypair failed.");
        }

        try {
            // A negative result means the algorithm has no mechanism and is rejected below.
            method = getPKCS11ConstantFromAlgorithm(algorithm);
            // keyHandles is null only when the token had no certificate; a missing private key
            // leaves 0 in keyHandles[1].
            if (method >= 0 && keyHandles != null) {
                // keyHandles[1] holds the private key
                result = Pkcs11Session.signData(data, keyHandles[1], method);
            } else {
                Logger.info("getPKCS11ConstantFromAlgorithm", "Fail cause method is -1 or keyhandle null");
                throw new AdapterException("Algorithm not supported " + algorithm);
            }

        } catch (PKCS11Exception e) {
            Logger.info("PKCS11Exception", "Signature failed. err Code " + Long.toString(e.getErrorCode()));
            throw new AdapterException("Signature failed. err Code " + Long.toString(e.getErrorCode()));
        }

        // Null when data is null or empty, since signData returns null for both.
        return result;
    }

    @Override
    public void clearSelectedCert() {
        // Afterwards hasSelectedCert is false, so signing and authentication requests report
        // "1100".
        preferences.edit().remove("selectedAPCert").apply();
    }

    @Override
    public void setRequestPin(boolean requestPin) {
        // True makes every requestSignature show the PIN dialog and stops verifyPin from caching.
        preferences.edit().putBoolean("requestPin", requestPin).apply();
    }

    @Override
    public void requestSignature() {
        // Without forcing, a cached PIN is reused when the ask-every-time setting is off.
        requestSignature(false);
    }

    @Override
    public void setResultCallback(AuthResultListener resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void setSignCallback(SignCallback signCallback) {
        this.signCallback = signCallback;
    }

    @Override
    public void setSelectionCallback(SelectListener selectListener) {
        selectionCallback = selectListener;
    }

    @Override
    public boolean isPinRequested() {
        return preferences.getBoolean("requestPin", false);
    }
}
