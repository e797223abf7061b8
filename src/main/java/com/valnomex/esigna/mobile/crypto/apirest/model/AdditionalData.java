/*
 * Value object holding a version number, an action and a jwe string. equals and hashCode are
 * defined over all three fields, so instances compare by value and work as hash keys.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

public class AdditionalData {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final AdditionalData other = (AdditionalData) obj;
		// version is a primitive int compared with !=, while both strings are compared
		// null-safely, so two nulls count as equal.
		if (this.version != other.version) {
			return false;
		}

		if ((this.action == null) ? (other.action != null) : !this.action.equals(other.action)) {
			return false;
		}

		if ((this.jwe == null) ? (other.jwe != null) : !this.jwe.equals(other.jwe)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Example with version 1 and both strings null: 97*7+1 = 680, then 97*680 = 65960, then
		// 97*65960 = 6398120. The int arithmetic wraps silently on overflow.
		int hash = 7;
		hash = 97 * hash + this.version;
		hash = 97 * hash + ((this.action != null) ? this.action.hashCode() : 0);
		hash = 97 * hash + ((this.jwe != null) ? this.jwe.hashCode() : 0);
		return hash;
	}

	private int version;
	private String action;
	private String jwe;

    /**
     * Leaves version at 0 and both strings null until the setters fill them.
     */
    public AdditionalData() {
		// empty constructor
	}

	public AdditionalData(int version, String action, String jwe) {
		this.version = version;
		this.action = action;
		this.jwe = jwe;
	}

    public String getAction() {
		return action;
	}

	public String getJwe() {
		return jwe;
	}

	public int getVersion() {
		return version;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setJwe(String jwe) {
		this.jwe = jwe;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
