/*
 * Checked exception built either empty or with a message; it takes no cause.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class SignatureException extends Exception {
	
	public SignatureException(){
		super();
	}
	
	public SignatureException(String message){
		super(message);
	}

}
