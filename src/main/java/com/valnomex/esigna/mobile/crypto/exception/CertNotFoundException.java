/*
 * Adapter exception whose message and string form are always the same fixed text, whichever way it
 * is thrown.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class CertNotFoundException extends AdapterException {

	@Override
	public String getMessage() {
		return "[CertNotFoundException] - No se encuantra el certificado especificado.";
	}
	
	@Override
	public String toString() {
		return getMessage();
	}
}
