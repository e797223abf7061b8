/*
 * Aliases of R.id values, so that classes outside the app package can find dialog views without
 * importing R; pin_input is the field DialogHandler reads the card's PIN from.
 */
package app.res;

import com.valnomex.esigna.mobile.box.R;

/**
 * View ids inside the PIN and certificate password dialogs.
 */
public final class IdResources {

    public static final int pin = R.id.pin;
    public static final int current_pin = R.id.current_pin;
    public static final int new_pin = R.id.new_pin;
    public static final int show_password = R.id.show_password;
    public static final int certificate_password = R.id.certificate_password;
    public static final int pin_input = R.id.pin_input;
    public static final int can_edit_text = R.id.can_edit_text;
    public static final int statusImageId = R.id.statusImageId;
}
