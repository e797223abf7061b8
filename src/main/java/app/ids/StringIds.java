/*
 * String resource ids for the camera screen's button labels and its no-image and error messages.
 */
package app.ids;

import com.valnomex.esigna.mobile.box.R;

public final class StringIds {
    public static final int takePicture = R.string.camera_take_picture;
    public static final int retake = R.string.camera_retake;
    public static final int noImage = R.string.camera_no_image;
    public static final int cameraError = R.string.camera_error;
}
