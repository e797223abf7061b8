/*
 * Drives the CS settings screen of ConfigurationActivity under Robolectric, with CsEndpoint
 * registered as a shadow, started before each test and stopped once after the whole class. Each
 * test opens the settings screen and clicks the certificate row to reach the CS fields. It then
 * logs in with a user and password and answers the key password dialog that follows. Results are
 * read from the latest toast, the dialog's state, the screen's fields and the CsManager instance
 * for the screen. loggedIn uses demo, demo-pass and key password 1234 as the valid login.
 */
package torreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;
import com.valnomex.esigna.mobile.crypto.exception.CsException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Signature;
import java.util.concurrent.Callable;

import app.network.CsEndpoint;
import app.network.keys.CsManager;
import app.network.keys.SettingsFixture;

/**
 * The cloud certificate's settings screen against the CS server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CsEndpoint.class)
public class CsConfigFragmentTest {

    /**
     * Runs before every test, so each test starts with freshly installed settings, a started
     * endpoint and the CS type selected.
     */
    @Before
    public void csSelected() throws Exception {
        SettingsFixture.install();
        CsEndpoint.start();
        TestSupport.chooseType(R.string.type_cs);
    }

    @AfterClass
    public static void stopServer() {
        CsEndpoint.stop();
    }

    /**
     * Polls condition until it returns true. Each failed check first asserts that the 20000 ms
     * deadline has not passed, then runs TestSupport.idle and sleeps 10 ms. A condition that
     * already holds returns at once without idling, and one that never holds fails with "timed
     * out" after about 20 s.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            TestSupport.idle();
            Thread.sleep(10);
        }
    }

    /** The settings screen, with the CS screen opened from its certificate row. */
    private static Activity openCsScreen() {
        // setup() takes the activity through its creation lifecycle; the idle calls let posted
        // work run before and after the click on the certificate row.
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        TestSupport.idle();
        settings.findViewById(R.id.relativeCertificate).performClick();
        TestSupport.idle();
        return settings;
    }

    /** Logs in and waits for the key password dialog, or for a message when none comes. */
    private static AlertDialog login(Activity screen, String user, String password) throws Exception {
        ((EditText) screen.findViewById(R.id.user)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        // Waits for either signal because a refused login gives only a toast, while an accepted
        // one shows the key password dialog.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() != null);
        // Gives null when no dialog appeared, which wrongPasswordGivesCredentialsError relies on;
        // a dialog that is not an AlertDialog would fail the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Types into the dialog's android.R.id.edit field and presses the positive button; callers
     * check the outcome right after this single idle, without waitFor.
     */
    private static void enterKeyPassword(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * Completes a full login and checks the success toast before handing back the CsManager for
     * the screen's context.
     */
    private static CsManager loggedIn(Activity screen) throws Exception {
        enterKeyPassword(login(screen, "demo", "demo-pass"), "1234");
        assertEquals(screen.getString(R.string.cs_success), ShadowToast.getTextOfLatestToast());
        return CsManager.getInstance(screen);
    }

    @Test
    public void loginStoresKeyWhoseCertificateVerifiesItsSignature() throws Exception {
        CsManager manager = loggedIn(openCsScreen());

        byte[] data = "to sign".getBytes();
        // Verifying, with the certificate's public key, a signature made by manager.sign shows
        // that the stored private key and the certificate belong together.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(manager.getCertificate());
        verifier.update(data);
        assertTrue(verifier.verify(manager.sign(data, "SHA256withRSA")));

        // Opened again, the screen shows the user with the fields locked.
        Activity screen = openCsScreen();
        // A second screen reads the stored session: the user field holds demo and is disabled.
        EditText user = screen.findViewById(R.id.user);
        assertEquals("demo", user.getText().toString());
        assertFalse(user.isEnabled());
    }

    @Test
    public void wrongPasswordGivesCredentialsError() throws Exception {
        Activity screen = openCsScreen();
        // Null here means the key password dialog never appeared.
        assertNull(login(screen, "demo", "wrong"));
        assertEquals(screen.getString(R.string.cs_error_credentials), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thirdWrongKeyPasswordGivesTooManyFails() throws Exception {
        Activity screen = openCsScreen();
        AlertDialog dialog = login(screen, "demo", "demo-pass");
        // Two wrong key passwords keep the dialog open with an error on its field. The third
        // attempt below closes it, shows the too-many-fails toast, clears the user field and
        // leaves no certificate info stored.
        for (int i = 0; i < 2; i++) {
            enterKeyPassword(dialog, "0000");
            assertTrue(dialog.isShowing());
            assertEquals(screen.getString(R.string.cs_wrong_password),
                    ((EditText) dialog.findViewById(android.R.id.edit)).getError().toString());
        }
        enterKeyPassword(dialog, "0000");
        assertFalse(dialog.isShowing());
        assertEquals(screen.getString(R.string.cs_error_too_much_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.user)).getText().toString());
        assertNull(CsManager.getInstance(screen).getCertificateInfo());
    }

    @Test
    public void changeUserLogsOut() throws Exception {
        loggedIn(openCsScreen());

        Activity screen = openCsScreen();
        // On a screen that already has a session, pressing login opens a dialog whose positive
        // button logs out. Afterwards the user field is enabled again, no certificate info
        // remains, and getCsUser throws CsException.
        screen.findViewById(R.id.login).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        assertTrue(screen.findViewById(R.id.user).isEnabled());
        CsManager manager = CsManager.getInstance(screen);
        assertNull(manager.getCertificateInfo());
        try {
            manager.getCsUser();
            fail("user kept after logout");
        } catch (CsException expected) {
        }
    }
}
