/*
 * Sign task that adds a numeric task id, a service id, a tsa string and a serialized task to the
 * subject, optional message and documents held by IDSignTaskInfo. There are no setters, so every
 * value is fixed at construction.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import java.util.List;

public class IDSignTask extends IDSignTaskInfo {

	private int idTask;
	private String idService;
	private String tsa;
	private String serializedTask;

	/**
	 * Goes through the two-argument superclass constructor, which leaves message null.
	 */
	public IDSignTask(int idTask, String idService, String tsa, String serializedTask, String subject, List<IDDocument> documents) {
        super(subject, documents);
		this.idTask = idTask;
		this.idService = idService;
		this.tsa = tsa;
		this.serializedTask = serializedTask;
	}

	public IDSignTask(int idTask, String idService, String tsa, String serializedTask, String subject, String message, List<IDDocument> documents) {
		super(subject, message, documents);
        this.idTask = idTask;
		this.idService = idService;
		this.tsa = tsa;
		this.serializedTask = serializedTask;
	}

	public String getIdService() {
		return idService;
	}

	public int getIdTask() {
		return idTask;
	}

	public String getSerializedTask() {
		return serializedTask;
	}

	public String getTsa() {
		return tsa;
	}
}
