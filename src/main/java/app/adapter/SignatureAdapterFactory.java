package app.adapter;

import android.app.Activity;

import com.valnomex.esigna.mobile.box.BoxApplication;

import app.res.SignatureProvider;

/**
 * Gives the plugins the provider of the certificate type saved in settings.
 */
public class SignatureAdapterFactory {

    /**
     * The same provider as BoxApplication.getConfig, which attaches it to the activity.
     *
     * @throws IllegalStateException when no provider can be had
     */
    public static SignatureProvider create(Activity activity) {
        SignatureProvider provider = BoxApplication.getConfig(activity);
        if (provider == null) {
            throw new IllegalStateException("No signature provider for the saved certificate type");
        }
        return provider;
    }
}
