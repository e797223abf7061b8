/*
 * Unchecked exception built from either a message or a wrapped cause, so callers need not declare
 * it.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class DNIe30RuntimeException extends RuntimeException {
    public DNIe30RuntimeException(final String msg) {
        super(msg);
    }
    
    public DNIe30RuntimeException(final Throwable t) {
        super(t);
    }
}
