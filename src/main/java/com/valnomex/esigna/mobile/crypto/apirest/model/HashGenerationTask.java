/*
 * Deprecated holder for a single token string, restultToken, set at construction and replaceable
 * through its setter.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

@Deprecated
public class HashGenerationTask {

	private String restultToken;

	public HashGenerationTask(String restultToken) {
		this.restultToken = restultToken;
	}

	public String getRestultToken() {
		return restultToken;
	}

	public void setRestultToken(String restultToken) {
		this.restultToken = restultToken;
	}
}
