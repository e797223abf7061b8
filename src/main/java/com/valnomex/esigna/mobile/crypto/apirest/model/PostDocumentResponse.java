/*
 * Gson-mapped response to a posted document, holding guid, typeSign and signHash strings under the
 * same JSON keys. It has Document's shape without signedHash, and its equals, hashCode and
 * toString follow the same pattern over these three fields.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

public class PostDocumentResponse {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// An exact class match is required, so a Document with the same three values never equals
		// this response.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		PostDocumentResponse postDocumentResponse = (PostDocumentResponse) obj;
		return ObjectsHelper.nsequals(guid, postDocumentResponse.guid)
				&& ObjectsHelper.nsequals(typeSign, postDocumentResponse.typeSign)
				&& ObjectsHelper.nsequals(signHash, postDocumentResponse.signHash);
	}

	@SerializedName("guid")
	private String guid = null;

	@SerializedName("typeSign")
	private String typeSign = null;

	@SerializedName("signHash")
	private String signHash = null;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class PostDocumentResponse {\n");

		sb.append("    guid: ").append(toIndentedString(guid)).append("\n");
		sb.append("    typeSign: ").append(toIndentedString(typeSign)).append("\n");
		sb.append("    signHash: ").append(toIndentedString(signHash)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except
	 * the first line).
	 */
	private String toIndentedString(Object o) {
		// Example: a signHash of a\nb prints as a, a newline, four spaces, then b; a null field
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

	public String getTypeSign() {
		return typeSign;
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares; keep the two in step when adding a
		// field.
		return ObjectsHelper.hash(guid, typeSign, signHash);
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setSignHash(String signHash) {
		this.signHash = signHash;
	}

	public void setTypeSign(String typeSign) {
		this.typeSign = typeSign;
	}
}
