/*
 * Tests the ID-card adapter through the settings screen and the plugins. The CAN is entered in a
 * dialog and kept only if it has six digits. The card is read by delivering a mock NFC tag to the
 * reading screen. Signing asks for the PIN in a dialog while the card works on another thread, so
 * tests poll with waitFor, which idles the main looper between checks. Each test starts from a
 * cleared adapter instance with the ID card chosen as the signing type.
 */
package dnie.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;
import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.valnomex.esigna.mobile.crypto.exception.SignatureException;
import com.valnomex.esigna.mobile.crypto.hardwarecert.dnie30.ui.DNIe30Reader;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;

import app.nfc.DialogHandler;
import de.tsenger.androsmex.data.CANSpecDO;
import es.gob.jmulticard.jse.provider.SoftwareCard;

/**
 * The ID card as the signing provider, with the software card of the SDK stand-in behind the tag.
 */
@RunWith(RobolectricTestRunner.class)
public class DnieAdapterTest {

    @Before
    public void dnieSelected() throws Exception {
        // The adapter keeps its first instance, which would hold an earlier test's app.
        Field instance = DnieAdapter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The instance field is static, so it is set on null.
        instance.set(null, null);
        DialogHandler.clear(null);
        // Every test runs with the ID card as the chosen signing type.
        TestSupport.chooseType(R.string.type_dnie);
    }

