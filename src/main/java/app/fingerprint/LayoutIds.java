/*
 * Holds the layout resource id for the fingerprint dialog.
 */
package app.fingerprint;

import com.valnomex.esigna.mobile.box.R;

public final class LayoutIds {

    public static final int layoutDialog;

    static {
        layoutDialog = R.layout.fp_dialog_layout;
    }

}
