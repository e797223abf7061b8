package com.valnomex.esigna.mobile.crypto.apirest.model;

/**
 * A document of an IDSignTaskInfo's list.
 */
public class IDDocument {
}
