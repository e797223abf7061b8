package ixsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import app.listeners.SignCallback;
import app.res.CertificateInfo;
import app.res.IdResources;
import cfca.mobile.keydevice.AudioToken;
import iaik.pkcs.pkcs11.wrapper.PKCS11Module;

/**
 * The token on the audio jack as the signing provider, over the software token stand-in. The JNI
 * libraries that the token code loads are the phone's: its packages are instrumented so that
 * Robolectric turns their loading into a no-op.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"ixsarel", "com.ft.key.audio"})
public class SignatureProviderTest {

    private final List<String> results = new ArrayList<>();

    private final SignCallback recorder = new SignCallback() {
        @Override
        public void onResult(Boolean success, String errorMessage) {
            results.add(success + ":" + errorMessage);
        }
    };

    private void answerPin(String pin) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdResources.pin_input)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosesTheTokenCertificateAndSignsWithThePin() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SignatureProvider provider = SignatureProvider.getInstance(activity);
        shadowOf(Looper.getMainLooper()).idle();

        final CertificateInfo[] chosen = new CertificateInfo[1];
        provider.setPinListener(c -> chosen[0] = c);
        provider.connect();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser.getListView()).performItemClick(0);
        assertEquals("Token User", chosen[0].getSubject());

        provider.setCallback(recorder);
        provider.disconnect();
        answerPin("0000");
        assertEquals("false:1101", results.get(0));

        provider.setEnabled(true);
        provider.disconnect();
        answerPin(PKCS11Module.USER_PIN);
        assertEquals("true:", results.get(1));

        byte[] data = "document".getBytes("UTF-8");
        byte[] signed = provider.sign(data, "SHA256withRSA");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(provider.getCertificate());
        verifier.update(data);
        assertTrue(verifier.verify(signed));

        assertEquals("2003150826000001", AudioToken.getInstance().getSn());
    }
}
