/*
 * Checks the "openDoc" plugin action. One test has a file in the app's files folder opened in a
 * viewing intent through a content URI with a read grant. The other has the action report a
 * missing file and a device with no app to view it.
 */
package com.valnomex.esigna.mobile.plugins.opendoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OpenDocTest {

    @Test
    public void openDocStartsTheViewerWithAContentUri() throws Exception {
        MainActivity main = TestSupport.startMain();
        File doc = new File(main.getFilesDir(), "contract.pdf");
        assertTrue(doc.createNewFile());

        PluginResult result = TestSupport.call(main, "OpenDoc", "openDoc", new JSONArray().put("file://" + doc.getAbsolutePath())).results.get(0);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        // The content URI's authority is the plugin's own package name.
        assertEquals("com.valnomex.esigna.mobile.plugins.opendoc", viewer.getData().getAuthority());
        // Masking with the flag checks the read grant is set whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void openDocAnswersMissingFileAndNoViewerApp() throws Exception {
        MainActivity main = TestSupport.startMain();
        File missing = new File(main.getFilesDir(), "missing.pdf");
        // The file was never created, and the answer is the quoted string "1010".
        assertEquals("\"1010\"", TestSupport.call(main, "OpenDoc", "openDoc", new JSONArray().put(missing.getAbsolutePath())).results.get(0).getMessage());

        File doc = new File(main.getFilesDir(), "contract.pdf");
        assertTrue(doc.createNewFile());
        // With activity checking on, Robolectric throws when no activity resolves the intent to
        // view, and the plugin then answers the quoted string "1000".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("\"1000\"", TestSupport.call(main, "OpenDoc", "openDoc", new JSONArray().put(doc.getAbsolutePath())).results.get(0).getMessage());
    }
}
