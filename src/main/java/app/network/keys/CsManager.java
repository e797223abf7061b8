package app.network.keys;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.crypto.exception.CsException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.res.CertificateInfo;
import app.res.StringIds;
import app.util.Logger;

import crypto.CryptoHelper;

/**
 * The cloud certificate ("cs"): the key that the CS server hands out (see CsAuthClient) is kept
 * like a software certificate, in its own key store file and preferences, opened with the key
 * password in place of the PIN. Signing is DnieCertManager's.
 */
public class CsManager extends DnieCertManager {

    private static final String CS_ALIAS = "cs";
    private static final String CS_USER = "csUser";
    private static final String CS_CLIENT_ID = "csClientId";
    private static final String CS_PUBLIC_KEY = "csPublicKey";

    private static CsManager instance = null;

    public interface PasswordListener {
        void onPasswordEntered(String password, DialogInterface dialog, EditText etPassword);

        void onCancel();
    }

    public static CsManager getInstance(Activity activity) {
        if (instance == null)
            instance = new CsManager(activity);
        return instance;
    }

    protected CsManager(Activity activity) {
        super(activity);
    }

    /**
     * Deciphers a key sent by the CS server with the key password.
     *
     * @return the key as Base64 text of its PKCS#8 form, or null when the password is wrong.
     */
    public static byte[] decryptKey(String password, String cipheredKey) {
        try {
            byte[] key = CryptoHelper.decrypt(password, Base64.decode(cipheredKey, Base64.DEFAULT));
            // A wrong password may pass the padding check by chance: its output is then no Base64 text.
            if (key != null && new String(key, StandardCharsets.ISO_8859_1).matches("[A-Za-z0-9+/=\\s]+")) {
                return key;
            }
        } catch (IllegalArgumentException e) {
            Logger.logException(e);
        }
        return null;
    }

    /**
     * Replaces the stored CS key with this one and its certificate, under the key password, and
     * opens the session with it. A null chain is the certificate alone.
     */
    public void storeKey(PrivateKey privateKey, Certificate[] chain, byte[] encodedCertificate, String password) throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encodedCertificate));
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null);
        store.setKeyEntry(CS_ALIAS, privateKey, deriveKey(password).toCharArray(),
                chain != null ? chain : new Certificate[]{certificate});
        clearCertificateSelection();
        if (!saveKeyStore(password, store)) {
            throw new KeyStoreException("CS key not stored");
        }
        CertificateInfo info = new CertificateInfo(certificate);
        info.setAlias(CS_ALIAS);
        saveCertificate(info);
        updateSessionInfo(password);
    }

    /**
     * Asks for the key password. The dialog stays open until the listener dismisses it.
     */
    public void requestPassword(final PasswordListener listener) {
        final EditText etPassword = new EditText(activity);
        etPassword.setId(android.R.id.edit);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringIds.cs_key_password_title)
                .setView(etPassword)
                .setPositiveButton(StringIds.accept, null)
                .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        listener.onCancel();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPasswordEntered(etPassword.getText().toString(), dialog, etPassword);
            }
        });
    }

    /**
     * Keeps the CS login of the stored key: its user, client id and the server's key. The
     * passwords are not kept.
     */
    public void saveCsLogin(String keyPassword, String user, String password, String publicKey, int clientId) {
        prefEditor.putString(CS_USER, user)
                .putInt(CS_CLIENT_ID, clientId)
                .putString(CS_PUBLIC_KEY, publicKey)
                .commit();
    }

    public String getCsUser() throws CsException {
        String user = prefs.getString(CS_USER, null);
        if (user == null) {
            throw new CsException("No CS user");
        }
        return user;
    }

    /**
     * Removes the CS key, its certificate and login.
     */
    public void logout() {
        clearCertificateSelection();
        activity.deleteFile(keystoreFileName());
        prefEditor.remove(CS_USER)
                .remove(CS_CLIENT_ID)
                .remove(CS_PUBLIC_KEY)
                .putBoolean(fingerprintEnabledKey(), false)
                .commit();
        setCredentials(null);
    }

    /**
     * Lets go of the activity it holds when the main screen closes. The instance stays, as
     * CsAuthClient keeps it, and the next getConfig attaches the new activity; the stored key and
     * login stay for the next start.
     */
    public void destroy() {
        activity = null;
    }

    @Override
    protected String fingerprintPinKey() {
        return "csFpPin";
    }

    @Override
    protected String fingerprintEnabledKey() {
        return "csFingerprint";
    }

    @Override
    protected String installedCertsKey() {
        return "csInstalledCerts";
    }

    @Override
    protected String selectedCertKey() {
        return "csSelectedCert";
    }

    @Override
    protected String maxPinErrorsKey() {
        return "csMaxPinErrors";
    }

    @Override
    protected String remainingPinErrorsKey() {
        return "csRemainingPinErrors";
    }

    @Override
    protected String keystoreFileName() {
        return "csKeystore.p12";
    }
}
