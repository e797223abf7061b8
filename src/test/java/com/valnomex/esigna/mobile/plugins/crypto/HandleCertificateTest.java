/*
 * Checks that the HandleCertificate plugin's getCertificate answers, as JSON, the description and
 * the certificate of a software certificate that SigningFixture imported after the settings were
 * installed.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import static org.junit.Assert.assertEquals;

import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.network.keys.SettingsFixture;

@RunWith(RobolectricTestRunner.class)
public class HandleCertificateTest {

    @Test
    public void getCertificateAnswersTheConfiguredCertificate() throws Exception {
        SettingsFixture.install();
        MainActivity main = TestSupport.startMain();
        SigningFixture signer = SigningFixture.valid();
        signer.importInto(main);

        PluginResult result = TestSupport.call(main, "HandleCertificate", "getCertificate", new JSONArray()).await(5000);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject answer = new JSONObject(result.getMessage());
        assertEquals("Test Signer (Test Signer)", answer.getString("description"));
        // The certificate comes back Base64-encoded twice and must equal the imported one.
        assertEquals(signer.cert, SigningFixture.decodeCertificate(answer.getString("cert")));
    }
}
