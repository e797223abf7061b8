/*
 * Treats fingerprint support as just whether enrolled fingerprints exist, asked through the compat
 * manager on the application context.
 */
package app.fingerprint.support;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

public class FingerprintSupport {

    public static boolean isAvailable(Context context) {
        FingerprintManagerCompat fpm = FingerprintManagerCompat.from(context.getApplicationContext());
        return fpm.hasEnrolledFingerprints();
    }

}
