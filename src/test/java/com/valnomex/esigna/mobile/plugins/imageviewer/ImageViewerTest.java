/*
 * Exercises the image-viewer plugin through its activity and the main activity's web view. A
 * plugin call opens the viewer with one page as JSON. The viewer asks the web app for pages and
 * reports crops, cancels and retries by loading "javascript:" URLs into the main web view, which
 * the tests read back. Crop results, error dialogs, location updates and back presses are fed to
 * the viewer through Robolectric shadows.
 */
package com.valnomex.esigna.mobile.plugins.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.valnomex.esigna.mobile.plugins.imageviewer.view.ImageViewerActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    /**
     * The main activity that owns the web view; every plugin call and every script the viewer
     * sends goes through it.
     */
    private MainActivity main;
    /**
     * A blank 40 by 20 PNG. Its height of 20 is the figure the crop coordinates are flipped
     * against, and its bytes are what the page hash is taken over.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        // The location permissions are granted before the main activity starts, so the viewer can
        // ask for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        main = TestSupport.startMain();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
    }

    /** Page n of a two-page document to sign in one position. */
    private String page(int n) throws Exception {
        // The image is sent as a data URI holding the Base64 of the PNG. With "pages" 2, the
        // status reads "/ 2".
        return new JSONObject().put("currentPage", n).put("pages", 2).put("ratio", 1.0).put("viewerMode", 1)
                .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png)).toString();
    }

    private ImageViewerActivity open() throws Exception {
        return open(page(1));
    }

    private ImageViewerActivity open(String document) throws Exception {
        // The viewer is opened from the intent the plugin starts, so it gets the same extras the
        // plugin built.
        TestSupport.call(main, "ImageViewer", "open", new JSONArray().put(document));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        // Advances the main looper by 600 ms, so any work the viewer posts with a delay up to that
        // long has run before the test checks its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return viewer;
    }

    /**
     * Returns the URL last loaded into the main activity's web view, which is how the viewer's
     * calls into the web app can be observed.
     */
    private String lastScript() {
        // Idles first, so a script the viewer posted to the main thread has been loaded before it
        // is read.
        TestSupport.idle();
        return shadowOf((WebView) TestSupport.webView(main).getView()).getLastLoadedUrl();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openShowsPageOneAndNextBringsPageTwoFromTheWebApp() throws Exception {
        ImageViewerActivity viewer = open();
        assertEquals("1", text(viewer, R.id.current));
        assertEquals("/ 2", text(viewer, R.id.status));
        assertNotNull(((ImageView) viewer.findViewById(R.id.img)).getDrawable());

        // "next" does not change the page itself. It asks the web app for page 2, and the page
        // only changes when the app answers through the plugin's "getPage" action.
        viewer.findViewById(R.id.next).performClick();
        assertEquals("javascript:getPage(2);", lastScript());

        assertTrue(TestSupport.call(main, "ImageViewer", "getPage", new JSONArray().put(page(2))).handled);
        // The page answered through "getPage" is shown after the main looper runs, so idling comes
        // before the counter is read.
        TestSupport.idle();
        assertEquals("2", text(viewer, R.id.current));
    }

    @Test
    public void doneSendsTheCropBoxWithThePageHash() throws Exception {
        ImageViewerActivity viewer = open();
        viewer.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        // The crop screen is started for a result with request code 6709.
        assertEquals(6709, crop.requestCode);

        // The crop result's corners are x 4, y 2, right 34 and bottom 12 on the 40 by 20 page.
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("x_position", 4)
                .putExtra("y_position", 2).putExtra("right_position", 34).putExtra("bottom_position", 12));
        String script = lastScript();
        assertTrue(script, script.startsWith("javascript:getCrop("));
        // Index 19 is just past "javascript:getCrop(", and the last two characters are the closing
        // ");", so what remains is the JSON argument.
        JSONObject position = new JSONObject(script.substring(19, script.length() - 2)).getJSONObject("position");
        // the box is measured from the page's bottom: 20 - 2 - 10
        assertEquals(4, position.getInt("left"));
        // top comes out as 8 and bottom as 18, that is 20 − 12 and 20 − 2, while left and right
        // pass through unchanged.
        assertEquals(8, position.getInt("top"));
        assertEquals(34, position.getInt("right"));
        assertEquals(18, position.getInt("bottom"));
        // The page hash is the Base64 of the SHA-256 of the PNG bytes the page carried.
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(png));
        // The value is trimmed before comparing, so whitespace around the sent hash does not fail
        // the match.
        assertEquals(hash, position.getJSONObject("metadata").getString("pageHash").trim());
        // No location fix was simulated in this test, and the geo field then reads "0,0".
        assertEquals("0,0", position.getJSONObject("metadata").getString("geo"));
    }

    @Test
    public void aCancelledCropCancelsTheSign() throws Exception {
        ImageViewerActivity viewer = open();
        viewer.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);

        // A cancelled crop both tells the web app to cancel the sign and closes the viewer.
        assertEquals("javascript:cancelSign();", lastScript());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void errorOffersARetryOfThePage() throws Exception {
        open();
        // The web app reports a failed page through the plugin's "error" action, which the viewer
        // shows as a dialog once the looper runs.
        assertTrue(TestSupport.call(main, "ImageViewer", "error", new JSONArray()).handled);
        TestSupport.idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.viewer_retry),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The retry asks again for the page on screen, page 1.
        assertEquals("javascript:getPage(1);", lastScript());
    }

    @Test
    public void backAfterTheCropOfADocumentBeforeTheLastAsksFirst() throws Exception {
        ImageViewerActivity viewer = open();
        viewer.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        // An OK crop result with no extras is enough to move past the crop.
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // The page has no "lastDocument" flag, so back after the crop shows a dialog and leaves
        // the viewer open.
        viewer.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void aFixCloserThan1000mStopsTheLocationUpdates() throws Exception {
        ImageViewerActivity viewer = open();
        LocationManager locations = (LocationManager) viewer.getSystemService(Context.LOCATION_SERVICE);
        // Opening the viewer registers at least one location listener.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        // An accuracy of 20 m is within the 1000 m the test name sets, so this fix alone is enough
        // for the viewer to drop every listener.
        fix.setAccuracy(20);
        shadowOf(locations).simulateLocation(fix);
        TestSupport.idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aNameWithAnAccentReachesTheSigningScreenWhole() throws Exception {
        // The accent's two bytes are the 1024th and 1025th of the file that the viewer reads.
        String name = "a".repeat(1014) + "\u00e9";
        // The name is spliced in front of page 1's fields by dropping the leading brace of that
        // JSON's text, and "lastDocument" is set to true.
        ImageViewerActivity viewer = open("{\"name\":\"" + name + "\","
                + new JSONObject(page(1)).put("lastDocument", true).toString().substring(1));
        viewer.findViewById(R.id.done).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(viewer).getNextStartedActivityForResult();
        shadowOf(viewer).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        // After the crop of the last document, the next activity started carries the name as an
        // extra, and it must match character for character.
        assertEquals(name, shadowOf(viewer).getNextStartedActivity().getStringExtra("name"));
    }
}
