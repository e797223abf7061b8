/*
 * Drives the LoadImage plugin end to end under Robolectric: each test calls an action through
 * MainActivity's plugin bridge, then plays the screens the plugin starts, since Robolectric
 * records started activities instead of running them. signOnStartedScreen builds the
 * HandSignActivity from the intent recorded on main's shadow, draws a stroke and confirms, which
 * lets the pending call answer. startCrop does the same for the crop screen and hands the pending
 * answer back through a one-slot array. The JSON answer is then checked for the signature's box,
 * page, image and strokes, or for the error code on a cancel or an unknown action.
 */
package com.valnomex.esigna.mobile.crypto.handsign.plugins.loadimage;

import static com.valnomex.esigna.mobile.box.activities.HandSignDemoActivityTest.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.valnomex.esigna.mobile.androidcrop.CropImageActivity;
import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.TestSupport;
import com.valnomex.esigna.mobile.box.activities.MainActivity;
import com.valnomex.esigna.mobile.crypto.handsign.ui.HandSignActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoadImageTest {

    /**
     * A fresh MainActivity for each test, created in setUp; both helpers read started activities
     * from its shadow.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        main = TestSupport.startMain();
    }

    /** Signs with one stroke on the HandSignActivity that the plugin started. */
    private HandSignActivity signOnStartedScreen() {
        // Robolectric only records the start, so the intent is taken from main's shadow and must
        // name HandSignActivity before the screen is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HandSignActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so its views exist for the
        // stroke and the click.
        HandSignActivity activity = Robolectric.buildActivity(HandSignActivity.class, intent).setup().get();
        stroke(activity.findViewById(R.id.handsign_view), 10, 10, 50, 40);
        // Confirming after the stroke is what lets the plugin's pending call answer; the loadImage
        // test then checks that the screen is finishing.
        activity.findViewById(R.id.handsign_start).performClick();
        return activity;
    }

    /** Starts cropImage on a 600x400 page and opens the crop screen that it asks for. */
    private CropImageActivity startCrop(TestSupport.Answer[] answer) throws Exception {
        // A blank 600x400 PNG in the cache directory gives the crop screen a real page; the stream
        // is closed before the plugin reads the file.
        File page = new File(main.getCacheDir(), "page.png");
        try (FileOutputStream out = new FileOutputStream(page)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The answer goes out through the array because the method's return value is the crop
        // screen.
        answer[0] = TestSupport.call(main, "LoadImage", "cropImage",
                new JSONArray().put(new JSONObject().put("path", page.getAbsolutePath()).put("page", 3)));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The crop is started for a result, and receiveResult later finds this request by the same
        // intent.
        assertEquals(6709, request.requestCode);
        return Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
    }

    @Test
    public void loadImageAnswersTheSignatureAtItsPosition() throws Exception {
        // No image is passed, so the plugin uses its default signing area.
        TestSupport.Answer answer = TestSupport.call(main, "LoadImage", "loadImage",
                new JSONArray().put(new JSONObject().put("x", 10).put("y", 20).put("page", 2)));
        HandSignActivity signing = signOnStartedScreen();

        PluginResult result = answer.await(5000);
        assertTrue(answer.succeeded(result));
        JSONObject json = new JSONObject(result.getMessage());
        // With no image the signing area is 600x200.
        assertEquals(10, json.getInt("x"));
        assertEquals(20, json.getInt("y"));
        // maxX and maxY add the area to the position: 10 + 600 = 610 and 20 + 200 = 220.
        assertEquals(610, json.getInt("maxX"));
        assertEquals(220, json.getInt("maxY"));
        assertEquals(2, json.getInt("page"));
        // The image comes back as a Base64 PNG whose width equals the 600-pixel area.
        byte[] png = Base64.decode(json.getString("image"), Base64.DEFAULT);
        assertEquals(600, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertTrue(signing.isFinishing());
    }

    @Test
    public void loadSignInfoSignsOverTheGivenImageAtTheGivenPosition() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image is sent as a data URL; NO_WRAP keeps the Base64 on one line.
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        TestSupport.Answer answer = TestSupport.call(main, "LoadImage", "loadSignInfo",
                new JSONArray().put(new JSONObject().put("image", image).put("x", 10).put("y", 20)));
        signOnStartedScreen();

        PluginResult result = answer.await(5000);
        assertTrue(answer.succeeded(result));
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals(10, json.getInt("x"));
        assertEquals(20, json.getInt("y"));
        // The answered width is the 300 of the image passed in, not the 600 of the default area.
        assertEquals(300, json.getInt("width"));
    }

    @Test
    public void cropImageAnswersTheCropBoxAndTheStrokes() throws Exception {
        TestSupport.Answer[] answer = new TestSupport.Answer[1];
        CropImageActivity crop = startCrop(answer);
        crop.findViewById(R.id.crop_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent cropResult = shadowOf(crop).getResultIntent();
        // The crop screen writes the cropped image to a file and returns its path as the result
        // data.
        assertTrue(new File(cropResult.getData().getPath()).length() > 0);
        // Robolectric does not route results between activities, so the crop result is delivered
        // to main by hand; only after this does the signing screen that signOnStartedScreen
        // expects get started.
        shadowOf(main).receiveResult(crop.getIntent(), Activity.RESULT_OK, cropResult);
        signOnStartedScreen();

        PluginResult result = answer[0].await(5000);
        assertTrue(answer[0].succeeded(result));
        JSONObject json = new JSONObject(result.getMessage());
        // The default 3:1 box on a 600x400 page: 480x160, centred.
        assertEquals(60, json.getInt("x"));
        assertEquals(120, json.getInt("y"));
        // Traced: x = (600 - 480) / 2 = 60, y = (400 - 160) / 2 = 120, maxX = 60 + 480 = 540, maxY
        // = 120 + 160 = 280.
        assertEquals(540, json.getInt("maxX"));
        assertEquals(280, json.getInt("maxY"));
        assertEquals(3, json.getInt("page"));
        assertEquals(Cropper.Orientation.LANDSCAPE, json.getInt("orientation"));
        JSONArray strokes = json.getJSONArray("paths");
        assertEquals(1, strokes.length());
        // The one stroke drawn in signOnStartedScreen comes back as one path of three entries, the
        // first beginning with the 10, 10 passed to stroke.
        assertEquals(3, strokes.getJSONArray(0).length());
        assertTrue(strokes.getJSONArray(0).getString(0).startsWith("10.0,10.0,"));
    }

    @Test
    public void aCancelledCropAnswersTheCancel() throws Exception {
        TestSupport.Answer[] answer = new TestSupport.Answer[1];
        CropImageActivity crop = startCrop(answer);
        crop.findViewById(R.id.crop_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        // A cancelled crop carries no data, so a null intent is delivered.
        shadowOf(main).receiveResult(crop.getIntent(), Activity.RESULT_CANCELED, null);

        PluginResult result = answer[0].await(5000);
        assertFalse(answer[0].succeeded(result));
        // The call fails with message 201 instead of a signature.
        assertEquals("201", result.getMessage());
    }

    @Test
    public void anUnknownActionAnswersError100() throws Exception {
        TestSupport.Answer answer = TestSupport.call(main, "LoadImage", "rotateImage", new JSONArray());

        // The plugin reports the action as not handled, yet still answers, with 100.
        assertFalse(answer.handled);
        assertEquals("100", answer.await(1000).getMessage());
    }
}
