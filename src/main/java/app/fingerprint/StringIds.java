/*
 * Aliases of the app's R.string ids for the fingerprint messages, so that code outside the app
 * package can name them without importing R.
 */
package app.fingerprint;

import com.valnomex.esigna.mobile.box.R;

/**
 * String resource ids of the fingerprint messages: the error codes of FingerprintAuthenticator
 * and the dialog's hint, success and failure texts.
 */
public final class StringIds {

    /**
     * Each field holds one R.string id, not the text; the words themselves live in the string
     * resources.
     */
    public static final int noHardware = R.string.fp_no_hardware;
    public static final int noEnrolled = R.string.fp_no_enrolled;
    public static final int noKeyguard = R.string.fp_no_keyguard;
    public static final int errorSecurity = R.string.fp_error_security;
    public static final int errorLocked = R.string.fp_error_locked;
    public static final int errorAttempts = R.string.fp_error_attempts;
    public static final int errorKeyCreation = R.string.fp_error_key;
    public static final int errorCipher = R.string.fp_error_cipher;
    public static final int errorNotReady = R.string.fp_error_not_ready;
    public static final int errorGeneral = R.string.fp_error_general;
    public static final int hintText = R.string.fp_hint;
    public static final int successText = R.string.fp_success;
    public static final int failedText = R.string.fp_failed;
}