    /**
     * Builds the settings screen through its whole start-up and runs what it posted, so its rows
     * and texts are filled before use.
     */
    private static ConfigurationActivity settings() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * When no dialog is given, it opens the CAN dialog by tapping the PIN row. Otherwise it types
     * into the dialog already open, which lets a refused CAN be followed by a retry in the same
     * dialog. It returns the dialog in either case.
     */
    private static AlertDialog enterCan(Activity settings, AlertDialog dialog, String can) {
        if (dialog == null) {
            settings.findViewById(R.id.relativePin).performClick();
            TestSupport.idle();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.can_edit_text)).setText(can);
        // The OK button runs the check: a valid CAN closes the dialog, and an invalid one leaves
        // it open with an error on the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        return dialog;
    }

    /** Taps the certificate row and holds the card to the reading screen that it opens. */
    private static void readCard(Activity settings) {
        // The certificate row reaches the reading screen only when NFC is present, declared and
        // enabled, so all three are set in the shadows first.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(settings.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(settings)).setEnabled(true);
        settings.findViewById(R.id.relativeCertificate).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(DNIe30Reader.class.getName(), started.getComponent().getClassName());

        ActivityController<DNIe30Reader> reader = Robolectric.buildActivity(DNIe30Reader.class, started).setup();
        // The reading screen must still be open, waiting for the card, before the tag is
        // delivered.
        assertFalse(reader.get().isFinishing());
        // A tag discovered by NFC arrives as a new intent to the running screen, which finishes
        // once it has taken the card.
        reader.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        assertTrue(reader.get().isFinishing());
    }

    /**
     * Polls a condition for up to 20 seconds and fails with "timed out" after that.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling between checks lets results that card work on another thread posts to the
            // main thread take effect, since nothing else runs the main looper here.
            TestSupport.idle();
            Thread.sleep(10);
        }
    }

    /** The card asks for its PIN on the activity while it signs on its own thread. */
    private static void enterPin() throws Exception {
        // The dialog is only treated as the PIN prompt once it has the PIN field, so an earlier
        // dialog still counted as the latest is not mistaken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pin_input) != null);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.pin_input)).setText(SoftwareCard.PIN);
        ((AlertDialog) pin).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void canOfSixDigitsIsStoredAndOthersRefused() {
        ConfigurationActivity settings = settings();
        DnieAdapter adapter = DnieAdapter.getInstance(settings);

        // "12345" has only five digits.
        AlertDialog dialog = enterCan(settings, null, "12345");
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.error_can_invalido),
                ((EditText) dialog.findViewById(R.id.can_edit_text)).getError().toString());
        // A refused CAN leaves the adapter without a CAN.
        assertNull(adapter.getCanSpec());

        enterCan(settings, dialog, SoftwareCard.CAN);
        assertFalse(dialog.isShowing());
        assertEquals(SoftwareCard.CAN, adapter.getCanSpec().getCanNumber());
        // The PIN row's description then shows the configured CAN.
        assertEquals(settings.getString(R.string.can_configured, SoftwareCard.CAN),
                ((TextView) settings.findViewById(R.id.pinDescription)).getText().toString());
    }

    @Test
    public void canDialogOpenWhenTheSettingsScreenIsRecreatedIsClosed() {
        ActivityController<ConfigurationActivity> controller = Robolectric.buildActivity(ConfigurationActivity.class).setup();
        TestSupport.idle();
        controller.get().findViewById(R.id.relativePin).performClick();
        TestSupport.idle();

        // The screen is recreated while the CAN dialog is open.
        controller.recreate();
        TestSupport.idle();
        // After the recreation no fragment with the "can_dialog" tag remains.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("can_dialog"));
        // Passing null makes enterCan open a new dialog, which shows the CAN can still be entered
        // after the recreation.
        enterCan(controller.get(), null, SoftwareCard.CAN);
        assertEquals(SoftwareCard.CAN, DnieAdapter.getInstance(controller.get()).getCanSpec().getCanNumber());
    }

    @Test
    public void cardReadOnTheReadingScreenShowsItsCertificateInSettings() throws Exception {
        final ConfigurationActivity settings = settings();
        DnieAdapter adapter = DnieAdapter.getInstance(settings);
        // A valid CAN must be stored before the card is read.
        enterCan(settings, null, SoftwareCard.CAN);

        readCard(settings);
        final TextView certificate = settings.findViewById(R.id.textViewCertSubject);
        // The read runs off the main thread, so the test waits until the subject text shows the
        // card holder.
        waitFor(() -> certificate.getText().toString().contains("PRUEBA TARJETA"));

        assertTrue(adapter.hasCanAndCertificate());
        CANSpecDO spec = adapter.getCanSpec();
        // The name is trimmed before comparing, so padding around it does not fail the match.
        assertEquals("PRUEBA TARJETA", spec.getUserName().trim());
        assertEquals("00000000T", spec.getUserNif());
    }

    @Test
    public void setCertificateAnswersTheCardCertificateOnceTheCardIsRead() throws Exception {
        MainActivity main = TestSupport.startMain();
        // With no card read yet, the call fails with an ERROR result whose message is "1100".
        PluginResult unread = TestSupport.call(main, "HandleCertificate", "setCertificate", new JSONArray()).await(5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unread.getStatus());
        assertEquals("1100", unread.getStrMessage());

        final ConfigurationActivity settings = settings();
        enterCan(settings, null, SoftwareCard.CAN);
        readCard(settings);
        // The read stores the certificate first and the holder's name last.
        waitFor(() -> DnieAdapter.getInstance(settings).getCanSpec() != null
                && !DnieAdapter.getInstance(settings).getCanSpec().getUserName().isEmpty());
        // Dialogs shown so far are cleared, so the final null check proves the two certificate
        // calls opened none.
        ShadowDialog.reset();

        // Once the card has been read, setCertificate answers with the same description and
        // certificate that getCertificate reports.
        PluginResult chosen = TestSupport.call(main, "HandleCertificate", "setCertificate", new JSONArray()).await(5000);
        PluginResult known = TestSupport.call(main, "HandleCertificate", "getCertificate", new JSONArray()).await(5000);
        assertEquals(PluginResult.Status.OK.ordinal(), chosen.getStatus());
        JSONObject answer = new JSONObject(chosen.getMessage());
        JSONObject expected = new JSONObject(known.getMessage());
        assertEquals(expected.getString("description"), answer.getString("description"));
        assertEquals(expected.getString("cert"), answer.getString("cert"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void wrongCanIsReported() throws Exception {
        final ConfigurationActivity settings = settings();
        // "111111" passes the six-digit check but is not the card's CAN, so the failure only shows
        // when the card is read.
        enterCan(settings, null, "111111");

        readCard(settings);
        // The failed read is reported as a toast with the read-error text.
        waitFor(() -> settings.getString(R.string.error_read_dni).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DnieAdapter.getInstance(settings).hasCanAndCertificate());
    }

    @Test
    public void loginSignatureVerifiesWithTheCardCertificate() throws Exception {
        MainActivity main = TestSupport.startMain();
        DnieAdapter adapter = DnieAdapter.getInstance(main);
        // The CAN is stored with an empty name and NIF, without going through the settings screen.
        adapter.saveCanSpec(new CANSpecDO(SoftwareCard.CAN, "", ""));
        adapter.setTag(ShadowNfcAdapter.createMockTag());
        // The key store is fetched before the login call.
        adapter.getKeyStore();

        TestSupport.Answer answer = TestSupport.call(main, "Login", "runLogin", new JSONArray().put("challenge-42"));
        // The PIN prompt appears while the login signs on its own thread.
        enterPin();

        PluginResult result = answer.await(20000);
        assertTrue(answer.succeeded(result));
        JSONObject data = new JSONObject(result.getMessage());
        // The signature arrives Base64-encoded twice, so it is decoded twice.
        byte[] signature = Base64.decode(Base64.decode(data.getString("signature"), Base64.NO_WRAP), Base64.NO_WRAP);
        X509Certificate certificate = adapter.getCertificate();
        // The SHA1withRSA signature is checked against the challenge bytes with the public key of
        // the card's certificate.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(certificate.getPublicKey());
        verifier.update("challenge-42".getBytes());
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void signAfterASignWithNoCardInRangeReadsTheCard() throws Exception {
        MainActivity main = TestSupport.startMain();
        final DnieAdapter adapter = DnieAdapter.getInstance(main);
        adapter.saveCanSpec(new CANSpecDO(SoftwareCard.CAN, "", ""));
        try {
            // With no tag set, signing throws a SignatureException.
            adapter.sign("data".getBytes(), "SHA1withRSA");
            fail("signed with no card in range");
        } catch (SignatureException expected) {
        }

        adapter.setTag(ShadowNfcAdapter.createMockTag());
        // The sign runs on another thread because it waits for the PIN, which the test thread must
        // enter through the dialog.
        FutureTask<byte[]> signing = new FutureTask<>(() -> adapter.sign("data".getBytes(), "SHA1withRSA"));
        new Thread(signing).start();
        enterPin();
        // waitFor keeps idling the main looper until the sign is done, so the card's work posted
        // to the main thread can finish.
        waitFor(signing::isDone);
        assertNotNull(signing.get());
    }
}
