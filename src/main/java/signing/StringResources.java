/*
 * Groups the string resource ids for the progress, success and error notifications, plus the id
 * that the notification is posted under.
 */
package signing;

import com.valnomex.esigna.mobile.box.R;

/**
 * Texts and id of SignService's notifications.
 */
public final class StringResources {

    /**
     * Unlike the other fields this is a plain literal and not a resource id, so every notification
     * posted under it replaces the previous one.
     */
    public static final int notificationId = 1;
    public static final int progressTitle = R.string.sign_progress_title;
    public static final int progressText = R.string.sign_progress_text;
    public static final int successTitle = R.string.sign_success_title;
    public static final int successText = R.string.sign_success_text;
    public static final int errorTitle = R.string.sign_error_title;
    public static final int errorText = R.string.sign_error_text;
}
