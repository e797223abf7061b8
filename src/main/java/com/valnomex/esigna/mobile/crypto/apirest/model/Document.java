/*
 * Gson-mapped document record with four nullable strings under the JSON keys guid, typeSign,
 * signHash and signedHash. equals and hashCode both use exactly these four fields through
 * ObjectsHelper, so changing the field set means updating both, plus toString. toString lists each
 * field on its own line, and toIndentedString indents multi-line values.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

public class Document {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// Checking getClass rather than instanceof means a subclass instance never equals a
		// Document, even when its fields match.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Document document = (Document) obj;
		// All four fields must match, so two documents that differ only in signedHash are unequal.
		return ObjectsHelper.nsequals(guid, document.guid)
				&& ObjectsHelper.nsequals(typeSign, document.typeSign)
				&& ObjectsHelper.nsequals(signHash, document.signHash)
				&& ObjectsHelper.nsequals(signedHash, document.signedHash);
	}

	@SerializedName("guid")
	private String guid = null;

	@SerializedName("typeSign")
	private String typeSign = null;

	@SerializedName("signHash")
	private String signHash = null;

	@SerializedName("signedHash")
	private String signedHash = null;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Document {\n");

		sb.append("    guid: ").append(toIndentedString(guid)).append("\n");
		sb.append("    typeSign: ").append(toIndentedString(typeSign)).append("\n");
		sb.append("    signHash: ").append(toIndentedString(signHash)).append("\n");
		sb.append("    signedHash: ").append(toIndentedString(signedHash)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except
	 * the first line).
	 */
	private String toIndentedString(Object o) {
		// Example: a value a\nb prints as a, a newline, then four spaces and b; a null field
		// prints as the text null.
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

	public String getGuid() {
		return guid;
	}

	public String getSignHash() {
		return signHash;
	}

	public String getSignedHash() {
		return signedHash;
	}

	public String getTypeSign() {
		return typeSign;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares; a field added to one of them must be
		// added to the other.
		return ObjectsHelper.hash(guid, typeSign, signHash, signedHash);
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setSignHash(String signHash) {
		this.signHash = signHash;
	}

	public void setSignedHash(String signedHash) {
		this.signedHash = signedHash;
	}

	public void setTypeSign(String typeSign) {
		this.typeSign = typeSign;
	}
}
