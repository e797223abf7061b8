/*
 * Compares two possibly null objects, two nulls counting as equal, and hashes a list of values.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import java.util.Arrays;

/**
 * Null-safe equality and hashing for the models.
 */
public final class ObjectsHelper {

	private ObjectsHelper() {
	}

	public static boolean nsequals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static int hash(Object... values) {
		return Arrays.hashCode(values);
	}
}
