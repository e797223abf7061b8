/*
 * Keeps one app-private PKCS#12 store, locked by a user PIN, into which keys from external .pfx,
 * .p12 or .e12 files are copied, and signs with the selected one. deriveKey turns a PIN into the
 * store and entry password using kc and kn from SharedPreferences, so those values and the store
 * file must change together. Prompts go through authenticate(boolean, boolean, PinCallback), which
 * shows the PIN dialog or a fingerprint prompt. A valid PIN unlocks the store, and
 * updateSessionInfo records the alias and password that sign then uses. Certificate metadata and
 * the selection live in preferences as JSON, and repeated wrong PINs (three by default) wipe
 * everything.
 */
package app.network.keys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

import app.listeners.AuthResultListener;
import app.listeners.ConfigListener;
import app.listeners.PinCallback;
import app.listeners.PinChangeListener;
import app.listeners.ResetListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;

import app.fingerprint.FingerprintAuthenticator;

import app.util.Logger;

import app.res.CertificateInfo;
import app.res.IdResources;
import app.res.LayoutIds;
import app.res.SignatureProvider;
import app.res.StringIds;

import app.securestorage.SecureStore;

import app.fingerprint.support.FingerprintSupport;

/**
 * Gestión de certificados en almacén PKCS#12 (ficheros PFX) para un firmador.
 *
 * Contiene los métodos básicos para el almacenamiento y selección de los certificados.
 */
public class DnieCertManager implements SignatureProvider {

    /**
     * Shared instance handed out by getInstance; only the first Activity passed is kept, and later
     * ones must be set through attachActivity.
     */
    private static DnieCertManager instance = null; // Singleton

    /**
     * Last PIN that unlocked the store, kept in memory so ensureSession can skip the dialog when
     * isPinRequired is false, and so fingerprint enrolment can save it.
     */
    private String pin;

    /**
     * Key store currently open in memory; unlockWithPin, updateSessionInfo, changePin,
     * importCertificate and saveKeyStoreToFile all replace it, and it stays null until one of them
     * runs.
     */
    private KeyStore keyStore = null;
    /**
     * Read and set by FingerprintAuthCallback; once true, later fatal fingerprint errors only show
     * a toast.
     */
    boolean securitySettingsOpened = false; // Para evitar abrir más de una vez los ajustes

    protected Activity activity;
    /**
     * Static because the static deriveKey reads it, yet it is assigned only in the constructor, so
     * an instance must exist before any key is derived.
     */
    static SharedPreferences prefs;
    /**
     * One editor is kept for the object's whole life and reused by every write, which is why the
     * constructor carries the lint suppression.
     */
    protected SharedPreferences.Editor prefEditor;

    private ResetListener resetListener;
    private PinChangeListener pinChangeListener;
    private SelectListener selectListener;
    /**
     * Alias and derived store password set by updateSessionInfo; getPrivateKey reads the password
     * from here, so sign cannot work until a session exists.
     */
    private Credentials credentials;
    ConfigListener configListener;
    AuthResultListener sessionCallback;
    SignCallback signCallback;

    /**
     * Alias of the selected certificate's entry inside the store, found by updateSessionInfo and
     * passed to getKey by getPrivateKey.
     */
    private String certAlias;
    /**
     * Accepts only letters and digits and needs at least one digit: "12ab" passes, "abcd" fails
     * for lacking a digit, "12-ab" fails on the hyphen, and the empty string fails too.
     */
    private String pinPattern = "^(?=.*[0-9])[a-zA-Z0-9]*$";
    /**
     * Fingerprint prompt in progress; startFingerprintAuth creates it, and enableFingerprint
     * starts it only after the PIN is confirmed.
     */
    private FingerprintAuthenticator fingerprintAuth;



    /**
     * PIN entry dialog hosted as a fragment; its listener must be assigned before the fragment is
     * added, as askPin does, or onCreateDialog throws.
     */
    public static class PinDialogFragment extends DialogFragment {

        public static PinDialogFragment newInstance() {
            return new PinDialogFragment();
        }

         /**
          * Receives the OK and Cancel clicks that PinOkListener and PinCancelListener forward,
          * together with the dialog to close.
          */
         PinListener listener;

        public interface PinListener {
            void onPinConfirmed(AppCompatEditText pinInput, DialogInterface dialog);
            void onPinCancelled(DialogInterface dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (listener == null) {
                throw new IllegalStateException("PinButtonPressed listener must be setted before create dialog");
            }

            if (getActivity() == null) {
                throw new IllegalStateException("La activity que llama al diálogo debe ser FragmentActivity (o AppCompatActivity, etc)");
            }

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            final View dialogView = View.inflate(getActivity(), LayoutIds.pin_dialog, null);
            final AppCompatEditText pin = (AppCompatEditText) dialogView.findViewById(IdResources.pin);
            // Both buttons get null handlers here and real ones in PinDialogShowListener once
            // shown, so a click does not dismiss the dialog by itself and a wrong PIN can leave it
            // open.
            dialogBuilder.setTitle(StringIds.enter_pin_title)
                    .setView(dialogView)
                    .setPositiveButton(StringIds.accept, null)
                    .setNegativeButton(StringIds.cancel, null)
                    .setCancelable(false);

           AlertDialog alertDialog = dialogBuilder.create();
            // Back presses and outside touches cannot close it; the two buttons are the only
            // exits.
            alertDialog.setCancelable(false);
            alertDialog.setOnShowListener(new PinDialogShowListener(this, alertDialog, pin));

            return alertDialog;
        }

    }

    /**
     * Full-string match against pinPattern; the minimum length of 4 is enforced separately by the
     * dialogs' text watchers.
     */
    private boolean isValidPin(String pin) {
        return pin.matches(pinPattern);
    }

    /**
     * Recupera la referencia al almacén de claves.
     *
     * @return Referencia al almacen PKCS#12 cargado con los certificados.
     */
    @Override
    public KeyStore getKeyStore() throws AdapterException, SignatureException {
        // Returns whichever store was opened or created last, or null before any unlock or new
        // PIN.
        return keyStore;
    }

