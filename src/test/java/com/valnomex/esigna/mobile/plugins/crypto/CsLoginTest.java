/*
 * Logs in to CS through the Login plugin as the web app does and checks that a certificate ends up
 * in CsManager, also after MainActivity is destroyed and built again in the same process, and that
 * the call is refused when another provider type is chosen. CsEndpoint serves as a Robolectric
 * shadow and as a server that is started before each test and stopped once after all of them.
 * logIn sends the credentials, waits for the password dialog, fills it in and waits for the
 * plugin's success.
 */
package com.valnomex.esigna.mobile.plugins.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.network.CsEndpoint;
import app.network.keys.CsManager;
import app.network.keys.SettingsFixture;

/**
 * The web app's CS login through the Login plugin that MainActivity's plugin manager created.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CsEndpoint.class)
public class CsLoginTest {

    @Before
    public void fresh() throws Exception {
        // Runs before the endpoint starts and before each test picks its provider type with
        // chooseType.
        SettingsFixture.install();
        CsEndpoint.start();
    }

    @AfterClass
    public static void stopServer() {
        CsEndpoint.stop();
    }

    private static JSONArray credentials(MainActivity main) throws Exception {
        JSONObject input = new JSONObject()
                .put("clientId", main.getResources().getInteger(R.integer.cs_client_id))
                .put("user", "demo")
                .put("pass", "demo-pass")
                .put("publicKey", main.getString(R.string.cs_public_key));
        // The plugin gets the credentials as one JSON string inside the argument array, not as an
        // object.
        return new JSONArray().put(input.toString());
    }

    /** Sends the credentials as the web app does and enters the key password in the dialog that asks for it. */
    private static AlertDialog logIn(MainActivity main) throws Exception {
        // The dialog shown before the call is remembered so the loop below can tell when a new one
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        TestSupport.Answer answer = TestSupport.call(main, "Login", "csSubmitCredentials", credentials(main));
        // Waits up to 20 seconds; idling runs the main-thread work that shows the dialog, and the
        // sleep gives other threads time.
        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == before && System.currentTimeMillis() < end) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 20 seconds are allowed for the plugin to answer after the password is confirmed.
        assertTrue(answer.succeeded(answer.await(20000)));
        return dialog;
    }

    @Test
    public void submittedCredentialsStoreTheKeyAlsoAfterMainReopens() throws Exception {
        TestSupport.chooseType(R.string.type_cs);
        // MainActivity is built directly here rather than through TestSupport, so its required
        // permissions are granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.getRequiredPermissions());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        logIn(controller.get());
        assertNotNull(CsManager.getInstance(controller.get()).getCertificate());

        // Closed and opened again in the same process, the login asks on the open screen.
        controller.destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second login must work on a new activity built after the first one was destroyed.
        Context owner = logIn(next).getContext();
        // A dialog's context can be a wrapper, so base contexts are followed until an Activity is
        // reached; it must be the new activity, not the destroyed one.
        while (!(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        assertSame(next, owner);
        assertNotNull(CsManager.getInstance(next).getCertificate());
    }

    @Test
    public void otherProviderIsRefused() throws Exception {
        TestSupport.chooseType(R.string.type_cert);
        MainActivity main = TestSupport.startMain();
        PluginResult result = TestSupport.call(main, "Login", "csSubmitCredentials", credentials(main)).await(1000);
        // With the certificate type chosen, the call is refused with -4 within a second.
        assertEquals("-4", result.getStrMessage());
    }
}
