/*
 * Holds the drawable ids for the fingerprint icon's error, success and default states.
 */
package app.fingerprint;

import com.valnomex.esigna.mobile.box.R;

public final class IconIds {

    public static final int iconError, iconSuccess, iconDefault;

    static {
        iconError = R.drawable.ic_fingerprint_error;
        iconSuccess = R.drawable.ic_fingerprint_success;
        iconDefault = R.drawable.ic_fp_40px;
    }

}
