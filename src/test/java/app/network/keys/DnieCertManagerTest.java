/*
 * Drives the settings screen of ConfigurationActivity under Robolectric to check the certificate
 * manager that BoxApplication.getConfig returns. The tests cover setting and changing the PIN,
 * importing PKCS#12 files through the document picker or directly, picking among installed
 * certificates, authorizing and signing, the wipe after wrong PINs, and the fingerprint path.
 * setUp builds a fresh activity for each test, and every click is followed by draining the main
 * looper so that dialogs and posted work appear before the asserts. makePfx creates a new RSA key
 * and certificate for each file and leaves that certificate in a field, which importPfx returns
 * and assertSignedBy uses to check who signed.
 */
package app.network.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import app.listeners.SignCallback;
import app.res.CertificateInfo;

/**
 * The software certificate store driven from the settings screen: PIN, import, choice, signing,
 * wrong PINs and the fingerprint.
 */
@RunWith(RobolectricTestRunner.class)
public class DnieCertManagerTest {

    /**
     * This PIN has both letters and digits, so it passes the format check that the first test
     * shows rejecting "abcd".
     */
    private static final String PIN = "abc123";
    /**
     * Fixed bytes that sign is given and that assertSignedBy verifies against.
     */
    private static final byte[] DATA = "data to sign".getBytes();

    private ConfigurationActivity activity;
    private X509Certificate certificate;
    /**
     * makePfx reads this field, so a test can change it before importing, as the comma test does.
     */
    private String subject = "CN=Test User, O=Tests";

    @Before
    public void setUp() throws Exception {
        SettingsFixture.install();
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Drains the main looper so the settings screen has finished its startup work before the
        // test clicks anything.
        idle();
    }

