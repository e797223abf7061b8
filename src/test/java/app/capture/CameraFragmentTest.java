package app.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.activities.HandSignDemoActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    @Test
    public void theAcceptedPictureBecomesTheImageToSign() {
        HandSignDemoActivity activity = Robolectric.buildActivity(HandSignDemoActivity.class).setup().get();
        File out = new File(activity.getCacheDir(), "signed.png");
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, HandSignFragment.newInstance(null, out.getAbsolutePath(), "", true), "HandSignFragment")
                .commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.camera_capture).performClick();
        activity.findViewById(R.id.camera_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        HandSignFragment signing = (HandSignFragment) activity.getSupportFragmentManager().findFragmentByTag("HandSignFragment");
        String picture = signing.getArguments().getString("image");
        assertNotNull(picture);
        assertTrue(new File(picture).exists());
        assertTrue(signing.getChildFragmentManager().getFragments().isEmpty());
    }
}