    /**
     * Obtiene los certificados instalados que gestiona la librería.
     *
     * @return ArrayList<CertificateInfo> con los certificados que gestiona la librería.
     */
    public ArrayList<CertificateInfo> getInstalledCertificates() {
        // The anonymous subclass keeps the generic element type, so Gson builds CertificateInfo
        // objects and not maps.
        TypeToken<ArrayList<CertificateInfo>> token = new TypeToken<ArrayList<CertificateInfo>>() {
        };
        // With nothing saved, the default empty string is parsed; every caller here checks for a
        // null result and treats it as no certificates.
        return new Gson().fromJson(prefs.getString(installedCertsKey(), ""), token.getType());
    }

    /**
     * Forgets the certificate list and the selection but leaves the store file and its entries as
     * they are.
     */
    protected void clearCertificateSelection() {
        prefEditor.remove(installedCertsKey());
        prefEditor.remove(selectedCertKey());
        prefEditor.commit();
    }


    /**
     * Obtiene el directorio externo en el que se buscan los ficheros pfx en el dispositivo.
     *
     * @param contexto Referencia al contexto de Android.
     * @return String con la ruta del almacenamiento externo.
     */
    private String getSdCardPath(Context contexto) {
        // Root of primary external storage; listCertFiles searches only its direct children.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Comprueba si el almacenamiento externo está montado con permiso de escritura.
     *
     * @return true si el almacenamiento externo se puede leer y escribir.
     */
    private boolean isSdCardWritable() {
        // Only MEDIA_MOUNTED gives true; read-only and every other state leave the result false.
        boolean iswritable = false;
        String state = Environment.getExternalStorageState();
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                iswritable = true;
                break;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                break;
        }
        return iswritable;
    }

