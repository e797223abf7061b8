/*
 * Tests the settings screen. SettingsFixture.install() runs before each test, so app singletons
 * and the in-memory key store start empty. The tests check three things: the GoConfiguration
 * plugin starts ConfigurationActivity; the type chooser lists five types, and picking the Android
 * one saves it and switches the config; saving a PIN in the PIN dialog changes the PIN row's text.
 */
package com.valnomex.esigna.mobile.box.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.BoxApplication;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.ConfigurationActivity;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.network.keys.DnieCertManager;
import app.network.keys.SettingsFixture;
import app.signature.SignatureAdapterProvider;
import store.StoreCertificate;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, or a singleton or key left by an earlier test
        // would be reused.
        SettingsFixture.install();
    }

    @Test
    public void goConfigurationOpensTheSettingsScreen() throws Exception {
        MainActivity main = TestSupport.startMain();
        // The plugin's answer is not checked. Only the activity it starts is checked, read after
        // idling the main looper.
        TestSupport.call(main, "GoConfiguration", "open", new JSONArray());
        TestSupport.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void everyTypeIsOfferedAndChoosingAndroidSavesItAndShowsItsProvider() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Runs the work posted during setup before the rows are read.
        TestSupport.idle();
        // With no saved type the software certificate is in use, with its PIN row.
        assertTrue(BoxApplication.getConfig(activity) instanceof DnieCertManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativePin).getVisibility());

        activity.findViewById(R.id.relativeType).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // List order matters: position 2 must be type_android for the click below.
        int[] names = {R.string.type_cert, R.string.type_cs, R.string.type_android, R.string.type_dnie, R.string.type_token};
        assertEquals(names.length, dialog.getListView().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(activity.getString(names[i]), dialog.getListView().getItemAtPosition(i));
        }
        // Clicking position 2 picks the Android type.
        shadowOf(dialog.getListView()).performItemClick(2);
        TestSupport.idle();

        // The choice is stored as the alias "android".
        assertEquals("android", BoxApplication.getCertAlias(activity));
        assertTrue(BoxApplication.getConfig(activity) instanceof StoreCertificate);
        // assertSame requires the signature adapter to be the very config object, not an equal
        // copy.
        assertSame(BoxApplication.getConfig(activity), SignatureAdapterProvider.getSignatureAdapter(activity));
        assertEquals(activity.getString(R.string.type_android), ((TextView) activity.findViewById(R.id.typeDescription)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.relativePin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toggleContainer).getVisibility());
        // The key store holds no entries after install(), and the subject row shows
        // descripcion_certificado_vacia.
        assertEquals(activity.getString(R.string.descripcion_certificado_vacia), ((TextView) activity.findViewById(R.id.textViewCertSubject)).getText().toString());
    }

    @Test
    public void settingAPinOnThePinRowShowsChangeThePin() {
        ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        TestSupport.idle();
        // The PIN row is visible by default, as the test above shows, so it can be clicked without
        // choosing a type first.
        activity.findViewById(R.id.relativePin).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_pin)).setText("abc123");
        // The positive button saves the PIN typed into new_pin.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // After a PIN is set, the row reads cambiar_pin.
        assertEquals(activity.getString(R.string.cambiar_pin), ((TextView) activity.findViewById(R.id.pinDescription)).getText().toString());
    }
}
