/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package com.valnomex.esigna.mobile.securestorage;

public class CipherException extends Exception {

	public CipherException(String message) {
		super(message);
	}

	public CipherException(Throwable t) {
		super(t);
	}

}
