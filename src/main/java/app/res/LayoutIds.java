package app.res;

import com.valnomex.esigna.mobile.box.R;

/**
 * Layout resource ids of the PIN and certificate password dialogs.
 */
public final class LayoutIds {

    public static final int pin_dialog = R.layout.pin_dialog;
    public static final int pin_change_dialog = R.layout.pin_change_dialog;
    public static final int certificate_password_dialog = R.layout.certificate_password_dialog;
    public static final int dialog_pin = R.layout.dialog_pin;
    public static final int dialog_can = R.layout.dialog_can;
    public static final int nfcRead = R.layout.activity_nfc_read;
}
