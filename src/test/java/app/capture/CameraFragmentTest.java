package app.capture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valnomex.esigna.mobile.box.R;
import com.valnomex.esigna.mobile.box.activities.HandSignDemoActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    @Test
    public void theAcceptedPictureBecomesTheImageToSign() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HandSignDemoActivity.class).putExtra("useCapture", true);
        HandSignDemoActivity activity = Robolectric.buildActivity(HandSignDemoActivity.class, start).setup().get();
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
