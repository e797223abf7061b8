package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a task's signatures.
 */
public class PutResponse {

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
