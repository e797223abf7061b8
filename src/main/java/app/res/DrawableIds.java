/*
 * Drawable resource ids used by the app: two are literal integers, and two come from the generated
 * R class.
 */
package app.res;

import com.valnomex.esigna.mobile.box.R;

public final class DrawableIds {

    public static final int ICON_PRIMARY = 2131230877;

    public static final int ICON_SECONDARY = 2131230878;

    /**
     * Taken from R, so this value follows the generated resource table.
     */
    public static final int tagWaiting = R.drawable.tag_waiting;

    public static final int tagRead = R.drawable.tag_read;
}
