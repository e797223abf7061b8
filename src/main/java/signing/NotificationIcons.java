/*
 * Groups the drawable resource ids used for the progress, success, error and large notification
 * icons.
 */
package signing;

import com.valnomex.esigna.mobile.box.R;

/**
 * Icons of SignService's notifications.
 */
public final class NotificationIcons {

    public static final int progressIcon = R.drawable.ic_sign_progress;
    public static final int successIcon = R.drawable.ic_sign_success;
    public static final int errorIcon = R.drawable.ic_sign_error;
    public static final int largeIcon = R.drawable.ic_sign_large;
}