    @Test
    public void importedPfxIsListedChosenAndSigns() throws Exception {
        // The PIN must have letters and digits.
        AlertDialog pinDialog = clickForDialog(R.id.relativePin);
        EditText newPin = pinDialog.findViewById(R.id.new_pin);
        // "abcd" has no digit, so the dialog shows the format error and stores no PIN. The dialog
        // is then dismissed so setPin can open a fresh one.
        newPin.setText("abcd");
        pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.invalid_pin_format), String.valueOf(newPin.getError()));
        assertFalse(manager().isPinConfigured());
        pinDialog.dismiss();
        setPin();

        File pfx = makePfx("user.p12", "secret");
        click(R.id.relativeCertificate);
        activity.findViewById(R.id.buttonAddCertificate).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Turns the cache file into a content Uri through the FileProvider authority, the form a
        // document picker hands back.
        Uri uri = FileProvider.getUriForFile(activity, "com.valnomex.esigna.mobile.plugins.opendoc", pfx);
        // Feeds the picked file to the activity as the result of the picker it just started.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Clicking the first row of the picked files opens the password dialog for that file.
        shadowOf((ListView) activity.findViewById(R.id.listViewCerts)).performItemClick(0);

        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = passwordDialog.findViewById(R.id.certificate_password);
        password.setText("wrong");
        // A wrong password leaves the dialog open with an error on the field. The right one then
        // leads to the PIN prompt that enterPin answers.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.wrong_certificate_password), String.valueOf(password.getError()));
        password.setText("secret");
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        enterPin(PIN);

        // Back on the installed list, which shows the new certificate.
        ListView installed = activity.findViewById(R.id.listViewInstalledCerts);
        // Exactly one installed row, the certificate just imported.
        assertEquals(1, installed.getAdapter().getCount());
        shadowOf(installed).performItemClick(0);
        CertificateInfo chosen = manager().getCertificateInfo();
        // Subject and issuer come back as their common names only, so "CN=Test User, O=Tests"
        // becomes "Test User".
        assertEquals("Test User", chosen.getSubject());
        assertEquals("Test CA", chosen.getIssuer());

        List<Boolean> results = new ArrayList<>();
        manager().setCallback(recorder(results));
        manager().authorizeSignature();
        assertEquals(Arrays.asList(true), results);
        // Verification uses the public key of the certificate that makePfx generated, so the
        // signature must come from the imported key.
        assertSignedBy(certificate, manager().sign(DATA, "SHA256withRSA"));
    }

    @Test
    public void aCommonNameWithACommaIsShownWhole() throws Exception {
        setPin();
        // A quoted CN containing a comma; splitting the subject on commas would keep only part of
        // the name.
        subject = "CN=\"GARCIA PEREZ, JUAN (AUTENTICACION)\", SERIALNUMBER=12345678Z, C=ES";
        importPfx("dni.pfx");
        assertEquals("GARCIA PEREZ, JUAN (AUTENTICACION)", manager().getCertificateInfo().getSubject());
    }

    @Test
    public void aPfxWithNoKeyIsNotInstalled() throws Exception {
        setPin();
        // Called only to fill the certificate field with a freshly generated certificate; the file
        // it writes is not imported.
        makePfx("keyed.p12", "secret");
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // The store gets that certificate as a certificate entry with no private key.
        store.setCertificateEntry("cert", certificate);
        File pfx = new File(activity.getCacheDir(), "cert-only.p12");
        try (FileOutputStream out = new FileOutputStream(pfx)) {
            store.store(out, "secret".toCharArray());
        }
        manager().importCertificate(PIN, pfx.getPath(), new Credentials(null, "secret"), DnieCertManager.loadCertificateFromPfx(pfx.getPath(), "secret"));
        // After importing a file with no key entry, no certificate is reported as chosen.
        assertNull(manager().getCertificateInfo());
    }

    @Test
    public void aPickedFileThatCannotBeReadIsNotReportedSaved() throws Exception {
        setPin();
        click(R.id.relativeCertificate);
        activity.findViewById(R.id.buttonAddCertificate).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // No file named "gone.p12" is ever written, so reading the picked Uri fails.
        Uri uri = FileProvider.getUriForFile(activity, "com.valnomex.esigna.mobile.plugins.opendoc", new File(activity.getCacheDir(), "gone.p12"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // The failure must surface as the error toast and not as a saved certificate.
        assertEquals(activity.getString(R.string.error_adding_cert), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingThePinRekeysTheStore() throws Exception {
        setPin();
        importPfx("user.pfx");

        // With a PIN already set, the dialog asks for the current PIN and the new one.
        AlertDialog change = clickForDialog(R.id.relativePin);
        ((EditText) change.findViewById(R.id.current_pin)).setText(PIN);
        ((EditText) change.findViewById(R.id.new_pin)).setText("xyz789");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The dialog closes only when the change succeeds.
        assertFalse(change.isShowing());
        // After the change the new PIN opens the store, and the certificate imported under the old
        // PIN still authorizes and signs.
        assertTrue(manager().unlockWithPin("xyz789"));
        List<Boolean> results = new ArrayList<>();
        manager().setCallback(recorder(results));
        manager().authorizeSignature();
        assertEquals(Arrays.asList(true), results);
        assertSignedBy(certificate, manager().sign(DATA, "SHA256withRSA"));
    }

    @Test
    public void withAskPinOffTheNextSignatureUsesTheCertificateChosenOnTheList() throws Exception {
        setPin();
        DnieCertManager manager = manager();
        X509Certificate first = importPfx("ana.pfx");
        X509Certificate second = importPfx("bruno.pfx");
        // "Ask PIN" is off by default here, so authorizeSignature reports at once without a
        // prompt.
        assertFalse(manager.isPinRequired());
        List<Boolean> results = new ArrayList<>();
        manager.setCallback(recorder(results));
        manager.authorizeSignature();
        // The most recent import, bruno, is the one in use right after importing.
        assertSignedBy(second, manager.sign(DATA, "SHA256withRSA"));

        click(R.id.relativeCertificate);
        // Row zero of the installed list holds the first import, ana, and clicking it makes that
        // certificate the one used by the next signature.
        shadowOf((ListView) activity.findViewById(R.id.listViewInstalledCerts)).performItemClick(0);
        manager.authorizeSignature();
        // Both authorizations succeed; the list records one flag per callback.
        assertEquals(Arrays.asList(true, true), results);
        assertSignedBy(first, manager.sign(DATA, "SHA256withRSA"));
    }

    @Test
    public void threeWrongPinsWipeTheStoreAndShowTheResetDialog() throws Exception {
        setPin();
        AlertDialog change = clickForDialog(R.id.relativePin);
        EditText current = change.findViewById(R.id.current_pin);
        ((EditText) change.findViewById(R.id.new_pin)).setText("xyz789");
        // Two wrong tries each show the wrong-PIN error and keep the PIN configured. Values such
        // as "bad000" mix letters and digits, so they reach the PIN check rather than the format
        // check.
        for (int i = 0; i < 2; i++) {
            current.setText("bad" + i + "00");
            change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(activity.getString(R.string.wrong_pin), String.valueOf(current.getError()));
        }
        assertTrue(manager().isPinConfigured());
        // The third wrong PIN removes the PIN and opens the reset dialog.
        current.setText("bad200");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(manager().isPinConfigured());
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the reset starts MainActivity and finishes the settings screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPinSetAfterTheWipeStillOpensTheStoreAfterARestart() throws Exception {
        setPin();
        // Makes three failed unlocks, the same count that wipes the store in the previous test.
        for (int i = 0; i < 3; i++) {
            manager().unlockWithPin("bad" + i + "00");
        }
        idle();
        // setPin asserts the PIN is configured afterwards, so this also proves a new PIN can be
        // set after the wipe.
        setPin();
        // Repeats the setUp steps with a new activity, as after a restart; the PIN set after the
        // wipe must still unlock the store.
        SettingsFixture.install();
        activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        assertTrue(manager().unlockWithPin(PIN));
    }

    @Test
    public void withFingerprintOnASignatureAsksForTheFingerprint() throws Exception {
        // Makes the device report fingerprint hardware, one enrolled finger, the fingerprint
        // feature and a secure lock screen before the row's visibility is checked.
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        setPin();
        importPfx("fp.pfx");
        DnieCertManager manager = manager();

        // Enabling it asks for the PIN, then for the fingerprint.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeFp).getVisibility());
        click(R.id.relativeFp);
        enterPin(PIN);
        fingerprints.authenticationSucceeds();
        // Advances the looper clock by a second as well as running due tasks, so work delayed
        // after the fingerprint success also runs.
        idleFor(1000);
        assertTrue(manager.isFingerprintEnabled());

        // With "ask PIN" on, a signature asks for the fingerprint; "retry" falls back to the PIN.
        click(R.id.toggleContainer);
        assertTrue(manager.isPinRequired());
        List<Boolean> results = new ArrayList<>();
        manager.setCallback(recorder(results));
        manager.authorizeSignature();
        idle();
        // Choosing retry in the fingerprint dialog falls back to the PIN prompt, and the correct
        // PIN completes the authorization.
        ShadowDialog.getLatestDialog().findViewById(R.id.fpRetry).performClick();
        idle();
        enterPin(PIN);
        assertEquals(Arrays.asList(true), results);

        // The second authorization completes by fingerprint alone, which adds a second true to the
        // list.
        manager.authorizeSignature();
        idle();
        fingerprints.authenticationSucceeds();
        idleFor(1000);
        assertEquals(Arrays.asList(true, true), results);
        assertSignedBy(certificate, manager.sign(DATA, "SHA256withRSA"));
    }

    private DnieCertManager manager() {
        // The test relies on the configured provider being this manager; any other provider would
        // fail the cast.
        return (DnieCertManager) BoxApplication.getConfig(activity);
    }

    /**
     * Fills only the new PIN field, so it works only while no PIN is set or the dialog asks for
     * nothing else.
     */
    private void setPin() {
        AlertDialog dialog = clickForDialog(R.id.relativePin);
        ((EditText) dialog.findViewById(R.id.new_pin)).setText(PIN);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(manager().isPinConfigured());
    }

    private void enterPin(String pin) {
        // Expects the latest dialog to be a PIN prompt with a field of id pin.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static SignCallback recorder(final List<Boolean> results) {
        return new SignCallback() {
            @Override
            public void onResult(Boolean success, String errorMessage) {
                // Records only the success flag; the error message is ignored.
                results.add(success);
            }
        };
    }

    private AlertDialog clickForDialog(int id) {
        click(id);
        // Returns whatever dialog was shown last, so the click must open a dialog for the result
        // to be the right one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs every task due now on the main looper, but none scheduled for later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertSignedBy(X509Certificate certificate, byte[] signature) throws Exception {
        // Uses the same algorithm the tests pass to sign, so the signature must match the whole of
        // DATA under that certificate's public key.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
    }

    /** Imports a new PKCS#12 file under the PIN and returns its certificate. */
    private X509Certificate importPfx(String name) throws Exception {
        File pfx = makePfx(name, "secret");
        // The certificate is loaded from the file with the same password makePfx used, and the
        // import runs under the test PIN.
        manager().importCertificate(PIN, pfx.getPath(), new Credentials(null, "secret"), DnieCertManager.loadCertificateFromPfx(pfx.getPath(), "secret"));
        return certificate;
    }

    /** A PKCS#12 file with an RSA key and its certificate, as a user copies it to the phone. */
    private File makePfx(String name, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key is generated for every file, so each import brings its own key.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        // Taking the serial from nanoTime gives each generated certificate a different serial,
        // such as those of ana and bruno.
        builder.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        builder.setIssuerDN(new X500Principal("CN=Test CA, O=Tests"));
        builder.setSubjectDN(new X500Principal(subject));
        // Validity starts one day back (86400000 ms) so the certificate is already valid now. The
        // L suffix keeps the one-year product of 31,536,000,000 ms in long, since it exceeds the
        // int range.
        builder.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        builder.setPublicKey(pair.getPublic());
        builder.setSignatureAlgorithm("SHA256withRSA");
        // Overwrites the field on every call, so it always holds the certificate of the newest
        // file.
        certificate = builder.generate(pair.getPrivate(), "BC");

        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(null, null);
        // The key entry is stored under the file name as alias, protected by the same password as
        // the store itself.
        store.setKeyEntry(name, pair.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return file;
    }
}
