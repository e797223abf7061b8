/*
 * Checked exception built only by wrapping another Throwable as its cause.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class CipherException extends Exception {

    public CipherException(Throwable throwable) {
        super(throwable);
    }
    
}
