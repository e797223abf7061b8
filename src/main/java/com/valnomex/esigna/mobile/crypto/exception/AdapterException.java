package com.valnomex.esigna.mobile.crypto.exception;

/**
 * Excepción para tratar errores en los adaptadores de certificado. 
 * 
 */
public class AdapterException extends Exception {
    
    /**
     * This constructor keeps the given text as the message.
     */
    public AdapterException(final String message) {
        super(message);
    }
    
    /**
     * Leaves the message null; CertNotFoundException builds on this and supplies its own fixed
     * text.
     */
    public AdapterException() {
    }
}
