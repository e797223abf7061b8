package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to the deletion of a task.
 */
public class DeleteResponse {

	@SerializedName("result")
	private int result;

	@SerializedName("idTask")
	private int idTask;
}
