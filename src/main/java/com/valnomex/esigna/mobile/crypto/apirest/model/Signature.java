package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A task's documents with their hashes or signatures, its service and the signer's certificate.
 */
public class Signature {

	@SerializedName("result")
	private int result;

	@SerializedName("idTask")
	private int idTask;

	@SerializedName("service")
	private String service = null;

	@SerializedName("cert")
	private String cert = null;

	@SerializedName("documents")
	private List<Document> documents = null;

	public int getResult() {
		return result;
	}

	public int getIdTask() {
		return idTask;
	}
}
