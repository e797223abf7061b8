/*
 * Robolectric tests of the capture step in HandSignDemoActivity, started with the "useCapture"
 * extra. They check three things: a capture that the user accepts is handed to HandSignFragment as
 * a file path, the camera parameters chosen are among those the camera offers, and the capture
 * screen is rebuilt from saved state after a simulated process death. Each test drains the main
 * looper after clicks, so fragment transactions and posted work finish before the asserts.
 */
package app.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.activities.HandSignDemoActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    private static Intent start() {
        // Every test opens the demo activity in capture mode through this extra.
        return new Intent(RuntimeEnvironment.getApplication(), HandSignDemoActivity.class).putExtra("useCapture", true);
    }

    @Test
    public void theAcceptedPictureBecomesTheImageToSign() {
        HandSignDemoActivity activity = Robolectric.buildActivity(HandSignDemoActivity.class, start()).setup().get();
        // Lets the fragment transactions and posted tasks queued during setup run, so the capture
        // buttons exist before they are clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.camera_capture).performClick();
        activity.findViewById(R.id.camera_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment is found by its tag. Its "image" argument must name a file that really
        // exists, and it must hold no child fragments once the capture is accepted.
        HandSignFragment signing = (HandSignFragment) activity.getSupportFragmentManager().findFragmentByTag("HandSignFragment");
        String picture = signing.getArguments().getString("image");
        assertNotNull(picture);
        assertTrue(new File(picture).exists());
        assertTrue(signing.getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void theCameraIsGivenSizesAndAFocusModeItOffers() {
        Robolectric.buildActivity(HandSignDemoActivity.class, start()).setup();

        // The stand-in camera offers pictures up to 800 wide, 4:3 previews and only auto focus.
        Camera.Parameters params = Camera.open(0).getParameters();
        // Each chosen value is checked against the matching supported list, so a size or focus
        // mode the camera does not list fails the test.
        assertTrue(params.getSupportedPictureSizes().contains(params.getPictureSize()));
        assertTrue(params.getSupportedPreviewSizes().contains(params.getPreviewSize()));
        assertTrue(params.getSupportedFocusModes().contains(params.getFocusMode()));
    }

    @Test
    public void theCaptureComesBackAfterTheProcessWasKilled() {
        ActivityController<HandSignDemoActivity> first = Robolectric.buildActivity(HandSignDemoActivity.class, start()).setup();
        Bundle saved = new Bundle();
        // Saves the state first and then runs the rest of the lifecycle down to destroy, the order
        // Android follows before it kills a process.
        first.saveInstanceState(saved).pause().stop().destroy();
        // A new process has no view from the killed one.
        ReflectionHelpers.setStaticField(CameraFragment.class, "rootView", null);

        // The new activity is set up from the saved bundle, and the capture button must be there
        // again.
        HandSignDemoActivity activity = Robolectric.buildActivity(HandSignDemoActivity.class, start()).setup(saved).get();
        assertNotNull(activity.findViewById(R.id.camera_capture));
    }
}
