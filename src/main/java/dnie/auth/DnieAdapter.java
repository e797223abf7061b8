/*
 * Adapts an NFC identity card to the SignatureProvider interface. It stores the card's CAN and a
 * cached copy of the signing certificate, installs JCA providers bound to the current NFC tag and
 * CAN, loads the card's key store and signs with its private key. One shared instance keeps the
 * activity, the tag and the loaded key store. The CAN lives in a CANSpecDOStore, and the
 * certificate and PIN flag live in private preferences. The usual order is: get a CAN from
 * showCanDialog, read the card through connectCard or getKeyStore (which caches the certificate
 * and fills in the CAN record's name and NIF), then call authenticate, requestCardStatus or sign.
 * Results reach callers through listeners that must be set beforehand, with string codes for
 * failures.
 */
package dnie.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.nfc.DialogHandler;
import app.res.CertificateInfo;
import app.res.IdResources;
import app.res.LayoutIds;
import app.res.SignatureProvider;
import app.res.StringIds;

import com.google.gson.Gson;
import com.valnomex.esigna.mobile.crypto.exception.AdapterException;
import com.valnomex.esigna.mobile.crypto.exception.CancelDialogException;
import com.valnomex.esigna.mobile.crypto.exception.DNIe30RuntimeException;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;
import com.valnomex.esigna.mobile.crypto.hardwarecert.dnie30.ui.DNIe30Reader;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;

import es.gob.jmulticard.jse.provider.DnieProvider;
import es.gob.jmulticard.ui.passwordcallback.CancelledOperationException;
import es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import app.listeners.AuthResultListener;
import app.listeners.SelectListener;
import app.listeners.SignCallback;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import app.util.Logger;

public class DnieAdapter implements SignatureProvider {

    /**
     * Shared adapter returned by getInstance. The Activity passed on later getInstance calls is
     * ignored, so attachActivity is what points the adapter at a new screen.
     */
    private static DnieAdapter instance;
    private Activity activity;
    private KeyStore keyStore;
    private Tag tag;
    /**
     * Static but reassigned by every constructor call. isPinRequired and getCertificate read it.
     */
    private static SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private CANSpecDOStore cansStore;
    private SignCallback cardListener;
    private AuthResultListener authListener;
    private SelectListener selectListener;

    public static DnieAdapter getInstance(Activity a) {
        if (instance == null) {
            instance = new DnieAdapter(a);
        }
        return instance;
    }

    /**
     * Opens the private preferences that hold the cached certificate and the PIN flag, opens the
     * CAN store, and registers the card dialog handler for this activity before anything reads the
     * card.
     */
    public DnieAdapter(Activity a) {
        activity = a;
        prefs = a.getSharedPreferences("DnieLibraryAndroid", Context.MODE_PRIVATE);
        editor = prefs.edit();
        editor.apply();
        cansStore = new CANSpecDOStore(a);
        updateDialogHandler();
    }

    private void installProviders() {
        String can = getPaddedCan();
        // With no stored CAN nothing is installed, and any providers installed earlier stay in
        // place.
        if (can != null) {
            // Removing first matters: insertProviderAt does nothing for a provider name that is
            // already installed, so the new tag and CAN would not take effect.
            Security.removeProvider("DNIeJCAProvider");
            final DnieProvider dnieProvider = new DnieProvider();
            dnieProvider.setProviderTag(tag);
            dnieProvider.setProviderCan(can);
            Security.insertProviderAt(dnieProvider, 1);

            Security.removeProvider("BC");
            // BC goes in at position 1 after the card provider, pushing the card provider to
            // position 2. sign asks for its provider by name, not by position.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            System.setProperty("es.gob.jmulticard.fastmode", "false");
        }
    }

    /**
     * The handler receives the inverse of the PIN flag. It is rebuilt whenever the activity or
     * that flag changes, so card prompts use the current screen and setting.
     */
    private void updateDialogHandler() {
        DNIeDialogManager.setDialogUIHandler(new DialogHandler(activity, !isPinRequired()));
    }

