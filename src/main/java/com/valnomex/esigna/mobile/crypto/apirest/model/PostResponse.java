package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The hashes of a task's documents to be signed.
 */
public class PostResponse {

	@SerializedName("result")
	private int result;

	@SerializedName("idTask")
	private int idTask;

	@SerializedName("documents")
	private List<PostDocumentResponse> documents = null;

	public int getResult() {
		return result;
	}

	public int getIdTask() {
		return idTask;
	}
}
