/*
 * Checked exception that can be built empty, with a message, or wrapping a cause.
 */
package com.valnomex.esigna.mobile.crypto.exception;

public class CsException extends Exception {
	
	public CsException(){
		super();
	}
	
	public CsException(String message){
		super(message);
	}
	
	public CsException(Throwable ex){
		super(ex);
	}
	
	
}