    /**
     * Serializes the certificate as CertificateInfo JSON under "cert", where getCertificate reads
     * it back. It returns false only when the certificate cannot be encoded, and then nothing is
     * stored.
     */
    private boolean saveCertificate(X509Certificate cert) {
        boolean ok = true;
        try {
            final CertificateInfo ci = new CertificateInfo(cert);
            final Gson gson = new Gson();
            final String certInfoJson = gson.toJson(ci);
            editor.putString("cert", certInfoJson).apply();
        } catch (CertificateEncodingException e) {
            Logger.error(e);
            ok = false;
        }
        return ok;
    }

    /**
     * Deletes the stored specs before saving, so getCanSpec, which reads the first element, finds
     * this one.
     */
    public void saveCanSpec(final CANSpecDO canSpec) {
        final Collection<CANSpecDO> oldSpecs = cansStore.getAll();
        for (final CANSpecDO oldSpec : oldSpecs) {
            cansStore.delete(oldSpec);
        }
        cansStore.save(canSpec);
    }

    /**
     * Left-pads the CAN with zeros to six characters. For "1234", "0000001234".substring(4) gives
     * "001234". A six-digit "123456" comes back unchanged, and a longer CAN keeps only its last
     * six characters.
     */
    private String getPaddedCan() {
        String paddedCan = null;
        final CANSpecDO canSpec = getCanSpec();
        if (canSpec != null) {
            final String can = canSpec.getCanNumber();
            paddedCan = ("000000" + can).substring(can.length());
        }
        return paddedCan;
    }

    public void setTag(final Tag t) {
        tag = t;
    }

    @Override
    public void deleteConfig() {
        editor.remove("cert").apply();
    }

    @Override
    public void selectCertificate() throws AdapterException{
        // The card holds one signing certificate, so it is answered without a chooser.
        if (!hasCanAndCertificate()) {
            throw new AdapterException("No hay CAN o certificado del DNIe");
        }
        selectListener.onSelected(getCertificateInfo());
    }

