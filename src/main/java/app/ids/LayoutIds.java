/*
 * Layout resource ids of the camera and hand-signing fragments, readable outside the R class.
 */
package app.ids;

import com.valnomex.esigna.mobile.box.R;

public final class LayoutIds {
    public static final int cameraLayout = R.layout.fragment_camera;
    public static final int handSignLayout = R.layout.fragment_handsign;
}
