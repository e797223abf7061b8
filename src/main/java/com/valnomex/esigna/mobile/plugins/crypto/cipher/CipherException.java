/*
 * A checked exception that carries either no message or a wrapped cause.
 */
package com.valnomex.esigna.mobile.plugins.crypto.cipher;

public class CipherException extends Exception {
    public CipherException() { super(); };
    public CipherException(Throwable x) { super(x); };

}