    /**
     * Returns null for an empty store, because firstElement then throws, and for any other failure
     * of the store.
     */
    public CANSpecDO getCanSpec() {
        try {
            return cansStore.getAll().firstElement();
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Values outside the int range fail to parse. For example, "9999999999" gives false, while a
     * six-digit CAN always fits.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public void authorizeSignature() {
        // Reports through the SignCallback set by setCallback, not through authListener.
        requestCardStatus(false);
    }

    @Override
    public void setPinRequired(boolean enabled) {
        // This persisted flag is what isPinRequired reads back.
        editor.putBoolean("requestPin", enabled).apply();
        // Rebuilds the dialog handler so the next card prompt follows the new flag.
        updateDialogHandler();
        if (enabled) {
            DialogHandler.clear(null);
        }
    }

    @Override
    public void attachActivity(Activity activity) {
        // Needed after screen changes because getInstance keeps the first activity.
        this.activity = activity;
        updateDialogHandler();
    }

    public interface CanResultListener {
        void onCanReceived(String can);
    }

    public void showCanDialog(CanResultListener listener) {
        // Nos traemos el can antiguo si existe
        String oldCan = "";
        CANSpecDO canSpec = getCanSpec();
        if (canSpec != null && canSpec.getCanNumber() != null) {
            oldCan = canSpec.getCanNumber();
        }
        // The dialog opens with the stored CAN filled in, or empty when there is none.
        CanDialog dialog = CanDialog.newInstance(oldCan);
        String finalOldCan = oldCan;
        dialog.listener = new CanDialog.CanButtonListener() {
            @Override
            public void onCanEntered(AppCompatEditText canEditText, DialogInterface dialog) {
                String can = canEditText.getText().toString();
                // Accepts exactly six characters that parse as an int with no sign. Otherwise the
                // dialog stays open and shows the error.
                if (can.length() == 6 && isNumeric(can) && Character.isDigit(can.charAt(0))) {
                    // Si el nuevo can es diferente, borramos el certificado guardado
                    if (!can.equals(finalOldCan)) {
                        deleteConfig();
                        // Obligamos a que vuelva a recargar el KeyStore
                        keyStore = null;
                        // The new spec has an empty name and NIF. The cached certificate was just
                        // removed, so the next getKeyStore call fills these fields from the card.
                        saveCanSpec(new CANSpecDO(can, "", ""));
                    }

                    // Also called when the CAN is unchanged, so the caller goes on either way.
                    listener.onCanReceived(can);

                    dialog.dismiss();
                } else {
                    canEditText.setError(activity.getResources().getString(StringIds.error_can_invalido));
                }
            }

            @Override
            public void onCanCancelled(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        };
        // The cast fails unless the attached activity is a FragmentActivity.
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "can_dialog");
    }

    @Override
    public boolean isPinRequired() {
        // Defaults to false when the flag was never saved.
        return prefs.getBoolean("requestPin", false);
    }

    public void connectCard(TagListener listener) {
        setTagListener(listener);
        boolean launchReader = true;

        if (tag != null) {
            try {
                // Reads the card with the current tag. On success the same tag goes back to the
                // listener and the reader screen is not opened.
                getKeyStore();

                tagListener.onTagDiscovered(tag);
                launchReader = false;
            } catch (AdapterException e) {
                // An unreadable store drops the loaded key store and falls through to the reader
                // screen, so a fresh tag can be read.
                keyStore = null;
                Logger.error(e);
            } catch (CancelledOperationException e) {
                Logger.error(e);
                launchReader = false;
                // Code 2 marks cancellation; callers treat any positive code as "1110".
                tagListener.onTagError(2);
            } catch (SignatureException e) {
                Logger.error(e);
                launchReader = false;
                // -1 marks the wrong-CAN SignatureException from getKeyStore.
                tagListener.onTagError(-1);
            }
        }

        if (launchReader) {
            // Also reached when no tag is known yet. The listener stays in the static field, where
            // getTagListener returns it.
            final Intent i = new Intent(activity, DNIe30Reader.class);
            activity.startActivity(i);
        }
    }

    @Override
    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    @Override
    public KeyStore getKeyStore() throws AdapterException, SignatureException, CancelledOperationException{
        try {
            // Providers are rebuilt on every call, so each call reads the card again with the
            // current tag and CAN.
            installProviders();
            // Kept only once loaded, so a failed read leaves sign to read the card again.
            final KeyStore loaded = KeyStore.getInstance("MRTD");
            loaded.load(null, null);
            keyStore = loaded;

            // Cargar datos del certificado si no se han cargado aún
            if (getCertificate() == null) {
                // Same alias that sign uses for the private key.
                final X509Certificate cert = (X509Certificate) keyStore.getCertificate("CertFirmaDigital");
                saveCertificate(cert);

                final String certSubject = cert.getSubjectDN().toString();
                Logger.debug("newCan", "certSubject: " + certSubject);
                // The 12 added characters are the length of the "OID.2.5.4.5=" marker, so the
                // index lands on the serial-number value, and nine characters of it are kept. For
                // "...OID.2.5.4.5=12345678Z, ..." that gives "12345678Z".
                final int userNifIndex = certSubject.indexOf("OID.2.5.4.5=") + 12;
                final String paddedCan = getPaddedCan();
                if (paddedCan != null) {
                    // The user name is the first CN value of the subject with the "(FIRMA)" marker
                    // removed.
                    final CANSpecDO newCanSpec = new CANSpecDO(paddedCan,
                            X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)[0]
                                    .getFirst().getValue().toString().replace("(FIRMA)", ""),
                            certSubject.substring(userNifIndex, userNifIndex + 9));

                    // The CAN is masked in the log; only name and NIF are written.
                    Logger.debug("newCan", "canNumber: ".concat("******").concat("\n") +
                            "userName: ".concat(newCanSpec.getUserName()).concat("\n") +
                            "userNif: ".concat(newCanSpec.getUserNif()));

                    // Update DNIe info
                    saveCanSpec(newCanSpec);
                }
            }

        } catch (CancelledOperationException oc) {
            // Rethrown with a fresh message, so the generic catch below does not wrap a
            // cancellation.
            throw new CancelledOperationException("Operaci\u00f3n cancelada por el usuario");
        } catch (Exception e) {
            Logger.error(e);
            // A message containing "CAN incorrecto" becomes a SignatureException, which
            // connectCard reports as -1. Every other failure becomes an AdapterException.
            if (e.getMessage() != null && e.getMessage().contains("CAN incorrecto")) {
                throw new SignatureException("Error al montar canal PACE. CAN incorrecto.");
            } else {
                throw new AdapterException("No se ha podido recuperar el KeyStore: " + e.getMessage());
            }
        }

        return keyStore;
    }

    @Override
    public X509Certificate getCertificate() {
        // Rebuilt from the stored JSON on each call. It returns null when nothing is stored or
        // when the stored encoding does not parse.
        final String certInfoJson = prefs.getString("cert", null);
        X509Certificate cert = null;

        if (certInfoJson != null) {
            final Gson gson = new Gson();
            final CertificateInfo ci = gson.fromJson(certInfoJson, CertificateInfo.class);

            try {
                cert = CertificateInfo.parseCertificate(ci.getEncodedCertificate());
            } catch (CertificateException e) {
                Logger.error(e);
            }
        }
        return cert;
    }

    @Override
    public void authenticate() {
        if (!hasCanAndCertificate()) {
            // "1100" means there is no stored CAN or no cached certificate, and the card is not
            // touched. authListener must be set through setAuthListener first.
            authListener.onResult(false, "1100");
        } else {
            connectCard(new TagListener() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    // The discovered tag is kept, so later key store reads and signatures use it.
                    DnieAdapter.this.setTag(tag);
                    authListener.onResult(true, "");

                }

                @Override
                public void onTagError(int error) {
                    // connectCard sends 2 on cancellation, which gives "1110", and -1 on a wrong
                    // CAN, which gives "1111".
                    if (error > 0) {
                        authListener.onResult(false, "1110");
                    } else {
                        authListener.onResult(false, "1111");
                    }
                }
            });

        }
    }

    @Override
    public CertificateInfo getCertificateInfo() {
        CertificateInfo ci = null;

        try {
            final X509Certificate cert = getCertificate();
            if (cert != null) {
                ci = new CertificateInfo(cert);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return ci;
    }

    @Override
    public byte[] sign(byte[] data, String algorithm) throws AdapterException, SignatureException, CancelDialogException {
        try {
            // Loaded lazily. showCanDialog and connectCard set it to null, so the next signature
            // reads the card again.
            if (keyStore == null) {
                getKeyStore();
            }

            if (keyStore == null) {
                throw new AdapterException("Error cargando keystore (ks = null)");
            }

            // The key is read with a null password, under the same alias whose certificate was
            // cached.
            final PrivateKey pk = (PrivateKey) keyStore.getKey("CertFirmaDigital", null);
            keyStore.getCertificate("CertFirmaDigital").getEncoded();

            // The provider is chosen by the same name that installProviders removes and
            // reinstalls, so signing runs on the card provider bound to the current tag and CAN.
            final Signature signature = Signature.getInstance(algorithm, "DNIeJCAProvider");
            signature.initSign(pk);
            signature.update(data);

            return signature.sign();
        } catch (CancelledOperationException cancel) {
            Logger.error(cancel);
            throw new CancelDialogException();
        } catch (Exception e) {
            Logger.error(e);
            throw new SignatureException("Error firmando datos: " + e.toString());
        }
    }

    public void requestCardStatus(boolean requestPin) {
        if (!hasCanAndCertificate()) {
            // cardListener must be set through setCallback first. "1100" has the same meaning as
            // in authenticate.
            cardListener.onResult(false, "1100");
        } else {

            // Same flow as authenticate, but the result goes to cardListener.
            connectCard(new TagListener() {
                @Override
                public void onTagDiscovered(Tag tag) {
                    DnieAdapter.this.setTag(tag);
                    cardListener.onResult(true, "");

                }

                @Override
                public void onTagError(int error) {
                    // Same mapping as in authenticate: cancellation gives "1110" and a wrong CAN gives
                    // "1111".
                    if (error > 0) {
                        cardListener.onResult(false, "1110");
                    } else {
                        cardListener.onResult(false, "1111");
                    }
                }
            });

        }
    }

    @Override
    public void setCallback(SignCallback cardListener) {
        this.cardListener = cardListener;
    }

    @Override
    public void setAuthListener(AuthResultListener authListener) {
        this.authListener = authListener;
    }


    /**
     * Keeps its listener only in a field, so the listener does not survive recreation. The old CAN
     * travels in the arguments bundle instead.
     */
    public static class CanDialog extends DialogFragment {

        CanButtonListener listener;

        public static CanDialog newInstance(String oldCan) {
            CanDialog fragment = new CanDialog();
            Bundle arguments = new Bundle();
            arguments.putString("oldCan", oldCan);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (listener == null) {
                // Recreated by the system (rotation, restored process) without the caller's
                // listener: the dialog is closed, and the user opens it again from the CAN row.
                setShowsDialog(false);
                dismissAllowingStateLoss();
                return super.onCreateDialog(savedInstanceState);
            }
            if (getActivity() == null) {
                throw new DNIe30RuntimeException("La activity que llama al diálogo debe ser FragmentActivity (o AppCompatActivity, etc)");
            }
            // Falls back to an empty CAN if the argument is absent.
            final String oldCan = getArguments().getString("oldCan", "");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final View view = View.inflate(getActivity(), LayoutIds.dialog_can, null);

            final AppCompatEditText canEditText = (AppCompatEditText) view.findViewById(IdResources.can_edit_text);
            if (!oldCan.isEmpty()) {
                canEditText.setText(oldCan);
            }

            // The buttons get null listeners here so they exist on the dialog. Their real handlers
            // are attached in onShow.
            builder.setTitle(StringIds.dialog_can_title)
                    .setView(view)
                    .setPositiveButton(StringIds.accept, null)
                    .setNegativeButton(StringIds.cancel, null)
                    .setCancelable(false);

            final AlertDialog dialog = builder.create();
            // Back press and outside touches do not close it; only the listener's dismiss calls
            // do.
            dialog.setCancelable(false);
            // The buttons get their listeners once shown, so a wrong CAN keeps the dialog open
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The caller's listener decides whether to dismiss, after checking the
                            // CAN.
                            listener.onCanEntered(canEditText, dialog);
                        }
                    });

                    Button c = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    c.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            listener.onCanCancelled(dialog);
                        }
                    });
                }
            });
            return dialog;
        }

        public interface CanButtonListener {

            public void onCanEntered(AppCompatEditText canEditText, DialogInterface caller);

            public void onCanCancelled(DialogInterface caller);

        }

    }

    /**
     * Static, so the reader screen started by connectCard can fetch it through getTagListener.
     * Each connectCard call replaces it.
     */
    private static TagListener tagListener;

    public static void setTagListener(final TagListener t) {
        tagListener = t;
    }

    public static TagListener getTagListener() {
        return tagListener;
    }

    /**
     * Error codes come from connectCard: 2 on cancellation and -1 on a wrong CAN.
     */
    public interface TagListener {

        public void onTagDiscovered(final Tag tag);

        public void onTagError(int error);

    }

    /**
     * Gate for authenticate, requestCardStatus and selectCertificate. It needs a stored CAN spec
     * and a certificate that still parses from preferences.
     */
    public boolean hasCanAndCertificate() {
        return getCanSpec() != null && getCertificate() != null;
    }
}
