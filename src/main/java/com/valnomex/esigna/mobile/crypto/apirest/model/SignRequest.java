package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

/**
 * An unattended hand sign: the task and its signature positions and image.
 */
public class SignRequest {

	@SerializedName("idTask")
	private int idTask;

	@SerializedName("multiHandSign")
	private MultiHandSign multiHandSign = null;
}
