package ixsarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.TestSupport.Answer;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.security.Signature;

import app.res.CertificateInfo;
import app.res.IdResources;
import cfca.mobile.keydevice.AudioToken;
import com.ft.key.audio.AudioKeyApi;
import iaik.pkcs.pkcs11.wrapper.PKCS11Module;

/**
 * The token on the audio jack as the signing provider of the plugins, over the software token
 * stand-in. The JNI libraries that the token code loads are the phone's: robolectric.properties
 * instruments its packages so that Robolectric turns their loading into a no-op.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureProviderTest {

    @Before
    public void tokenNotStarted() throws Exception {
        // The token keeps its first instances, which would hold an earlier test's app.
        for (Field f : new Field[] {SignatureProvider.class.getDeclaredField("instance"),
                AudioToken.class.getDeclaredField("instance"), AudioKeyApi.class.getDeclaredField("receiver")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static void answerPin(String pin) {
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(IdResources.pin_input)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        TestSupport.idle();
    }

    @Test
    public void logsInWithTheChosenTokenCertificateAndItsPin() throws Exception {
        TestSupport.chooseType(R.string.type_token);
        // The key pulled out before any session was started: closing the unopened device is quiet.
        headset(1);
        assertEquals(0, AudioToken.isKeyPull());
        headset(0);
        assertEquals(-1, AudioToken.isKeyPull());

        MainActivity main = TestSupport.startMain();
        TestSupport.idle();

        Answer chosen = TestSupport.call(main, "HandleCertificate", "setCertificate", new JSONArray());
        TestSupport.idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser.getListView()).performItemClick(0);
        assertTrue(new JSONObject(chosen.await(2000).getMessage()).getString("description").startsWith("Token User ("));

        Answer refused = TestSupport.call(main, "Login", "runLogin", new JSONArray().put("challenge"));
        answerPin("0000");
        assertEquals("1101", refused.await(2000).getStrMessage());

        Answer login = TestSupport.call(main, "Login", "runLogin", new JSONArray().put("challenge"));
        answerPin(PKCS11Module.USER_PIN);
        JSONObject data = new JSONObject(login.await(10000).getMessage());
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(CertificateInfo.parseCertificate(data.getString("certificate")));
        verifier.update("challenge".getBytes());
        byte[] signature = Base64.decode(Base64.decode(data.getString("signature"), Base64.NO_WRAP), Base64.NO_WRAP);
        assertTrue(verifier.verify(signature));

        assertEquals("2003150826000001", AudioToken.getInstance().getSn());
    }

    @Test
    public void tokenStartsWhenItsLibraryFileIsMissing() throws Exception {
        // The token looks for its library file in the private "ftlib" folder, which has none: the
        // failed load is handled and the start goes on, here to the stand-in key.
        AudioKeyApi.isLibLoaded = false;
        AudioToken.TEST_AS_LOCAL_APP = false;
        try {
            TestSupport.chooseType(R.string.type_token);
        } finally {
            AudioToken.TEST_AS_LOCAL_APP = true;
        }

        MainActivity main = TestSupport.startMain();
        TestSupport.idle();
        TestSupport.call(main, "HandleCertificate", "setCertificate", new JSONArray());
        TestSupport.idle();
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }
}
