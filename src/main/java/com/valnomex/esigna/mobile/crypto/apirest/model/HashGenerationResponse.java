/*
 * Serializable, deprecated holder for a result code, a retry-after value and a list of Signature
 * objects, exposed through plain getters and setters.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import java.io.Serializable;
import java.util.ArrayList;

@Deprecated
public class HashGenerationResponse implements Serializable {

	private int resultCode;
	private int retryAfter;
	private ArrayList<Signature> signatures;


	public int getResultCode() {
		return resultCode;
	}

	public int getRetryAfter() {
		return retryAfter;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this response; the
	 * list is null until setSignatures is called.
	 */
	public ArrayList<Signature> getSignatures() {
		return signatures;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setRetryAfter(int retryAfter) {
		this.retryAfter = retryAfter;
	}

	public void setSignatures(ArrayList<Signature> signatures) {
		this.signatures = signatures;
	}
}
