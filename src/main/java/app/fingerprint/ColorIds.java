/*
 * Holds the color resource ids the fingerprint dialog uses for hint, success and error text.
 */
package app.fingerprint;

import com.valnomex.esigna.mobile.box.R;

public final class ColorIds {

    public static final int colorHint, colorSuccess, colorError;

    static {
        colorHint = R.color.fp_hint_txt_color;
        colorSuccess = R.color.fp_success_color;
        colorError = R.color.fp_error_color;
    }

}
