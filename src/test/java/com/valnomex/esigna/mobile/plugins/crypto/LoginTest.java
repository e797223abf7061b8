/*
 * Checks that runLogin signs a challenge with the imported certificate once the PIN is entered:
 * the plugin shows a PIN dialog and, after confirmation, answers the certificate and a signature
 * of the challenge.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.security.Signature;

import app.network.keys.SettingsFixture;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void runLoginSignsTheChallengeAfterThePin() throws Exception {
        SettingsFixture.install();
        MainActivity main = TestSupport.startMain();
        SigningFixture signer = SigningFixture.valid();
        signer.importInto(main);

        TestSupport.Answer answer = TestSupport.call(main, "Login", "runLogin", new JSONArray().put("challenge-42"));
        // Idling the main looper lets the plugin's PIN dialog appear before it is read.
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(SigningFixture.PIN);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PluginResult result = answer.await(10000);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject login = new JSONObject(result.getMessage());
        assertEquals(signer.cert, SigningFixture.decodeCertificate(login.getString("certificate")));
        // The signature is checked as SHA1withRSA over the UTF-8 bytes of the challenge with the
        // certificate's public key; it comes back Base64-encoded twice.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(signer.cert);
        verifier.update("challenge-42".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(SigningFixture.decodeTwice(login.getString("signature"))));
    }
}