    /**
     * Case-insensitive extension test: "Cert.PFX" matches, while "cert.pem" and a null file do
     * not.
     */
    private static boolean isCertificateFile(File file) {
        if (file != null) {
            if (file.getName().toLowerCase().endsWith(".pfx") || file.getName().toLowerCase().endsWith(".p12") || file.getName().toLowerCase().endsWith(".e12")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only the directory's direct children and skips any file whose name equals an installed
     * certificate's name; a missing directory or a null listFiles result gives an empty list.
     */
    private ArrayList<File> listCertFiles(File dir, ArrayList<String> installedCertificates) {

        ArrayList<File> certificates = new ArrayList<>();

        // Listar todos los ficheros del directorio que acaben en .pfx, .e12, .p12
        if (dir.exists()) {
            File[] dirfiles = dir.listFiles();
            if (dirfiles != null && dirfiles.length > 0) {
                for (File file : dirfiles) {
                    if (isCertificateFile(file)) {
                        // No listar certificados ya instalados
                        if (!installedCertificates.contains(file.getName())) {
                            certificates.add(file);
                        }
                    }

                }
            }
        }
        return certificates;
    }

    /**
     * Same filter as listCertFiles for one path, so the result holds at most one file.
     */
    private ArrayList<File> listSingleCertFile(File file, ArrayList<String> installedCertificates) {
        ArrayList<File> certificates = new ArrayList<>();

        // Incluir el fichero si acaba en .pfx, .e12, .p12
        if (file.exists()) {
            if (isCertificateFile(file)) {
                // No listar certificados ya instalados
                if (!installedCertificates.contains(file.getName())) {
                    certificates.add(file);
                }
            }
        }
        return certificates;
    }


    /**
     * No synchronization; an Activity passed after the first call is ignored.
     */
    public static DnieCertManager getInstance(Activity activity) {
        if (instance == null)
            instance = new DnieCertManager(activity);
        return instance;
    }

    /**
     * Key under which SecureStore keeps the PIN used for fingerprint unlock.
     */
    protected String fingerprintPinKey() {
        return "fpPin";
    }

    /**
     * Opens the private preferences and, only on first run, creates kc from 20 random bytes kept
     * in Arrays.toString form, and kn between 500 and 1000; deriveKey depends on both, so they
     * must stay fixed while a store exists.
     */
    @SuppressLint("CommitPrefEdits")
    protected DnieCertManager(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("Es necesaria una actividad padre para mostrar los diálogos de seleccion de certificado");
        }
        this.activity = activity;
        prefs = activity.getSharedPreferences("DnieLibraryAndroid", Context.MODE_PRIVATE);
        prefEditor = prefs.edit();
        if (!prefs.contains("kc")) {
            byte[] kc = new byte[20];
            new SecureRandom().nextBytes(kc);
            prefEditor.putString("kc", Arrays.toString(kc));
            prefEditor.apply();
        }
        if (!prefs.contains("kn")) {
            // nextInt(501) yields 0 to 500, so kn falls between 500 and 1000.
            int kn = new Random().nextInt(500 + 1) + 500;
            prefEditor.putInt("kn", kn);
            prefEditor.apply();
        }
    }

    /**
     * Borra la configuración, los certificados instalados y el almacén de claves asociado.
     */
    @Override
    public void deleteConfig() {
        // Fingerprint unlock is dropped first, because the PIN kept in SecureStore would not open
        // the next store.
        SecureStore.getDefaultInstance(activity).remove(fingerprintPinKey());
        prefEditor.putBoolean(fingerprintEnabledKey(), false).apply();
        // A new salt and round count for the next store, as the constructor makes them.
        byte[] kc = new byte[20];
        new SecureRandom().nextBytes(kc);
        prefEditor.putInt("kn", new Random().nextInt(500 + 1) + 500);
        prefEditor.putString("kc", Arrays.toString(kc));
        prefEditor.remove(installedCertsKey());
        prefEditor.remove(selectedCertKey());
        // Refills the remaining-error count to the maximum (3 if none is stored), so the next
        // store starts with a full allowance.
        prefEditor.putInt(remainingPinErrorsKey(), prefs.getInt(maxPinErrorsKey(), 3));
        prefEditor.commit();

        // Eliminar también el fichero del almacén de claves
        activity.deleteFile(keystoreFileName());
    }

    /**
     * Muestra un diálogo para seleccionar uno de los certificados instalados.
     */
    @Override
    public void selectCertificate() throws AdapterException {
        // Labels are built in list order, so the clicked index maps straight back into
        // certificates.
        final ArrayList<CertificateInfo> certificates = getInstalledCertificates();
        if (certificates != null && certificates.size() > 0) {
            ArrayList<String> names = new ArrayList<>();
            int i = 0;
            // -1 leaves no row checked when nothing is selected or the selection is not in the
            // list.
            int checkedPos = -1;
            for (CertificateInfo c : certificates) {
                // The row whose encoded certificate equals the current selection's is pre-checked.
                CertificateInfo selectedCertificate = getCertificateInfo();
                if (selectedCertificate != null && c.getEncodedCertificate().equals(selectedCertificate.getEncodedCertificate()))
                    checkedPos = i;
                // Row text has the form "subject (issuer)".
                names.add(c.getSubject().concat(" (").concat(c.getIssuer()).concat(")"));
                i++;
            }
            // Lista de selección única
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
            arrayAdapter.addAll(names);


            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.select_certificate_title)
                    .setCancelable(false)
                    .setSingleChoiceItems(arrayAdapter, checkedPos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CertificateInfo cert = certificates.get(which);
                            // Saves the chosen id, then reads the selection back through
                            // getCertificateInfo so the listener gets the stored entry;
                            // selectListener must be set before the dialog is used.
                            saveSelectedCertId(cert.getId());

                            selectListener.onSelected(getCertificateInfo());
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            // With no installed certificates, only an informational dialog appears and
            // selectListener is never called.
            new AlertDialog.Builder(activity)
                    .setMessage(StringIds.no_certificates)
                    .setCancelable(false)
                    .setPositiveButton(StringIds.accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Returns true as soon as the file opens with the password; the PIN prompt and the import
     * happen later, so true does not mean the key was stored.
     */
    private boolean addCertificate(final String path, String password) {
        final Credentials newCredentials = new Credentials();
        final boolean result;
        final CertificateInfo cert = loadCertificateFromPfx(path, password);
        if (cert != null) {
            // Credentials carries the file password to importCertificate, which reopens the file
            // with it.
            newCredentials.setPassword(password);
            result = true;
            requestAuthentication(new PinCallback() {
                @Override
                public void onValidPin(String pin) {
                    importCertificate(pin, path, newCredentials, cert);
                }

                // Cancelling the PIN prompt leaves nothing imported and reports nothing.
                @Override
                public void onCanceled() {

                }

                @Override
                public void onError() {
                    Toast.makeText(activity, StringIds.authentication_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Abre el fichero PKCS#12 con la contraseña indicada y obtiene el certificado de la primera entrada con clave.
     *
     * @return Información del certificado, o null si la ruta está vacía o no se pudo abrir el fichero.
     */
    public static CertificateInfo loadCertificateFromPfx(String path, String password) {
        CertificateInfo certificateInfo = null;
        // An empty path skips all work and returns null; any open or password failure is logged
        // and also yields null.
        if (!path.isEmpty()) {
            FileInputStream fis = null;
            try {
                KeyStore tmp = KeyStore.getInstance("PKCS12", "BC");
                File file = new File(path);
                fis = new FileInputStream(file);
                tmp.load(fis, password.toCharArray());
                Enumeration<String> aliases = tmp.aliases();
                String alias = null;
                // Stops at the first alias that holds a key; if none holds one, alias keeps the
                // last alias listed, or null when the file has no entries.
                while (aliases.hasMoreElements()) {
                    alias = aliases.nextElement();
                    if (tmp.isKeyEntry(alias)) {
                        break;
                    }
                }
                X509Certificate certificate = (X509Certificate) tmp.getCertificate(alias);
                CertificateInfo loaded = new CertificateInfo(certificate);
                // The file name is kept so listCertFiles can hide files that are already
                // installed.
                loaded.setName(file.getName());
                loaded.setAlias(alias);
                certificateInfo = loaded;
            } catch (KeyStoreException | NoSuchProviderException | NoSuchAlgorithmException
                    | CertificateException | IOException e) {
                Logger.error("Verify Password", e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.exception(e);
                    }
                }
            }
        }
        return certificateInfo;
    }

    public void importCertificate(String pin, String path, Credentials oldCredentials, CertificateInfo cert) {

        // Opens the app store with the PIN that askPin has just validated; the imported entry is
        // added to this in-memory copy before it is written back.
        keyStore = loadKeyStoreWithPin(pin);

        FileInputStream fis = null;
        try {
            File file = new File(path);
            fis = new FileInputStream(file);
            KeyStore tmp = KeyStore.getInstance("PKCS12", "BC");
            // The source file is read a second time with its own password, because
            // loadCertificateFromPfx kept only certificate metadata and not the key.
            tmp.load(fis, oldCredentials.getPassword().toCharArray());
            Key key = tmp.getKey(cert.getAlias(), oldCredentials.getPassword().toCharArray());
            Certificate[] chain = tmp.getCertificateChain(cert.getAlias());

            // The entry password is the same derived key that protects the store file, so
            // getPrivateKey can open both with one credential.
            String hashedPin = deriveKey(pin);
            keyStore.setKeyEntry(cert.getAlias(), key, hashedPin.toCharArray(), chain);
        } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException
                | NoSuchProviderException | CertificateException | IOException e) {
            Logger.error("Add Cert", e.getMessage());
            if (configListener != null)
                configListener.onCertificateError();
            // On any failure nothing is written and configListener, if set, gets the error.
            return;
        } finally {
            if (fis != null) {
                try {
                    fis.close();

                } catch (IOException e) {
                    Logger.exception(e);
                }
            }
        }
        // saveCertificate comes before updateSessionInfo because it makes the new certificate the
        // selected one, and updateSessionInfo searches for the selected certificate's alias.
        if (this.saveKeyStore(pin, this.keyStore)) {
            this.saveCertificate(cert);
            // if certificate has been added, it must be updated session info
            this.updateSessionInfo(pin);
            if (configListener != null)
                configListener.onCertificateAdded();
        } else {
            if (configListener != null)
                configListener.onCertificateError();
        }
    }

    /**
     * Actualiza los certificados que gestiona la librería:
     * incluir el certificado en installedCertificates
     */
    protected void saveCertificate(CertificateInfo cert) {
        Gson gson = new Gson();
        // Ids equal the list size at insertion time (the first certificate gets 0, the next 1, and
        // so on), and the new certificate also becomes the selection.
        ArrayList<CertificateInfo> certificates = getInstalledCertificates();
        if (certificates == null)
            certificates = new ArrayList<>();
        int id = certificates.size();
        cert.setId(id);
        certificates.add(cert);

        saveSelectedCertId(id);
        prefEditor.putString(installedCertsKey(), gson.toJson(certificates));
        prefEditor.commit();
    }

    /**
     * Guarda en las preferencias el identificador del certificado seleccionado.
     */
    public void saveSelectedCertId(int id) {
        prefEditor.putInt(selectedCertKey(), id);
        prefEditor.commit();
    }

    /**
     * Recupera la información del certificado seleccionado.
     *
     * @return Certificado seleccionado, o null si no hay ninguno.
     */
    @Override
    public CertificateInfo getCertificateInfo() {
        // -1 matches nothing, since saveCertificate hands out ids from 0 upward; if two entries
        // share an id, the last one in the list wins.
        int id = prefs.getInt(selectedCertKey(), -1);
        ArrayList<CertificateInfo> certs = getInstalledCertificates();
        CertificateInfo selected = null;
        if (certs != null) {
            for (CertificateInfo certificate : certs) {
                if (certificate.getId() == id) selected = certificate;
            }
        }
        return selected;
    }

    @Override
    public X509Certificate getCertificate() {
        // Rebuilds the X509Certificate from the stored encoding; a parse failure is logged and
        // gives null.
        CertificateInfo selectedCertificate = this.getCertificateInfo();
        X509Certificate cert = null;

        if (selectedCertificate != null) {
            try {
                cert = CertificateInfo.parseCertificate(selectedCertificate.getEncodedCertificate());
            } catch (CertificateException e) {
                Logger.error("getSignCertificate", e.getMessage());
            }
        }

        return cert;
    }

    /**
     * Solicita el PIN y actualiza la sesión, informando del resultado al listener de autenticación.
     */
    @Override
    public void authenticate() {
        // Needs both a store file and a selected certificate, or the listener gets a failure at
        // once; sessionCallback must be set through setAuthListener beforehand.
        if (isPinConfigured() && getCertificateInfo() != null) {
            requestAuthentication(new PinCallback() {
                @Override
                public void onValidPin(String pin) {
                    if (updateSessionInfo(pin)) {
                        sessionCallback.onResult(true, "");
                    } else {
                        // A valid PIN whose store lacks the selected certificate's alias reports
                        // the same code as other failures, 1100.
                        sessionCallback.onResult(false, "1100");
                    }
                }

                @Override
                public void onCanceled() {
                    // Cancelling is reported with its own code, 1110.
                    sessionCallback.onResult(false, "1110");
                }

                @Override
                public void onError() {
                    sessionCallback.onResult(false, "1100");
                }
            });
        } else {
            sessionCallback.onResult(false, "1100");
        }
    }

    @Override
    public void setCallback(SignCallback callback) {
        signCallback = callback;
    }

    @Override
    public void setAuthListener(final AuthResultListener sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    @Override
    public boolean isPinRequired() {
        // Defaults to false, which lets ensureSession reuse the cached PIN without asking.
        return prefs.getBoolean("requestPin", false);
    }

    @Override
    public void setPinRequired(boolean required) {
        prefEditor.putBoolean("requestPin", required).apply();
    }

    /**
     * Reports through signCallback, which must be set first. Not configured gives 1100. A required
     * or forced PIN opens the prompt. Otherwise the cached PIN is checked again. With no cached
     * PIN, the method calls itself with force on, which always takes the prompt branch, so the
     * recursion is one level deep.
     */
    public void ensureSession(boolean forceUpdatePin) {
        if (!isPinConfigured() || getCertificateInfo() == null) {
            Logger.error("SW", "no cofigurado: !isConfigured() || getSelectedCertificate() == null");
            signCallback.onResult(false, "1100");
        }
        else {
            if (isPinRequired() || forceUpdatePin) {

                requestAuthentication(new PinCallback() {
                    @Override
                    public void onValidPin(String pin) {
                        if (updateSessionInfo(pin)) {
                            signCallback.onResult(true, "");
                        } else {
                            Logger.error("SW", "could not updateSessionInfo");
                            signCallback.onResult(false, "1100");
                        }
                    }

                    @Override
                    public void onCanceled() {
                        Logger.error("SW", "onCanceled");
                        signCallback.onResult(false, "1110");
                    }

                    @Override
                    public void onError() {
                        Logger.error("SW", "onError");
                        // Prompt errors report -1 here, whereas authenticate reports 1100 for the
                        // same event.
                        signCallback.onResult(false, "-1");
                    }
                });
            } else if (this.pin != null) {
                // Re-opening with the cached PIN counts as an attempt: a failure here spends one
                // try, like a typed PIN, and reports 1101.
                if (!unlockWithPin(this.pin)) {
                    Logger.error("SW", "pin incorrecto");
                    signCallback.onResult(false, "1101");
                } else if (!updateSessionInfo(this.pin)) {
                    Logger.error("SW", "could not updateSessionInfo");
                    signCallback.onResult(false, "1100");
                } else {
                    signCallback.onResult(true, "");
                }
            } else {
                ensureSession(true);
            }
        }
    }


    @Override
    public void authorizeSignature() {
        // Signing entry point: asks for the PIN only when isPinRequired is true or no PIN is
        // cached yet.
        ensureSession(false);
    }

    /*
    Establecer el listener que recibe el certificado elegido en el diálogo de selección
     */
    @Override
    public void setSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setConfigListener(ConfigListener listener) {
        this.configListener = listener;
    }

    public void setResetListener(ResetListener resetListener) {
        this.resetListener = resetListener;
    }

    public void setPinChangeListener(PinChangeListener pinChangeListener) {
        this.pinChangeListener = pinChangeListener;
    }

    /**
     * Builds the password by appending the PIN to the kc string and applying SHA-1 hex kn times,
     * each round hashing the previous 40-character hex string. With kn = 0, as when nothing is
     * stored, the plain concatenation is returned. A hashing failure sets the key to the empty
     * string. The same PIN gives the same key while kc and kn are unchanged.
     */
    public static String deriveKey(String pin) {
        String key = prefs.getString("kc", "") + pin;
        int kn = prefs.getInt("kn", 0);
        if (kn > 0) {
            for (int i = 0; i < kn; i++) {
                try {
                    key = hashSha1(key);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    Logger.error("getCypherKey", e.getMessage());
                    key = "";
                }
            }
        }

        return key;
    }


    protected static String hashSha1(String s) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // For the ASCII strings built here each character encodes to one byte, so s.length()
        // equals the byte count passed to update.
        sha.update(s.getBytes("iso-8859-1"), 0, s.length());
        return toHex(sha.digest());
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: 0xAF gives "af" and 0x05 gives "05",
     * so a 20-byte SHA-1 digest becomes 40 characters.
     */
    protected static String toHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // The mask drops the sign bits that the shift carries in from the widened int, so
            // negative bytes still give 0 to 15.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // The do-while runs exactly twice, once for the high nibble and once for the low one.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    /**
     * Returns null when the bytes are not a valid X.509 certificate; the failure is only logged.
     */
    public static X509Certificate parseCertificate(byte[] encodedCertificate) {
        X509Certificate cert = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(encodedCertificate);
            cert = (X509Certificate) cf.generateCertificate(in);

        } catch (CertificateException e) {
            Logger.exception(e);
        }
        return cert;
    }

    /**
     * Returns null when the file is missing or does not open with pinChars; a wrong password
     * surfaces as an IOException from load, so null here also means a wrong PIN.
     */
    public KeyStore loadKeyStoreFile(char[] pinChars) {

        if (activity != null) {
            try (InputStream inputStream = activity.openFileInput(keystoreFileName())) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12", "BC");
                keyStore.load(inputStream, pinChars);
                inputStream.close();
                return keyStore;
            } catch (NoSuchAlgorithmException | CertificateException | NoSuchProviderException
                    | IOException | KeyStoreException e) {
                Logger.exception(e);
                return null;
            }
        }
        return null;
    }

    public KeyStore loadKeyStoreWithPin(String pin) {
        return loadKeyStoreFile(deriveKey(pin).toCharArray());
    }

    /**
     * Expects the store to open with oldPin, which changePinFromDialog checks first. Every key
     * entry is stored again under the key derived from newPin, the file is rewritten under that
     * key, and the session and any fingerprint-stored PIN move to the new PIN.
     */
    public boolean changePin(String oldPin, String newPin) {
        boolean success = false;
        String oldKey = deriveKey(oldPin);
        try {
            KeyStore tmp = loadKeyStoreWithPin(oldPin);

            Enumeration<String> aliases = tmp.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Certificate-only entries return null here and are left as they are.
                Key key = tmp.getKey(alias, oldKey.toCharArray());

                if (key != null) {

                    Certificate[] chain = tmp.getCertificateChain(alias);

                    // Borrar la entrada del almacén de claves y volver a instalar efectuando el cambio del PIN
                    tmp.deleteEntry(alias);
                    String newKey = deriveKey(newPin);

                    tmp.setKeyEntry(alias, key, newKey.toCharArray(), chain);
                }
            }

            success = saveKeyStore(newPin, tmp);
            keyStore = tmp;
            // The open session moves to the new PIN, or it would go on unlocking with the old one.
            if (success && getCertificateInfo() != null) updateSessionInfo(newPin);
            // The PIN in SecureStore is rewritten only while fingerprint unlock is on; otherwise a
            // later fingerprint match would fetch the old PIN and fail to unlock.
            if (prefs.getBoolean(fingerprintEnabledKey(), false)) {
                int status = SecureStore.getDefaultInstance(activity).putString(fingerprintPinKey(), newPin);
                if (status == 0)
                    prefEditor.putBoolean(fingerprintEnabledKey(), true).apply();
            }
            // The listener is notified whether or not the save succeeded.
            if (pinChangeListener != null) pinChangeListener.onPinChanged();
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            Logger.error("Change Pin", e.getMessage());
        } catch (UnrecoverableKeyException ex) {
            Logger.exception(ex);
        }
        return success;
    }


    /**
     * Success replaces the open store and refills the error allowance; failure spends one try
     * through handlePinError, which may wipe everything.
     */
    public boolean unlockWithPin(String pin) {
        boolean result;
        KeyStore unlocked = loadKeyStoreWithPin(pin);
        if (unlocked != null) {
            keyStore = unlocked;
            initPinErrorCounters();
            result = true;
        } else {
            handlePinError();
            result = false;
        }
        return result;
    }

    /**
     * Creates both counters at 3 on first use. Traced with 3: the first wrong PIN stores 2 and the
     * second stores 1; the third reaches 0, calls deleteConfig and then resetListener, which must
     * be set by then.
     */
    protected void handlePinError() {
        if (!prefs.contains(maxPinErrorsKey())) {
            prefEditor.putInt(maxPinErrorsKey(), 3);
            prefEditor.putInt(remainingPinErrorsKey(), 3);
            prefEditor.commit();
        }
        int remainingtries = prefs.getInt(remainingPinErrorsKey(), 0) - 1;
        Logger.debug("SWAdapter", "Discount error... remaining: " + remainingtries);

        //Si superamos el número máximo reiniciamos el almacén de claves.
        if (remainingtries <= 0) {
            Logger.debug("SWAdapter", "DELETE CONFIG");
            deleteConfig();
            resetListener.onReset();
        } else {
            prefEditor.putInt(remainingPinErrorsKey(), remainingtries);
            prefEditor.commit();
        }
    }

    /**
     * Creates a new empty PKCS#12 store, makes it the open store and writes it under the key
     * derived from pin into the app files directory, which is where openFileInput reads, replacing
     * any earlier file.
     */
    protected void saveKeyStoreToFile(String pin) throws KeyStoreException, NoSuchProviderException,
            CertificateException, NoSuchAlgorithmException, IOException {
        File file = new File(activity.getFilesDir(), keystoreFileName());
        try (OutputStream fos = new FileOutputStream(file.getPath())) {
            this.keyStore = KeyStore.getInstance("PKCS12", "BC");

            // crear keystore vacío
            this.keyStore.load(null);
            this.keyStore.store(fos, deriveKey(pin).toCharArray());
            fos.close();
        }
    }

    /**
     * A null store starts a fresh empty one through saveKeyStoreToFile; otherwise the given store
     * overwrites the file under the key derived from pin. Any write failure is logged and returns
     * false.
     */
    public boolean saveKeyStore(String pin, KeyStore keyStore) {
        boolean success = false;
        try {
            if (keyStore == null)
                saveKeyStoreToFile(pin);
            else {
                try (OutputStream fos = activity.openFileOutput(keystoreFileName(), Context.MODE_PRIVATE)) {
                    keyStore.store(fos, deriveKey(pin).toCharArray());
                    fos.close();
                }
            }
            success = true;
        } catch (KeyStoreException | NoSuchProviderException | CertificateException
                | NoSuchAlgorithmException | IOException e) {
            Logger.error("Save Configuration", e.getMessage());
        }
        return success;
    }

    /**
     * After a correct PIN, resets the remaining count to the maximum, creating both counters at 3
     * if they are absent.
     */
    protected void initPinErrorCounters() {
        if (!prefs.contains(maxPinErrorsKey())) {
            prefEditor.putInt(maxPinErrorsKey(), 3);
            prefEditor.putInt(remainingPinErrorsKey(), 3);
            prefEditor.commit();
        }
        prefEditor.putInt(remainingPinErrorsKey(), prefs.getInt(maxPinErrorsKey(), 3));
        prefEditor.commit();
    }

    /**
     * The derived password in credentials serves both to open the store file, when none is open,
     * and as the entry password, matching how importCertificate and changePin store entries. Any
     * lookup failure becomes a KeyStoreException.
     */
    private PrivateKey getPrivateKey() throws KeyStoreException {

        char[] pinChars = credentials.getPassword().toCharArray();

        if (keyStore == null) {
            KeyStore tmp = loadKeyStoreFile(pinChars);
            if (tmp != null) keyStore = tmp;
        }
        try {
            return (PrivateKey) keyStore.getKey(certAlias, pinChars);
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * Shown only while fingerprint unlock is on; confirming asks for the typed PIN in manual mode,
     * never the fingerprint, and only a correct PIN removes the stored PIN and clears the flag.
     */
    public void showDisableFingerprintDialog() {
        if (isReaderAvailable() && isPinConfigured() && isFingerprintEnabled()) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.remove_fingerprint_title)
                    .setCancelable(false)
                    .setMessage(StringIds.remove_fingerprint_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            authenticate(false, true, new PinCallback() {
                                @Override
                                public void onValidPin(String pin) {
                                    // Desactivar el desbloqueo del almacén de claves con huella
                                    Toast.makeText(activity, StringIds.fingerprint_disabled, Toast.LENGTH_SHORT).show();
                                    SecureStore.getDefaultInstance(activity).remove(fingerprintPinKey());
                                    prefEditor.putBoolean(fingerprintEnabledKey(), false).apply();
                                }

                                @Override
                                public void onCanceled() {

                                }

                                @Override
                                public void onError() {

                                }
                            });

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Default prompt: the fingerprint when it is enabled, falling back to the PIN dialog on
     * non-fatal errors.
     */
    public void requestAuthentication(final PinCallback callback) {
        authenticate(true, false, callback);
    }

    /**
     * The authenticator is built first with no callback and no auto-start, then the PIN dialog
     * runs; once askPin has cached the valid PIN, the scan starts, and its success makes
     * onFingerprintAuthenticated(null) save that PIN in SecureStore.
     */
    public void enableFingerprint() {
        if (isReaderAvailable() && isPinConfigured()) {
            if (!isFingerprintEnabled()) {
                startFingerprintAuth(false, false, null);
                requestAuthentication(new PinCallback() {
                    @Override
                    public void onValidPin(String pin) {
                        fingerprintAuth.authenticate();
                    }

                    @Override
                    public void onCanceled() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }
    }

    /**
     * Uses the PIN dialog when the reader, the store file or the fingerprint flag is missing, or
     * when manualAuth is set; otherwise it builds an authenticator that scans at once. For
     * example, requestAuthentication with fingerprint on calls (true, false): the fingerprint is
     * tried first, then the PIN dialog on a non-fatal error.
     */
    public void authenticate(boolean showPinDialogOnError, boolean manualAuth, final PinCallback callback) {

        if (!isReaderAvailable() || !isPinConfigured() || !isFingerprintEnabled() || manualAuth) {
            askPin(callback);
        } else {
            // Any earlier authenticator is dropped before the new one is built.
            this.fingerprintAuth = null;
            startFingerprintAuth(true, showPinDialogOnError, callback);
        }
    }

    /**
     * These keys are protected methods, so a subclass can override them to keep its data under
     * other names.
     */
    protected String installedCertsKey() {
        return "installedCerts";
    }

    protected String selectedCertKey() {
        return "selectedCert";
    }

    protected String maxPinErrorsKey() {
        return "maxPinErrors";
    }

    protected String remainingPinErrorsKey() {
        return "remainingPinErrors";
    }

    /**
     * Lives in the app's private files directory; its existence is what isPinConfigured checks.
     */
    protected String keystoreFileName() {
        return "privateKeystore.p12";
    }

    /**
     * The buttons exist only after show(), so their handlers are attached afterwards, and
     * replacing the positive handler keeps the dialog open on errors. OK stays disabled until the
     * new PIN has at least 4 characters.
     */
    public void showChangePinDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final View dialogView = View.inflate(activity, LayoutIds.pin_change_dialog, null);
        final AppCompatCheckBox showPasswordCheckbox = (AppCompatCheckBox) dialogView.findViewById(IdResources.show_password);
        final AppCompatEditText currentPin = (AppCompatEditText) dialogView.findViewById(IdResources.current_pin);
        final AppCompatEditText newPin = (AppCompatEditText) dialogView.findViewById(IdResources.new_pin);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(StringIds.change_pin_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(StringIds.accept, null);
        dialogBuilder.setNegativeButton(StringIds.cancel, null);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        // getButton returns null until the dialog has been shown.
        alertDialog.show();

        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePinFromDialog(currentPin, newPin, alertDialog);
            }
        });

        newPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 4) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }
            }
        });

        showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    currentPin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    newPin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    currentPin.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    newPin.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
    }

    /**
     * The new PIN's format is checked before the current PIN, so a badly formed new PIN costs no
     * attempt, while a wrong current PIN does spend one through unlockWithPin. For example, a new
     * PIN of "abcd" enables OK by length but is rejected on format.
     */
    private void changePinFromDialog(AppCompatEditText currentPin, AppCompatEditText newPin, AlertDialog alertDialog) {
        Context context = activity.getApplicationContext();
        if (isValidPin(newPin.getText().toString())) {
            if (unlockWithPin(currentPin.getText().toString())) {
                boolean result = changePin(currentPin.getText().toString(), newPin.getText().toString());
                if (result)
                    Toast.makeText(context, StringIds.pin_changed, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, StringIds.pin_change_error, Toast.LENGTH_SHORT).show();

                // Closes after any attempt made with a correct current PIN; the toast tells
                // whether changePin succeeded.
                alertDialog.dismiss();
            } else {
                currentPin.setError(activity.getApplicationContext().getString(StringIds.wrong_pin));
            }
        } else {
            newPin.setError(activity.getApplicationContext().getString(StringIds.invalid_pin_format));
        }
    }

    /**
     * Diálogo que solicita el PIN y lo valida
     */
    private void askPin(final PinCallback callback) {

        // A wrong PIN keeps the dialog open with an error and spends one try; a correct one closes
        // it, caches the PIN and only then calls back.
        final PinDialogFragment pinDialogFragment = PinDialogFragment.newInstance();
        pinDialogFragment.setCancelable(false);
        // Assigned before the fragment is added, as onCreateDialog requires. The add below also
        // needs activity to be a FragmentActivity, and commitAllowingStateLoss lets it proceed
        // even after the activity has saved its state.
        pinDialogFragment.listener = new PinDialogFragment.PinListener() {

            @Override
            public void onPinConfirmed(AppCompatEditText pin, DialogInterface dialog) {
                String pinStr = pin.getText().toString();
                if (unlockWithPin(pinStr)) {
                    dialog.dismiss();
                    // The PIN is cached before the callback, so code run from onValidPin, such as
                    // fingerprint enrolment, already sees it.
                    DnieCertManager.this.pin = pinStr;
                    callback.onValidPin(pinStr);
                } else {
                    pin.setError(activity.getResources().getString(StringIds.wrong_pin));
                }
            }

            @Override
            public void onPinCancelled(DialogInterface dialog) {
                dialog.dismiss();
                callback.onCanceled();
            }
        };

        ((FragmentActivity) this.activity).getSupportFragmentManager()
                .beginTransaction()
                .add(pinDialogFragment,"pin_dialog")
                .commitAllowingStateLoss();
    }

    /**
     * OK checks the file password right away; on success the dialog closes and the PIN prompt from
     * addCertificate follows, and on failure the field shows an error and the dialog stays open.
     */
    public void showAddCertificateDialog(final String path) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final View dialogView = View.inflate(activity, LayoutIds.certificate_password_dialog, null);
        final AppCompatEditText passwordCert = (AppCompatEditText) dialogView.findViewById(IdResources.certificate_password);
        dialogBuilder.setTitle(StringIds.certificate_password_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(StringIds.accept, null);
        dialogBuilder.setNegativeButton(StringIds.cancel, null);
        dialogBuilder.setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.dismiss();
        alertDialog.show();
        // Fetched after show(), when the button exists; this handler replaces the builder's, so a
        // wrong password does not close the dialog.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = addCertificate(path, passwordCert.getText().toString());
                if (result) {
                    alertDialog.dismiss();
                } else {
                    passwordCert.setError(activity.getString(StringIds.wrong_certificate_password));
                }
            }
        });
    }

    /**
     * Diálogo para establecer el PIN de un almacén de claves nuevo y vacío
     */
    public void showNewPinDialog() {
        // Reuses the change-PIN layout with the current-PIN field hidden. Saving with a null store
        // creates an empty store under the new PIN, replacing any existing file, and turns
        // fingerprint unlock off because a stored PIN would no longer match.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

        final View dialogView = View.inflate(activity, LayoutIds.pin_change_dialog, null);
        final AppCompatCheckBox showPasswordCheckbox = (AppCompatCheckBox) dialogView.findViewById(IdResources.show_password);
        final AppCompatEditText currentPinEdittext = (AppCompatEditText) dialogView.findViewById(IdResources.current_pin);
        currentPinEdittext.setVisibility(View.GONE);
        final AppCompatEditText newPin = (AppCompatEditText) dialogView.findViewById(IdResources.new_pin);


        dialogBuilder.setTitle(StringIds.new_pin_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(StringIds.accept, null);
        dialogBuilder.setNegativeButton(StringIds.cancel, null);
        dialogBuilder.setCancelable(false);
        showPasswordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    newPin.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    newPin.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.show();
        final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newPinStr = newPin.getText().toString();
                if (isValidPin(newPinStr)) {
                    // A null store selects the fresh-store path in saveKeyStore.
                    boolean result = saveKeyStore(newPinStr, null);
                    if (result) {
                        prefEditor.putBoolean(fingerprintEnabledKey(), false).apply();
                        SecureStore.getDefaultInstance(activity).remove(fingerprintPinKey());
                        if (pinChangeListener != null) pinChangeListener.onPinChanged();
                        Toast.makeText(activity, StringIds.pin_changed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, StringIds.pin_change_error, Toast.LENGTH_SHORT).show();
                    }
                    alertDialog.dismiss();
                } else {
                    newPin.setError(activity.getApplicationContext().getString(StringIds.invalid_pin_format));
                }
            }
        });

        newPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Four characters enable OK, but the click still rejects text that fails
                // pinPattern.
                if (s.length() >= 4) {
                    positiveButton.setEnabled(true);
                } else {
                    positiveButton.setEnabled(false);
                }
            }
        });
    }

    /**
     * Only builds the authenticator; scanning starts in onReady when autoAuthenticate is set, or
     * through fingerprintAuth.authenticate() otherwise. Without a reader, fingerprintAuth is left
     * as it was.
     */
    private void startFingerprintAuth(final boolean autoAuthenticate, final boolean showPinDialogOnError, final PinCallback callback) {
        if (isReaderAvailable()) {
            fingerprintAuth = new FingerprintAuthenticator(activity, new FingerprintAuthCallback(this,callback,showPinDialogOnError,autoAuthenticate));
        }
    }

    /**
     * An existing store file is taken to mean a PIN has been set, since the file is only ever
     * written under a PIN.
     */
    public boolean isPinConfigured() {
        File file = activity.getFileStreamPath(keystoreFileName());
        return file.exists();
    }

    public boolean isReaderAvailable() {
        return FingerprintSupport.isAvailable(activity);
    }

    public boolean isFingerprintEnabled() {
        return prefs.getBoolean(fingerprintEnabledKey(), false);
    }

    public void setCredentials(final Credentials credentials) {
        this.credentials = credentials;
    }

    /**
     * Opens the store with pin and looks for the entry whose alias equals the selected
     * certificate's alias; only when it is found are the alias, derived password and PIN recorded
     * for signing. A wrong PIN, or a store without the selected certificate, returns false, and
     * callers make sure a certificate is selected first.
     */
    public boolean updateSessionInfo(String pin) {
        boolean state = false;
        KeyStore loaded = null;
        if ((loaded = loadKeyStoreWithPin(pin)) != null) {
            Enumeration<String> aliases = null;
            try {
                aliases = loaded.aliases();
                // The opened store is kept even when the selected alias later turns out to be
                // missing.
                this.keyStore = loaded;
            } catch (KeyStoreException ex) {
                Logger.failure("updateSessionInfo", ex);
            }
            String alias = null;
            if (aliases != null) {
                while (aliases.hasMoreElements()) {
                    String potentialAlias = aliases.nextElement();
                    if (this.getCertificateInfo().getAlias().equals(potentialAlias)) {
                        alias = potentialAlias;
                        break;
                    }
                }
            }
            if (alias != null) {
                this.certAlias = alias;
                this.setCredentials(new Credentials(alias, deriveKey(pin)));
                this.pin = pin;
                state = true;
            }
        }
        return state;
    }

    /**
     * Depends on an earlier updateSessionInfo to set credentials and certAlias; every failure,
     * including the lack of a session, surfaces as SignatureException. algorithm is a standard
     * Java signature name such as SHA256withRSA.
     */
    @Override
    public byte[] sign(byte[] data, String algorithm) throws AdapterException, SignatureException, CancelDialogException {
        byte[] signature = null;
        try {
            PrivateKey key = getPrivateKey();
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(data);
            signature = signer.sign();
        } catch (Exception e) {
            Logger.failure("sign", e);
            throw new SignatureException("Error firmando tarea");
        }
        return signature;
    }

    /**
     * Import candidates: matching files at the external storage root whose names are not already
     * installed; empty when storage is not mounted writable.
     */
    public ArrayList<File> listSdCardCertificates() {

        ArrayList<File> result = new ArrayList<>();

        // Listar certificados ya instalados
        ArrayList<CertificateInfo> certificates = getInstalledCertificates();
        ArrayList<String> installedCertificates = new ArrayList<>();
        if (certificates != null) {
            for (CertificateInfo c : certificates) {
                installedCertificates.add(c.getName());
            }
        }

        if (isSdCardWritable()) {
            File certDir = new File(getSdCardPath(activity.getApplicationContext()));
            result = listCertFiles(certDir, installedCertificates);
        } else {
            Logger.error("[Ficheros", "No se puede escribir en la tarjeta SD.");
        }
        return result;
    }

    /**
     * Like listSdCardCertificates but for one given path: a one-element list when the file
     * qualifies, empty otherwise.
     */
    public ArrayList<File> listCertificateFile(String path) {

        ArrayList<File> result = new ArrayList<>();

        // Listar certificados ya instalados
        ArrayList<CertificateInfo> certificates = getInstalledCertificates();
        ArrayList<String> installedCertificates = new ArrayList<>();
        if (certificates != null) {
            for (CertificateInfo c : certificates) {
                installedCertificates.add(c.getName());
            }
        }

        if (isSdCardWritable()) {
            File certFile = new File(path);
            result = listSingleCertFile(certFile, installedCertificates);
        } else {
            Logger.error("[Ficheros", "No se puede escribir en la tarjeta SD.");
        }
        return result;
    }

    /**
     * Replaces the Activity used for dialogs, toasts and file access; prefs is not reopened.
     */
    @Override
    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * A null callback means enrolment: the cached PIN goes into SecureStore, and the flag turns on
     * only when putString returns 0. Otherwise the saved PIN is fetched and checked with
     * unlockWithPin, so a stale saved PIN still spends one try.
     */
    final void onFingerprintAuthenticated(PinCallback callback) {
        if (callback == null) {
            Logger.debug("SW", "enabling pin");
            int status = SecureStore.getDefaultInstance(activity).putString(fingerprintPinKey(), pin);
            if (status == 0) {
                Toast.makeText(activity, StringIds.fingerprint_enabled, Toast.LENGTH_SHORT).show();
                prefEditor.putBoolean(fingerprintEnabledKey(), true).apply();
            } else {
                Toast.makeText(activity, StringIds.fingerprint_enable_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            SecureStore secureStore = SecureStore.getDefaultInstance(activity);
            String savedPin = secureStore.getString(fingerprintPinKey());
            if (savedPin != null) {
                if (unlockWithPin(savedPin)) {
                    pin = savedPin;
                    callback.onValidPin(savedPin);
                } else {
                    callback.onError();
                }
            } else {
                Logger.debug("SW", "pin is null");
                callback.onError();
            }
        }

    }

    /**
     * Preference flag behind isFingerprintEnabled, read with a default of false.
     */
    protected String fingerprintEnabledKey() {
        return "fingerprint";
    }

}
