package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Opens a sign task on the server: the task, the signer's certificate, the time stamp authority
 * and the hand signature, if any.
 */
public class PostSignatureRequest {

	@SerializedName("idTask")
	private int idTask;

	@SerializedName("cert")
	private String cert = null;

	@SerializedName("tsa")
	private String tsa = null;

	@SerializedName("multiHandSign")
	private MultiHandSign multiHandSign = null;

	public int getIdTask() {
		return idTask;
	}
}
