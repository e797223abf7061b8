/*
 * Obtains the SignatureProvider from SignatureAdapterFactory for an activity, turning any failure
 * into an IllegalStateException.
 */
package app.signature;

import android.app.Activity;

import app.adapter.SignatureAdapterFactory;
import app.res.SignatureProvider;

public class SignatureAdapterProvider {

    public static SignatureProvider getSignatureAdapter(Activity activity) {
        SignatureProvider signature = null;
        try {
            signature = SignatureAdapterFactory.create(activity);
        } catch(Exception e) {
            throw new IllegalStateException("Plugin must have SignatureAdapter setted");
        }
        // Returns whatever the factory produced; only exceptions are converted.
        return signature;
    }

}
