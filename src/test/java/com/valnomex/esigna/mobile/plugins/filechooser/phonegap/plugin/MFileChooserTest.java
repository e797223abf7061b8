/*
 * Drives the file-chooser plugin end to end under Robolectric. A plugin call on the main activity
 * starts the chooser activity for a result. The test works that screen's list and hands its result
 * back to the main activity by hand, then reads the answer the plugin sent to the web app. One
 * test picks a file and one backs out.
 */
package com.valnomex.esigna.mobile.plugins.filechooser.phonegap.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.valnomex.esigna.mobile.plugins.filechooser.ui.FileChooserActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.FileEntry;

@RunWith(RobolectricTestRunner.class)
public class MFileChooserTest {

    @Test
    public void openWithPdfFilterListsFoldersAndPdfsAndAnswersTheChosenFile() throws Exception {
        // Lays out a "docs" folder with a subfolder, a 1536-byte file whose extension is upper
        // case, and a text file, so the filter's effect on each kind of entry can be checked.
        File docs = new File(Environment.getExternalStorageDirectory(), "docs");
        assertTrue(new File(docs, "sub").mkdirs());
        File pdf = new File(docs, "Scan.PDF");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            out.write(new byte[1536]);
        }
        assertTrue(new File(docs, "notes.txt").createNewFile());

        MainActivity main = TestSupport.startMain();
        TestSupport.Answer answer = TestSupport.call(main, "MFileChooser", "open", new JSONArray().put(".pdf"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
        ListView list = chooser.findViewById(R.id.list);

        // The root list's position of "docs" is looked up by name rather than fixed, so the click
        // opens that folder whatever else the root holds.
        list.performItemClick(null, names(list).indexOf("docs"), 0);
        // The list is looked up again so the next assertions read the list as it stands after the
        // folder opened.
        list = chooser.findViewById(R.id.list);
        // The ".pdf" filter matches "Scan.PDF" despite its case, hides "notes.txt" and keeps the
        // folder, with ".." leading as the way up.
        assertEquals(Arrays.asList("..", "sub", "Scan.PDF"), names(list));
        assertEquals("Internal: docs", chooser.getTitle().toString());

        // Position 2 is "Scan.PDF" in the list just checked.
        list.performItemClick(null, 2, 0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Robolectric does not pass one activity's result to another on its own, so the chooser's
        // result intent is delivered to the main activity here.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        // The message is parsed by wrapping it in brackets and taking the first element of that
        // array.
        JSONObject chosen = (JSONObject) new JSONArray("[" + answer.await(2000).getMessage() + "]").get(0);
        assertEquals(pdf.getAbsolutePath(), chosen.getString("path"));
        assertEquals(1536, chosen.getLong("size"));
        assertEquals("Scan.PDF", chosen.getString("name"));
    }

    @Test
    public void backOutOfTheChooserAnswersTheCancel() throws Exception {
        MainActivity main = TestSupport.startMain();
        TestSupport.Answer answer = TestSupport.call(main, "MFileChooser", "open", new JSONArray());
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();

        chooser.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        // The cancel carries no data intent, just as a back press leaves none.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        PluginResult result = answer.await(2000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // The cancel reaches the web app as an ERROR result whose message is "3".
        assertEquals("3", result.getMessage());
    }

    /**
     * Reads each adapter item as a FileEntry and collects its name in list order, so an item of
     * any other type fails the cast.
     */
    private static List<String> names(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((FileEntry) adapter.getItem(i)).getName());
        }
        return names;
    }
}
