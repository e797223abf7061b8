package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to an unattended hand sign.
 */
public class SignResponse {

	@SerializedName("result")
	private int result;

	@SerializedName("idTask")
	private int idTask;

	public int getResult() {
		return result;
	}

	public int getIdTask() {
		return idTask;
	}
}
