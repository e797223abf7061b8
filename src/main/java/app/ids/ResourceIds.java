/*
 * Aliases of R.id values for views of the camera and hand-signing screens, so that code in other
 * packages can find those views without importing R.
 */
package app.ids;

import com.valnomex.esigna.mobile.box.R;

public final class ResourceIds {
    public static final int previewImage = R.id.camera_preview;
    public static final int surfaceView = R.id.camera_surface;
    public static final int captureButton = R.id.camera_capture;
    public static final int acceptButton = R.id.camera_accept;
    public static final int frameId = R.id.camera_frame;
    public static final int aspectLayout = R.id.camera_aspect;
    /**
     * From here on the ids carry the handsign_ prefix; those above carry camera_.
     */
    public static final int startButton = R.id.handsign_start;
    public static final int clearButton = R.id.handsign_clear;
    public static final int resultImage = R.id.handsign_image;
    public static final int handSignView = R.id.handsign_view;
    public static final int imageContainer = R.id.handsign_image_container;
    public static final int instructionsText = R.id.handsign_instructions;
    public static final int captureContainer = R.id.handsign_capture;
}
