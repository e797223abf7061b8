/*
 * Unchecked exception carrying a message, optionally with the cause that triggered it; callers
 * need not declare it.
 */
package com.valnomex.esigna.mobile.crypto.fingerprint;

public class FingerprintException extends RuntimeException {
    public FingerprintException(final String s) {
        super(s);
    }
    
    public FingerprintException(final String s, final Throwable t) {
        super(s, t);
    }
}
