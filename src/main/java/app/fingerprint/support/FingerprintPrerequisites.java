package app.fingerprint.support;

import android.os.Build;

import com.valnomex.esigna.mobile.crypto.fingerprint.FingerprintException;

/**
 * Checks what a fingerprint-bound cipher needs before it is initialised.
 */
public final class FingerprintPrerequisites {

    private FingerprintPrerequisites() {
    }

    /**
     * Keys that need user authentication exist from Android 6.0 (API 23) on.
     */
    public static void checkApiLevel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new FingerprintException("Fingerprint keys need Android 6.0 or later");
        }
    }
}
